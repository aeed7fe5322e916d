package kd.bos.host.tips;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.open.res.service.ThirdAppApplyClientService;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.host.Platform;

/**
 * Loopback stand-in of the tips server (the operations platform's open API). POST
 * kapi/v2/kdec/kdec_poa/tips/syncTips, signed as the open API signs (headers timestamp within 5
 * minutes, signatureNonce used once, signature = ApiSecurityFactory over the body with the app's key;
 * with OpenApiAuth 2 the header openApiSign must be the app's sign, else the headers appId and
 * accountId must be the app's), body {"syncTipsParaIn": {"lastSyncTime", ...}}: answers the tips it
 * holds that changed at or after lastSyncTime (all without one) as {"data": [tips], "syncTime",
 * "auditTime" (latest change served), "tipsCount"}. A tip is {"formId", "controlId", "formType",
 * "version", "appId", "bizCloudId", "isDeleted", "tips": {...}}; it changes when put with other
 * content (at its "modifyTime" if it has one, else now).
 * Tips come from {@link #put(Map)} or the JSON array file of the setting tips.server.file, re-read
 * when it changes (a tip gone from the file is served as deleted).
 * Started by the host's command {@code start kd.bos.host.tips.TipsServer} (settings tips.server.port,
 * 0 a free one; .appid, hottips; .accountid, poa; .key, a random one; .sign, empty; .file), which
 * points the third-app settings openapi.thirdapp.* at it when openapi.thirdapp.targeturl is unset; or
 * on its own by main (port 18090), which prints the host settings to use. Tests use {@link #start(int, String, String, String, String)}.
 */
public class TipsServer {
    private static final String API = "/kapi/v2/kdec/kdec_poa/tips/syncTips";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private HttpServer server;
    private String appId;
    private String accountId;
    private String key;
    private String sign;
    private File file;
    private long fileStamp = -1;
    private final Map<String, Map<String, Object>> tips = new LinkedHashMap<>();
    private final Map<String, Date> changed = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> requests = new ArrayList<>();

    public static TipsServer start(int port, String appId, String accountId, String key, String sign) throws IOException {
        TipsServer s = new TipsServer();
        s.open(port, appId, accountId, key, sign);
        return s;
    }

    private void open(int port, String appId, String accountId, String key, String sign) throws IOException {
        this.appId = appId;
        this.accountId = accountId;
        this.key = key;
        this.sign = sign == null ? "" : sign;
        String path = System.getProperty("tips.server.file");
        this.file = path == null || path.isEmpty() ? null : new File(path);
        reload();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void openFromSettings(int defaultPort) throws IOException {
        String k = System.getProperty("tips.server.key", UUID.randomUUID().toString());
        open(Integer.getInteger("tips.server.port", defaultPort), System.getProperty("tips.server.appid", "hottips"),
                System.getProperty("tips.server.accountid", "poa"), k, System.getProperty("tips.server.sign", ""));
    }

    /** The host's start command: a server from the settings, the third-app record pointed at it. */
    public void start() throws IOException {
        Platform.openOnDaemonThread(() -> openFromSettings(0));
        if (System.getProperty(ThirdAppApplyClientService.SETTING + "targeturl") == null) {
            for (Map.Entry<String, String> e : hostSettings().entrySet()) {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        TipsServer s = new TipsServer();
        s.openFromSettings(18090);
        StringBuilder sb = new StringBuilder("tips server on " + s.getUrl() + "; host settings:");
        for (Map.Entry<String, String> e : s.hostSettings().entrySet()) {
            sb.append(" -D").append(e.getKey()).append('=').append(e.getValue());
        }
        System.out.println(sb);
    }

    /** The third-app record settings that point at this server. */
    public Map<String, String> hostSettings() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(ThirdAppApplyClientService.SETTING + "targeturl", getUrl());
        m.put(ThirdAppApplyClientService.SETTING + "appid", appId);
        m.put(ThirdAppApplyClientService.SETTING + "accountid", accountId);
        m.put(ThirdAppApplyClientService.SETTING + "publickey", key);
        m.put(ThirdAppApplyClientService.SETTING + "secretkey", sign);
        return m;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds a tip (replacing the one of the same form, control and form type); it changes when its content differs. */
    public synchronized void put(Map<String, Object> tip) {
        Map<String, Object> held = new LinkedHashMap<>(tip);
        Object modifyTime = held.remove("modifyTime");
        String id = held.get("formId") + "|" + held.get("controlId") + "|" + held.get("formType");
        if (!Objects.equals(JSON.toJSONString(tips.get(id)), JSON.toJSONString(held))) {
            tips.put(id, held);
            changed.put(id, modifyTime == null ? new Date() : parse(String.valueOf(modifyTime)));
        }
    }

    /** The request bodies it answered. */
    public synchronized List<Map<String, Object>> getRequests() {
        return new ArrayList<>(requests);
    }

    private synchronized void reload() throws IOException {
        if (file == null || file.lastModified() == fileStamp) {
            return;
        }
        fileStamp = file.lastModified();
        JSONArray list = JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Set<String> inFile = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject tip = list.getJSONObject(i);
            inFile.add(tip.get("formId") + "|" + tip.get("controlId") + "|" + tip.get("formType"));
            put(tip);
        }
        for (Map<String, Object> tip : new ArrayList<>(tips.values())) {
            if (!inFile.contains(tip.get("formId") + "|" + tip.get("controlId") + "|" + tip.get("formType"))) {
                Map<String, Object> deleted = new LinkedHashMap<>(tip);
                deleted.put("isDeleted", true);
                put(deleted);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        int status = 200;
        Object answer;
        if (!"POST".equals(ex.getRequestMethod()) || !API.equals(ex.getRequestURI().getPath())) {
            status = 404;
            answer = CustomApiResult.fail("404", "no such api: " + ex.getRequestURI().getPath());
        } else {
            try {
                String refused = checkSigned(ex, body);
                answer = refused != null ? CustomApiResult.fail("401", refused) : CustomApiResult.success(syncTips(JSON.parseObject(body)));
            } catch (RuntimeException e) {
                status = 400;
                answer = CustomApiResult.fail("400", String.valueOf(e.getMessage()));
            }
        }
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Why the request is refused, or null when it is signed by the app. */
    private String checkSigned(HttpExchange ex, String body) {
        String timestamp = ex.getRequestHeaders().getFirst("timestamp");
        String nonce = ex.getRequestHeaders().getFirst("signatureNonce");
        String signature = ex.getRequestHeaders().getFirst("signature");
        if (timestamp == null || nonce == null || signature == null) {
            return "missing timestamp, signatureNonce or signature";
        }
        if (Math.abs(System.currentTimeMillis() - parse(timestamp).getTime()) > 5 * 60 * 1000L) {
            return "timestamp out of range: " + timestamp;
        }
        if ("2".equals(ex.getRequestHeaders().getFirst("OpenApiAuth"))) {
            if (sign.isEmpty() || !sign.equals(ex.getRequestHeaders().getFirst("openApiSign"))) {
                return "openApiSign refused";
            }
        } else if (!appId.equals(ex.getRequestHeaders().getFirst("appId")) || !accountId.equals(ex.getRequestHeaders().getFirst("accountId"))) {
            return "unknown app or account";
        }
        SignInfoDto info = new SignInfoDto();
        info.setContent(body);
        info.setDateTime(timestamp);
        info.setSignatureNonce(nonce);
        info.setAuthType("2");
        if (!ApiSecurityFactory.getApiSecurityService().signingBySha256(key, info).equals(signature)) {
            return "signature mismatch";
        }
        if (!nonces.add(nonce)) {
            return "signatureNonce already used";
        }
        return null;
    }

    private synchronized Map<String, Object> syncTips(JSONObject req) throws IOException {
        reload();
        requests.add(req);
        JSONObject in = req == null ? null : req.getJSONObject("syncTipsParaIn");
        String last = in == null ? null : in.getString("lastSyncTime");
        Date since = last == null || last.isEmpty() ? null : parse(last);
        List<Map<String, Object>> served = new ArrayList<>();
        Date audit = null;
        for (Map.Entry<String, Map<String, Object>> e : tips.entrySet()) {
            Date at = changed.get(e.getKey());
            if (since == null || !at.before(since)) {
                served.add(e.getValue());
                audit = audit == null || at.after(audit) ? at : audit;
            }
        }
        SimpleDateFormat f = new SimpleDateFormat(TIME);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", served);
        data.put("syncTime", f.format(new Date()));
        data.put("auditTime", audit == null ? null : f.format(audit));
        data.put("tipsCount", served.size());
        return data;
    }

    private static Date parse(String time) {
        try {
            return new SimpleDateFormat(TIME).parse(time);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time " + time, e);
        }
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
