package kd.bos.kflow.api;

import java.util.Collections;
import java.util.Map;

/** Stand-in of the platform's flow service interface; its defaults run no flow. */
public interface IFlowService {
    default Map<String, Object> execute(String flowNumber, Map<String, Object> inputs) {
        return Collections.emptyMap();
    }

    default boolean isEnable() {
        return false;
    }
}
