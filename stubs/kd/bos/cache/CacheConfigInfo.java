package kd.bos.cache;

/** Stand-in of a local cache's configuration. */
public class CacheConfigInfo {
    private int timeout;
    private int maxItemSize;

    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public int getMaxItemSize() { return maxItemSize; }
    public void setMaxItemSize(int maxItemSize) { this.maxItemSize = maxItemSize; }
}
