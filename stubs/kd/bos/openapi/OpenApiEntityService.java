package kd.bos.openapi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the open-API service's user configuration of a web API: whether the API filters by
 * organisation authority ("org_author_filter") comes from the setting "openapi.org_author_filter"
 * (true, false, or a comma-separated list of the API URLs it is on for; default off).
 */
public class OpenApiEntityService {
    public Map<String, Object> getUserConfig(String urlFormat) {
        String setting = System.getProperty("openapi.org_author_filter", "false").trim();
        boolean on = "true".equalsIgnoreCase(setting);
        for (String url : setting.split(",")) {
            on |= url.trim().equals(urlFormat);
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("url", urlFormat);
        config.put("org_author_filter", on);
        return config;
    }
}
