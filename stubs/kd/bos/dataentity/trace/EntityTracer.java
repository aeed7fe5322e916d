package kd.bos.dataentity.trace;

/** Stand-in of the platform's tracer: spans that only record their tags. */
public class EntityTracer {
    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type, name);
    }

    /** Realtime tracing, from the setting "trace.realtime" (default off). */
    public static boolean isRealtime() {
        return Boolean.getBoolean("trace.realtime");
    }
}
