package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the platform's local memory cache: in process, bounded by the configured item count. */
public class LocalMemoryCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final int maxItems;

    public LocalMemoryCache(CacheConfigInfo info) {
        this.maxItems = info == null || info.getMaxItemSize() <= 0 ? Integer.MAX_VALUE : info.getMaxItemSize();
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        if (values.size() >= maxItems && !values.containsKey(key)) {
            values.clear();
        }
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            values.remove(key);
        }
    }

    public void clear() {
        values.clear();
    }
}
