package kd.bos.audit;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the platform's audit: keeps the audited calls of the request in memory. */
public class Audit {
    private static final List<String> RECORDS = new ArrayList<>();
    private String serviceName;

    public static Auditable audit(String name, String key, Object... args) {
        long start = System.currentTimeMillis();
        return () -> {
            synchronized (RECORDS) {
                RECORDS.add(name + ':' + key + ':' + (System.currentTimeMillis() - start) + "ms");
            }
        };
    }

    /** An audit of the given names (comma separated), keyed by the first argument. */
    public static Auditable audit(String names, Object[] args) {
        return audit(names, args == null || args.length == 0 ? "" : String.valueOf(args[0]));
    }

    public static List<String> getRecords() {
        synchronized (RECORDS) {
            return new ArrayList<>(RECORDS);
        }
    }

    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
}
