package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in of the platform's trace span: records its tags and its time. */
public class TraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, Object> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, Object value) {
        tags.put(key, value);
    }

    public Map<String, Object> getTags() { return tags; }

    @Override
    public void close() {
        // Tags are dropped here, unlike the platform, which reports them.
        Tracer.finished(type + '.' + name, System.currentTimeMillis() - start);
    }
}
