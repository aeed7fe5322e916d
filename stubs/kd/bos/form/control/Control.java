package kd.bos.form.control;

/** Stand-in of the platform's control metadata: a key and the lock bits of the field it shows. */
public class Control {
    private String key;
    private Integer lock;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getLockIntegerVal() { return lock; }
    public Integer getLock() { return lock; }
    public void setLock(Integer lock) { this.lock = lock; }
}
