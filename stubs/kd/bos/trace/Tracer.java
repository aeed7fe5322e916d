package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Stand-in of the platform's tracer: spans logged at debug level when they end. */
public class Tracer {
    private static final Log log = LogFactory.getLog(Tracer.class);

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }

    static void finished(String span, long millis) {
        if (log.isDebugEnabled()) {
            log.debug("span " + span + ' ' + millis + "ms");
        }
    }
}
