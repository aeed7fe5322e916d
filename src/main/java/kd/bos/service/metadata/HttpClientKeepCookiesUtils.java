/*
 * Wraps one Apache HttpClient whose cookie store belongs to the instance, so cookies set by the
 * login response go out with later postJson calls on the same object. login posts its body through
 * postJson, keeps the raw reply and reads success from the status field. postJson sends a JSON
 * entity with optional headers and returns the body as text. Call login first on the same
 * instance, because separate instances share no cookies.
 */
package kd.bos.service.metadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 保持会话Cookie的HTTP客户端：登录时服务端下发的会话Cookie保存在本对象中，随后的请求都会带上
 */
public class HttpClientKeepCookiesUtils {
    private static final Log logger = LogFactory.getLog(HttpClientKeepCookiesUtils.class);

    /**
     * Connect and socket timeout in milliseconds, read once at class load from the system property
     * httpclient.connectionTimeout, default 60000.
     */
    private static final int TIMEOUT = Integer.getInteger("httpclient.connectionTimeout", 60000);

    private final BasicCookieStore cookieStore = new BasicCookieStore();

    /**
     * One client per instance, built on the store above so that every request made through it
     * sends and updates the same cookies.
     */
    private final CloseableHttpClient httpClient = HttpClients.custom()
            .setDefaultCookieStore(cookieStore)
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build())
            .build();

    /**
     * Raw body of the last login reply; null until login runs, overwritten on each call.
     */
    private String loginResult;

    /**
     * 以JSON报文登录，返回结果的status为true时登录成功；登录返回内容可由getLoginResult取得
     */
    public boolean login(String url, String body) throws IOException {
        // No extra headers; an IOException from the transport propagates instead of turning into
        // false.
        loginResult = postJson(url, null, body);
        try {
            Map<String, Object> result = SerializationUtils.fromJsonString(loginResult, Map.class);
            // String.valueOf then parseBoolean accepts a JSON true as well as the string "True" in
            // any case; a missing status becomes "null" and yields false.
            return result != null && Boolean.parseBoolean(String.valueOf(result.get("status")));
        } catch (RuntimeException e) {
            // Replies that are not JSON, or do not parse to a map, are logged and count as a
            // failed login rather than an exception.
            logger.error("登录返回内容无法解析：" + loginResult, e);
            return false;
        }
    }

    public String getLoginResult() {
        return loginResult;
    }

    /**
     * 以POST发送JSON报文，带上已保存的Cookie，返回响应内容
     */
    public String postJson(String url, Map<String, String> header, String body) throws IOException {
        HttpPost post = new HttpPost(url);
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                post.setHeader(entry.getKey(), entry.getValue());
            }
        }
        // A null body is sent as an empty JSON entity, so StringEntity is never built from null.
        post.setEntity(new StringEntity(body == null ? "" : body, ContentType.APPLICATION_JSON));
        // try-with-resources closes the response after the body is read, handing the connection
        // back to the client.
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            // A response without an entity yields ""; the body is decoded with the charset the
            // response declares, or UTF-8 when it declares none. The HTTP status code is not
            // checked, so error bodies come back as ordinary text.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
