package kd.bos.audit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Stand-in of the platform's audit: each audited call ends with a debug line of its time. */
public class Audit {
    private static final Log log = LogFactory.getLog(Audit.class);
    private String serviceName;

    public static Auditable audit(String name, String key, Object... args) {
        long start = System.currentTimeMillis();
        return () -> log.debug(name + ':' + key + ':' + (System.currentTimeMillis() - start) + "ms");
    }

    /** An audit of the given names (comma separated), keyed by the first argument. */
    public static Auditable audit(String names, Object[] args) {
        return audit(names, args == null || args.length == 0 ? "" : String.valueOf(args[0]));
    }

    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
}
