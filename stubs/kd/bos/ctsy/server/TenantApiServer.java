/*
 * Tokens live in in-memory maps shared by the server's handler threads: getAppToken stores an
 * app-token grant, login exchanges a live app token for an access-token grant plus a session id
 * mapped to it, and kapi resolves the accessToken header, else the session cookie, to that grant.
 * Expired grants stay in the maps and are refused when used.
 */
package kd.bos.ctsy.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of a tenant's API server (an outside HTTP server), on loopback with the JDK HTTP server:
 * <ul>
 * <li>POST /api/getAppToken.do {appId, appSecuret, tenantid, accountId}: checks app id and secret and
 * issues an app token for that tenant and account ({"state":"success","data":{"app_token"}}).</li>
 * <li>POST /api/login.do {apptoken, user, usertype, tenantid, accountId}: checks the app token and the
 * user (usertype "UserName": by user name; otherwise, "Mobile", by phone), issues an access token with
 * its expiry ({"data":{"access_token","expire_time"(epoch ms)}}) and a session cookie.</li>
 * <li>/kapi/...: only with a valid access token (header accessToken, or the session cookie), else HTTP
 * 401 with errorCode "401"; echoes the method, path, query, JSON body and user it got under "data". A
 * path ending in /logout forgets the token; a POST body that is not JSON gets status false, errorCode "400".</li>
 * </ul>
 * Command line: main, with the settings ctsy.server.port (18089), ctsy.server.app ("appId:secret"),
 * ctsy.server.users ("username:phone,..."), ctsy.server.tokenSeconds (access token lifetime, 7200).
 */
public class TenantApiServer implements AutoCloseable {
    public static final String SESSION_COOKIE = "KDSVCSESSIONID";
    private static final long APP_TOKEN_MILLIS = 2 * 3600 * 1000L;

    private final HttpServer server;
    private final String appId;
    private final String appSecret;
    private final Map<String, String> phoneByUser = new LinkedHashMap<>();
    private final long tokenMillis;
    private final Map<String, Grant> appTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private static class Grant {
        String tenantId;
        String accountId;
        String user;
        long expireAt;
    }

    /** Starts on 127.0.0.1:port (0: a free port); users "username:phone,...". */
    public static TenantApiServer start(int port, String appId, String appSecret, String users, long tokenSeconds)
            throws IOException {
        return new TenantApiServer(port, appId, appSecret, users, tokenSeconds);
    }

    private TenantApiServer(int port, String appId, String appSecret, String users, long tokenSeconds) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        this.tokenMillis = tokenSeconds * 1000L;
        // For "a:1, b," this gives a→"1" and b→""; the empty piece after the trailing comma is
        // skipped.
        for (String u : users.split(",")) {
            String[] p = u.trim().split(":", 2);
            if (!p[0].isEmpty()) {
                phoneByUser.put(p[0], p.length > 1 ? p[1] : "");
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/getAppToken.do", ex -> answer(ex, 200, appToken(readJson(ex))));
        server.createContext("/api/login.do", this::login);
        server.createContext("/kapi/", this::kapi);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The JDK server underneath (e.g. for a test to add a context of its own). */
    public HttpServer httpServer() {
        return server;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private Map<String, Object> appToken(JSONObject req) {
        if (req == null || !appId.equals(req.getString("appId")) || !appSecret.equals(req.getString("appSecuret"))) {
            return reply(false, "app.invalid", "appId or appSecuret is wrong", null);
        }
        Grant g = new Grant();
        g.tenantId = req.getString("tenantid");
        g.accountId = req.getString("accountId");
        g.expireAt = System.currentTimeMillis() + APP_TOKEN_MILLIS;
        String token = UUID.randomUUID().toString();
        appTokens.put(token, g);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("app_token", token);
        data.put("expire_time", g.expireAt);
        return reply(true, "0", "", data);
    }

    private void login(HttpExchange ex) throws IOException {
        JSONObject req = readJson(ex);
        Grant app = req == null ? null : appTokens.get(String.valueOf(req.getString("apptoken")));
        // App tokens pass up to and including their expiry millisecond, while kapi refuses an
        // access token from that millisecond on.
        if (app == null || app.expireAt < System.currentTimeMillis()) {
            answer(ex, 200, reply(false, "login.apptoken", "app token missing or expired", null));
            return;
        }
        if (differs(app.tenantId, req.getString("tenantid")) || differs(app.accountId, req.getString("accountId"))) {
            answer(ex, 200, reply(false, "login.account", "tenant or account differs from the app token's", null));
            return;
        }
        String user = req.getString("user");
        String found = null;
        // The loop does not stop at a match, so the last user with that name or phone wins; an
        // empty phone never matches since an empty user is refused.
        for (Map.Entry<String, String> e : phoneByUser.entrySet()) {
            String key = "UserName".equalsIgnoreCase(req.getString("usertype")) ? e.getKey() : e.getValue();
            if (user != null && !user.isEmpty() && user.equals(key)) {
                found = e.getKey();
            }
        }
        if (found == null) {
            answer(ex, 200, reply(false, "login.user", "user " + user + " not found", null));
            return;
        }
        Grant g = new Grant();
        g.tenantId = app.tenantId;
        g.accountId = app.accountId;
        g.user = found;
        g.expireAt = System.currentTimeMillis() + tokenMillis;
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, g);
        String session = UUID.randomUUID().toString();
        sessions.put(session, token);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + '=' + session + "; Path=/");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_token", token);
        data.put("expire_time", g.expireAt);
        data.put("user", found);
        answer(ex, 200, reply(true, "0", "", data));
    }

    private void kapi(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("accessToken");
        if (token == null) {
            token = sessions.get(String.valueOf(cookie(ex)));
        }
        Grant g = token == null ? null : accessTokens.get(token);
        if (g == null || g.expireAt <= System.currentTimeMillis()) {
            answer(ex, 401, reply(false, "401", "access token invalid or expired\nlog in again", null));
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/logout")) {
            accessTokens.remove(token);
            // Drops every session that points at the token.
            sessions.values().remove(token);
            answer(ex, 200, reply(true, "0", "", null));
            return;
        }
        String text = readBody(ex);
        Object body = null;
        if (!text.isEmpty()) {
            try {
                body = JSON.parse(text);
            } catch (RuntimeException e) {
                answer(ex, 200, reply(false, "400", "request body is not JSON\n" + e.getMessage(), null));
                return;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("method", ex.getRequestMethod());
        data.put("path", path);
        data.put("query", query(ex.getRequestURI().getRawQuery()));
        data.put("body", body);
        data.put("user", g.user);
        data.put("tenantid", g.tenantId);
        data.put("accountId", g.accountId);
        answer(ex, 200, reply(true, "0", "", data));
    }

    private static boolean differs(String granted, String asked) {
        return granted != null && !granted.isEmpty() && !granted.equals(asked);
    }

    private static String cookie(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String c : line.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && SESSION_COOKIE.equals(kv[0])) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, Object> query(String raw) throws IOException {
        Map<String, Object> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                // A pair without "=" gets an empty value, and a repeated name keeps its last
                // value.
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private static Map<String, Object> reply(boolean status, String errorCode, String message, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("state", status ? "success" : "error");
        r.put("errorCode", errorCode);
        r.put("message", message);
        r.put("data", data);
        return r;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    private static JSONObject readJson(HttpExchange ex) throws IOException {
        try {
            return JSON.parseObject(readBody(ex));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Every reply, error or not, is sent as JSON; only kapi uses a status other than 200.
     */
    private static void answer(HttpExchange ex, int code, Map<String, Object> reply) throws IOException {
        byte[] bytes = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] app = System.getProperty("ctsy.server.app", "app1:secret1").split(":", 2);
        TenantApiServer s = start(Integer.getInteger("ctsy.server.port", 18089), app[0], app.length > 1 ? app[1] : "",
                System.getProperty("ctsy.server.users", ""), Long.getLong("ctsy.server.tokenSeconds", 7200L));
        System.out.println("tenant API server on http://127.0.0.1:" + s.getPort() + " (stop with Ctrl-C)");
    }
}
