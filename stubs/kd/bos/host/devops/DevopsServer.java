package kd.bos.host.devops;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import kd.bos.host.Platform;

/**
 * Loopback stand-in of the devops (defect management) server, under the path of its tenant:
 * POST api/getAppToken.do (app id and secret checked: an app token), api/login.do (app token and
 * user: an access token), kapi/sys/dmp_module_org/query?...filter=modulecode EQ x (the module of
 * an app code), kapi/app/dmp/DmpBugApi (records the bugs, answers the numbers it issued). The
 * kapi calls need the header access_token. Other paths answer 404.
 * Started by the host's command {@code start kd.bos.host.devops.DevopsServer} from the settings
 * devops.server.port (0: a free port), devops.server.tenant (patchother), devops.server.appid
 * (AuditLog), devops.server.appsecret (empty), devops.server.modules (code:id,..., default bos:1001);
 * it then sets devops.host to itself when that is unset. Tests start it with {@link #start(int, String, String, String, Map)}.
 */
public class DevopsServer {
    private HttpServer server;
    private String base;
    private String appId;
    private String appSecret;
    private Map<String, String> modules;
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> bugs = new ArrayList<>();
    private final AtomicInteger bugSeq = new AtomicInteger();

    private void open(int port, String tenant, String appId, String appSecret, Map<String, String> modules) throws IOException {
        this.base = "/" + tenant + "/";
        this.appId = appId;
        this.appSecret = appSecret;
        this.modules = modules;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DevopsServer start(int port, String tenant, String appId, String appSecret, Map<String, String> modules)
            throws IOException {
        DevopsServer s = new DevopsServer();
        s.open(port, tenant, appId, appSecret, modules);
        return s;
    }

    /** The host's start command: a server from the settings. */
    public void start() throws IOException {
        Map<String, String> mods = new LinkedHashMap<>();
        for (String m : System.getProperty("devops.server.modules", "bos:1001").split(",")) {
            String[] kv = m.split(":");
            mods.put(kv[0].trim(), kv[1].trim());
        }
        Platform.openOnDaemonThread(() -> open(Integer.getInteger("devops.server.port", 0),
                System.getProperty("devops.server.tenant", "patchother"), System.getProperty("devops.server.appid", "AuditLog"),
                System.getProperty("devops.server.appsecret", ""), mods));
        if (System.getProperty("devops.host") == null) {
            System.setProperty("devops.host", getUrl());
        }
    }

    /** The URL of the tenant's API, for the setting devops.host. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + base;
    }

    public List<Map<String, Object>> getBugs() {
        synchronized (bugs) {
            return new ArrayList<>(bugs);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String body = read(ex.getRequestBody());
        Object answer;
        int status = 200;
        if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith(base)) {
            status = 404;
            answer = error("no such api: " + path);
        } else {
            String api = path.substring(base.length());
            String token = ex.getRequestHeaders().getFirst("access_token");
            switch (api) {
                case "api/getAppToken.do":
                    answer = appToken(JSON.parseObject(body));
                    break;
                case "api/login.do":
                    answer = login(JSON.parseObject(body));
                    break;
                case "kapi/sys/dmp_module_org/query":
                    answer = accessTokens.contains(token) ? modules(ex.getRequestURI().getRawQuery()) : error("invalid access token");
                    break;
                case "kapi/app/dmp/DmpBugApi":
                    answer = accessTokens.contains(token) ? insertBugs(JSON.parseObject(body)) : kapiError("invalid access token");
                    break;
                default:
                    status = 404;
                    answer = error("no such api: " + path);
            }
        }
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> appToken(JSONObject req) {
        if (!appId.equals(req.getString("appId")) || !appSecret.equals(req.getString("appSecuret"))
                || !base.equals("/" + req.getString("tenantid") + "/")) {
            return error("app id or secret refused");
        }
        String token = UUID.randomUUID().toString();
        appTokens.add(token);
        Map<String, Object> data = new HashMap<>();
        data.put("app_token", token);
        return ok(data);
    }

    private Map<String, Object> login(JSONObject req) {
        String user = req.getString("user");
        if (!appTokens.contains(req.getString("apptoken")) || user == null || user.isEmpty()) {
            return error("app token refused");
        }
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        Map<String, Object> data = new HashMap<>();
        data.put("access_token", token);
        return ok(data);
    }

    private Map<String, Object> modules(String rawQuery) throws IOException {
        String code = null;
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("filter=")) {
                String[] f = URLDecoder.decode(pair.substring(7), "UTF-8").trim().split("\\s+");
                if (f.length == 3 && "modulecode".equals(f[0]) && "EQ".equalsIgnoreCase(f[1])) {
                    code = f[2];
                }
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (code != null && modules.containsKey(code)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", modules.get(code));
            row.put("number", code);
            rows.add(row);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rows", rows);
        return ok(data);
    }

    private Map<String, Object> insertBugs(JSONObject req) {
        if (!"insert".equals(req.getString("action")) || req.getJSONArray("data") == null) {
            return kapiError("unknown action " + req.getString("action"));
        }
        JSONArray data = req.getJSONArray("data");
        List<Map<String, Object>> issued = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            JSONObject bug = data.getJSONObject(i);
            if (!modules.containsValue(bug.getString("route"))) {
                return kapiError("unknown module " + bug.getString("route"));
            }
            Map<String, Object> rec = new LinkedHashMap<>(bug);
            rec.put("number", String.format("BUG%05d", bugSeq.incrementAndGet()));
            synchronized (bugs) {
                bugs.add(rec);
            }
            Map<String, Object> no = new HashMap<>();
            no.put("number", rec.get("number"));
            issued.add(no);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", "true");
        answer.put("message", "");
        answer.put("data", issued);
        return answer;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("state", "success");
        m.put("success", "true");
        m.put("data", data);
        return m;
    }

    /** A refusal; the kapi calls answer an empty data list, the api calls none. */
    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("state", "error");
        m.put("success", "false");
        m.put("message", message);
        m.put("stack", message);
        m.put("data", null);
        return m;
    }

    private static Map<String, Object> kapiError(String message) {
        Map<String, Object> m = error(message);
        m.put("data", new ArrayList<>());
        return m;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
