package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** Stand-in of the scheduler's task contract. */
public interface Task {
    void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    default boolean isSupportReSchedule() {
        return false;
    }
}
