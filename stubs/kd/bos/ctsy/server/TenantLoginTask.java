package kd.bos.ctsy.server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.service.metadata.HttpClientKeepCookiesUtils;
import kd.bos.service.metadata.HttpUtils;

/**
 * Stand-in of the platform's caller of HttpUtils (run by the host as a task): with "action"
 * "appToken" it asks HttpUtils.doGetAppToken, otherwise HttpUtils.doLogin, for the map's url, appId,
 * appSecuret, tenantid, accountId, user, usertype, language; after a login, "kapi" names a path posted
 * (body "kapiBody") on the same client, so with the session cookie it kept.
 */
public class TenantLoginTask {
    public Map<String, Object> execute(RequestContext ctx, Map<String, Object> map) throws IOException {
        HttpClientKeepCookiesUtils http = new HttpClientKeepCookiesUtils();
        String url = str(map, "url");
        Map<String, Object> result = new LinkedHashMap<>();
        if ("appToken".equals(map.get("action"))) {
            String appToken = HttpUtils.doGetAppToken(http, url, str(map, "appId"), str(map, "appSecuret"),
                    str(map, "tenantid"), str(map, "accountId"), str(map, "language"));
            result.put("issued", appToken != null);
            result.put("appToken", appToken);
            return result;
        }
        boolean ok = HttpUtils.doLogin(http, url, str(map, "appId"), str(map, "appSecuret"), str(map, "tenantid"),
                str(map, "accountId"), str(map, "user"), str(map, "usertype"), str(map, "language"));
        result.put("login", ok);
        result.put("loginResult", http.getLoginResult());
        if (map.get("kapi") != null) {
            result.put("kapiReply", http.postJson(url + "kapi/" + map.get("kapi"), null, str(map, "kapiBody")));
        }
        return result;
    }

    private static String str(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
