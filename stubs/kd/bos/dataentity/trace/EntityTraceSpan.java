/*
 * Records tags by key in insertion order, a later value replacing an earlier one; close does
 * nothing and isRealtime always returns true.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in of a trace span. */
public class EntityTraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public EntityTraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, Object value) {
        tags.put(key, value);
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    public void throwException(Throwable e) {
        tags.put("exception", String.valueOf(e));
    }

    public boolean isRealtime() {
        return true;
    }

    public Map<String, Object> getTags() { return tags; }
    public String getType() { return type; }
    public String getName() { return name; }

    @Override
    public void close() {
    }
}
