/*
 * Each public method builds an Apache request and passes it to execute, which sets the connect,
 * connection-request and socket timeouts and the headers, then opens a new default client for that
 * one call and closes both client and response once the body is read; a malformed URL in get is
 * rethrown as an IOException.
 */
package kd.bos.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in of the platform's HTTP helper: real requests through Apache httpclient. Header entries
 * become request headers; a GET's body entries become query parameters. The answer is the reply
 * body as text, whatever the HTTP status (empty text for a reply without body). Timeouts are in
 * milliseconds; the forms without them use the setting "httpclient.connectionTimeout" (60000).
 */
public class HttpClientUtils {
    private static int defaultTimeout() {
        return Integer.getInteger("httpclient.connectionTimeout", 60000);
    }

    public static String get(String url, Map<String, String> header, Map<String, Object> body,
            int connectionTimeout, int readTimeout) throws IOException {
        try {
            URIBuilder uri = new URIBuilder(url);
            if (body != null) {
                for (Map.Entry<String, Object> e : body.entrySet()) {
                    uri.addParameter(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
            return execute(new HttpGet(uri.build()), header, connectionTimeout, readTimeout);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    public static String postjson(String url, Map<String, String> header, String json,
            int connectionTimeout, int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        return execute(post, header, connectionTimeout, readTimeout);
    }

    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        return postAppJson(url, header, body, defaultTimeout(), defaultTimeout());
    }

    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body,
            int connectionTimeout, int readTimeout) throws IOException {
        return postjson(url, header, JSON.toJSONString(body), connectionTimeout, readTimeout);
    }

    private static String execute(HttpRequestBase request, Map<String, String> header, int connectionTimeout,
            int readTimeout) throws IOException {
        request.setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout).setSocketTimeout(readTimeout).build());
        if (header != null) {
            for (Map.Entry<String, String> e : header.entrySet()) {
                request.setHeader(e.getKey(), e.getValue());
            }
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(request)) {
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
