package kd.bos.dc.utils;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in of the platform's MC (management console) API client. There is no MC in this build, and
 * the checks it makes (deploy package uid) cannot be answered here: every call is refused.
 */
public class MCApiUtil {
    public static String callMcApiService(String api, String contentType, Map<String, String> headers,
            Map<String, Object> postData, int timeout) {
        // Always throws, unlike the platform's call.
        throw new KDException(new ErrorCode("mc.refused", "MC refuses %s: no MC server in this environment"), api);
    }
}
