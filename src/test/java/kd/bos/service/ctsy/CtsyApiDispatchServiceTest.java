/*
 * Tests the API dispatch service against a local TenantApiServer started once per class on a free
 * port, with one app's credentials and two user entries. Each test inserts a tenant row pointing
 * to that port, an org link for org 100, two ISC data source rows and user 1001. It then evicts
 * user 1001's cached token so the test starts without one. Replies are read through their data
 * object, which the tests treat as an echo of the request: method, path, query, body, user and
 * account. Failures arrive as KDBizException and are checked by message.
 */
package kd.bos.service.ctsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ctsy.server.TenantApiServer;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostTestCase;
import kd.bos.service.metadata.HttpClientKeepCookiesUtils;
import kd.bos.service.metadata.HttpUtils;

/** Integration-cloud API calls against the tenant API server stand-in on loopback. */
public class CtsyApiDispatchServiceTest extends HostTestCase {
    private static final String SERVICE = "CtsyApiDispatchService";
    /**
     * Shared by every test and closed after the last one; port 0 lets the system pick, so URLs are
     * always built from getPort.
     */
    private static TenantApiServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // The last argument is 3600 here and 0 in the expiry test, where every token is expected
        // to be renewed.
        server = TenantApiServer.start(0, "app1", "secret1", "admin:13800000001,bob:13800000002", 3600);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void rows() {
        // bob is the tenant row's user, which login falls back to when user 1001 cannot be
        // matched.
        tenantRow(1, "tenant1", "acct1", server.getPort(), "bob");
        // Org 100 maps to tenant row 1, and ds_erp points at the test server.
        sql("INSERT INTO t_ctsy_orgtenant VALUES (100, 1)",
                "INSERT INTO t_isc_database_link (fnumber, fdatabasetype, ftenantid, faccountid, fserverurl) VALUES"
                        + " ('ds_mysql', 'MySQL', 'tenant1', 'acct1', 'http://127.0.0.1:1'),"
                        + " ('ds_erp', 'IERP-API2.0(AccessToken)', 'tenant1', 'acct1', 'http://127.0.0.1:" + server.getPort() + "')",
                "INSERT INTO t_sec_user VALUES (1001, 'admin', 'admin', '13800000001')");
        // The token cache key joins tenant, account and user id 1001; removing it keeps one test's
        // token from serving the next.
        CtsyApiDispatchServiceImpl.removeAccessToken("tenant1_acct1_1001");
    }

    /**
     * Inserts a tenant row by column position, with the secret stored encoded and the server
     * address split into host and port columns.
     */
    private static void tenantRow(int id, String tenant, String account, int port, String user) {
        sql("INSERT INTO t_ctsy_tenant VALUES (" + id + ", '" + tenant + "', '" + account + "', 'app1', '"
                + Encrypters.encode("secret1") + "', 'http://127.0.0.1', '" + port + "', '', '" + user + "')");
    }

    /**
     * Accepts either a JSON string or an already parsed JSONObject, because service methods answer
     * one or the other, and returns its data object.
     */
    private static JSONObject data(Object reply) {
        return (reply instanceof String ? JSON.parseObject((String) reply) : (JSONObject) reply).getJSONObject("data");
    }

    private static String token(String tenant, String account) {
        return (String) call(SERVICE, "getAccessToken", tenant, account);
    }

    /**
     * Runs a call that must fail with KDBizException and returns its message; other exceptions
     * propagate, and a normal return fails the test.
     */
    private static String failure(String method, Object... args) {
        try {
            call(SERVICE, method, args);
        } catch (KDBizException e) {
            return e.getMessage();
        }
        fail("no KDBizException");
        return null;
    }

    @Test
    public void getAndPostReachTheTenantServer() {
        Map<String, Object> query = new HashMap<>();
        query.put("number", "A01");
        // The relative path is sent under /kapi/, and the server identifies the caller as admin,
        // the server user matching user 1001's phone.
        JSONObject got = data(call(SERVICE, "get", "tenant1", "acct1", "v2/bd/material", query));
        assertEquals("GET", got.getString("method"));
        assertEquals("/kapi/v2/bd/material", got.getString("path"));
        assertEquals("A01", got.getJSONObject("query").getString("number"));
        assertEquals("admin", got.getString("user"));
        // The post form with two extra ints is expected to pass the JSON body through as sent.
        JSONObject posted = data(call(SERVICE, "post", "tenant1", "acct1", "v2/bd/save", "{\"name\":\"x\"}", 5000, 5000));
        assertEquals("POST", posted.getString("method"));
        assertEquals("x", posted.getJSONObject("body").getString("name"));
        // the org-id forms find the tenant row by its own account id (not the tenant id)
        assertEquals("acct1", data(call(SERVICE, "get", 100L, "v2/bd/material", query)).getString("accountId"));
        assertEquals("/kapi/v2/bd/save", data(call(SERVICE, "post", 100L, "v2/bd/save", "{}")).getString("path"));
        // Org 999 has no t_ctsy_orgtenant row, so the call fails with a message about the org id.
        assertTrue(failure("get", 999L, "v2/bd/material", query).contains("组织ID"));
    }

    @Test
    public void accessTokenIsCachedAndUrlComesFromTheTenantRow() {
        // A second call within the lifetime returns the same cached token.
        String first = token("tenant1", "acct1");
        assertEquals(first, token("tenant1", "acct1"));
        // The URL is built from the host and port columns, with a trailing slash.
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        assertEquals(url, call(SERVICE, "getUrl", "tenant1", "acct1"));
        // The org form resolves the same tenant row through org 100.
        assertEquals(url, call(SERVICE, "getUrl", 100L));
        // An account with no tenant row fails.
        assertTrue(failure("getUrl", "tenant1", "nosuch").contains("找不到租户信息"));
    }

    @Test
    public void webApiGoesThroughTheIscDataSource() {
        Map<String, Object> body = new HashMap<>();
        body.put("qty", 3);
        // The body is posted to /kapi/isc/webapi/ followed by the API number, through the ds_erp
        // data source.
        JSONObject got = data(call(SERVICE, "invokeWebApi", "tenant1", "acct1", "api_mat", body));
        assertEquals("/kapi/isc/webapi/api_mat", got.getString("path"));
        assertEquals(3, got.getJSONObject("body").getIntValue("qty"));
        Map<String, Object> header = new HashMap<>();
        Map<String, Object> query = new HashMap<>();
        query.put("page", "2");
        // The caller's header map is filled by the service with the access token, which the test
        // reads back below.
        got = data(call(SERVICE, "invokeWebApiByOrgId", 100L, "api_mat", body, header, query));
        assertEquals("2", got.getJSONObject("query").getString("page"));
        assertEquals(token("tenant1", "acct1"), header.get("accesstoken"));
        // With ds_erp deleted only the MySQL source remains, and the call fails with a data source
        // message.
        sql("DELETE FROM t_isc_database_link WHERE fnumber = 'ds_erp'");
        assertTrue(failure("invokeWebApi", "tenant1", "acct1", "api_mat", body).contains("数据源"));
    }

    @Test
    public void httpUtilsLogsInAndKeepsTheSessionCookie() throws IOException {
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        // One client instance keeps cookies across calls, so the session set by login also serves
        // the echo request.
        HttpClientKeepCookiesUtils http = new HttpClientKeepCookiesUtils();
        // A wrong secret gives a null app token.
        assertNull(HttpUtils.doGetAppToken(http, url, "app1", "wrong", "tenant1", "acct1", null));
        assertFalse(HttpUtils.doLogin(http, url, "app1", "secret1", "tenant1", "acct1", "nobody", null, null));
        // Login matches by phone: an unknown value fails and bob's phone succeeds.
        assertTrue(HttpUtils.doLogin(http, url, "app1", "secret1", "tenant1", "acct1", "13800000002", null, null));
        JSONObject echo = data(http.postJson(url + "kapi/v2/echo", null, "{\"a\":1}"));
        assertEquals("bob", echo.getString("user"));
        // A fresh client without the session cookie gets errorCode 401.
        assertEquals(401, JSON.parseObject(new HttpClientKeepCookiesUtils().postJson(url + "kapi/v2/echo", null, "{}"))
                .getIntValue("errorCode"));
    }

    @Test
    public void replyChecks() {
        // A temporary route answers 200 with no body (length -1) to trip the empty-reply check;
        // finally removes it so later tests on the shared server don't see it.
        server.httpServer().createContext("/kapi/v2/empty", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        try {
            assertTrue(failure("get", "tenant1", "acct1", "v2/empty", new HashMap<>()).contains("返回为空"));
        } finally {
            server.httpServer().removeContext("/kapi/v2/empty");
        }
        // status false: only the first line of the server's message
        assertEquals("request body is not JSON", failure("post", "tenant1", "acct1", "v2/bd/save", "not json"));
        // 401: the server forgot the token; the call fails and the cached token is evicted
        String first = token("tenant1", "acct1");
        // The logout route makes the server forget the token while the service still holds it in
        // its cache.
        call(SERVICE, "get", "tenant1", "acct1", "v2/logout", new HashMap<>());
        assertEquals("access token invalid or expired", failure("get", "tenant1", "acct1", "v2/bd/material", new HashMap<>()));
        // After the failed call, the next request logs in again and gets a different token.
        String second = token("tenant1", "acct1");
        assertNotEquals(first, second);
        // a web API reply with errorCode 401 is answered, not thrown, and also evicts the token
        call(SERVICE, "get", "tenant1", "acct1", "v2/logout", new HashMap<>());
        // This time the 401 comes back as the reply map, with errorCode as a string.
        Map<?, ?> reply = (Map<?, ?>) call(SERVICE, "invokeWebApi", "tenant1", "acct1", "api_mat", new HashMap<>());
        assertEquals("401", reply.get("errorCode"));
        assertNotEquals(second, token("tenant1", "acct1"));
    }

    @Test
    public void loginFallsBackToTheTenantUserAndExpiredTokensAreRenewed() throws IOException {
        // User 1001's phone no longer matches any server user, so login falls back to the tenant
        // row's user bob.
        sql("UPDATE t_sec_user SET fphone = '13999999999' WHERE fid = 1001");
        assertEquals("bob", data(call(SERVICE, "get", "tenant1", "acct1", "v2/x", new HashMap<>())).getString("user"));
        // With the fallback user unknown too and no cached token, obtaining a token fails.
        sql("UPDATE t_ctsy_tenant SET fuser = 'nobody'");
        CtsyApiDispatchServiceImpl.removeAccessToken("tenant1_acct1_1001");
        assertTrue(failure("getAccessToken", "tenant1", "acct1").contains("API认证失败"));
        // Lifetime 0 makes each token expire at once; try-with-resources closes this second
        // server.
        try (TenantApiServer shortLived = TenantApiServer.start(0, "app1", "secret1", "admin:13800000001", 0)) {
            tenantRow(2, "tenant2", "acct2", shortLived.getPort(), "admin");
            sql("UPDATE t_sec_user SET fphone = '13800000001' WHERE fid = 1001");
            String first = token("tenant2", "acct2");
            // Each token request for tenant2 logs in again and returns a different token.
            assertNotEquals(first, token("tenant2", "acct2"));
        }
    }
}
