package kd.bos.logging.logback.report;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in of the platform's report object: tags of an alarm report. */
public class ReportObject {
    private final Map<String, String> tags = new LinkedHashMap<>();

    public ReportObject tag(String key, String value) {
        tags.put(key, value);
        return this;
    }

    public Map<String, String> getTags() { return tags; }
}
