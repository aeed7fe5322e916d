package kd.bos.cache;

/** Stand-in of the distributed cache's HA policy; the in-process cache has nothing to fail over. */
public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean readFromSlave, boolean writeToSlave) {
    }
}
