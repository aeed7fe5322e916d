package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the platform's distributed cache (one region): in process, with plain keys,
 * hash keys (type + key) and expiry in seconds.
 */
public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    private boolean expired(String key) {
        Long at = expiry.get(key);
        if (at != null && at < System.currentTimeMillis()) {
            values.remove(key);
            expiry.remove(key);
            return true;
        }
        return false;
    }

    public Object get(String key) {
        if (expired(key)) {
            return null;
        }
        Object v = values.get(key);
        return v instanceof Map ? null : v;
    }

    @SuppressWarnings("unchecked")
    public Object get(String type, String key) {
        if (expired(type)) {
            return null;
        }
        Object v = values.get(type);
        return v instanceof Map ? ((Map<String, Object>) v).get(key) : null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getAll(String type) {
        if (expired(type)) {
            return new HashMap<>();
        }
        Object v = values.get(type);
        return v instanceof Map ? new HashMap<>((Map<String, String>) v) : new HashMap<>();
    }

    public void put(String key, Object value) {
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                put(key, String.valueOf(e.getKey()), e.getValue());
            }
            return;
        }
        values.put(key, value);
        expiry.remove(key);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
        expiry.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    @SuppressWarnings("unchecked")
    public void put(String type, String key, Object value) {
        expired(type);
        Object v = values.computeIfAbsent(type, k -> new ConcurrentHashMap<String, Object>());
        ((Map<String, Object>) v).put(key, value);
    }

    @SuppressWarnings("unchecked")
    public void remove(String type, String... keys) {
        if (keys == null || keys.length == 0) {
            values.remove(type);
            expiry.remove(type);
            return;
        }
        Object v = values.get(type);
        if (v instanceof Map) {
            for (String key : keys) {
                ((Map<String, Object>) v).remove(key);
            }
        }
    }
}
