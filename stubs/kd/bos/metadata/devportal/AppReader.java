package kd.bos.metadata.devportal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the platform's app reader: its in-process cache of app id to number pairs. */
public class AppReader {
    private static final Map<String, String> NUMBER_BY_ID = new ConcurrentHashMap<>();

    public static void updateAppNumberAndIdCache(String id, String number) {
        if (id != null && number != null) {
            NUMBER_BY_ID.put(id, number);
        }
    }

    public static String getAppNumberById(String id) {
        return id == null ? null : NUMBER_BY_ID.get(id);
    }
}
