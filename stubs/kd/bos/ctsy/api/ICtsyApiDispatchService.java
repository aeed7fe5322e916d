/*
 * Declares GET, POST, URL and web-API calls, addressed by organisation id or by tenant code and
 * account id.
 */
package kd.bos.ctsy.api;

import java.util.Map;

/** Stand-in of the platform's interface of the integration-cloud API dispatch service. */
public interface ICtsyApiDispatchService {
    String get(Long orgId, String apiUrl, Map<String, Object> body);

    String get(String tenantCode, String accountId, String apiUrl, Map<String, Object> body);

    String get(String tenantCode, String accountId, String apiUrl, Map<String, Object> body, int connectionTimeout, int readTimeout);

    String post(Long orgId, String apiUrl, String body);

    String post(String tenantCode, String accountId, String apiUrl, String body);

    String post(String tenantCode, String accountId, String apiUrl, String body, int connectionTimeout, int readTimeout);

    String getUrl(Long orgId);

    String getUrl(String tenantCode, String accountId);

    Object invokeWebApiByOrgId(Long orgId, String number, Map<String, Object> body, Map<String, Object> header, Map<String, Object> queryParam);

    Object invokeWebApi(String tenantCode, String accountId, String number, Map<String, Object> body);

    Object invokeWebApi(String tenantCode, String accountId, String number, Map<String, Object> body, Map<String, Object> header, Map<String, Object> queryParam);
}
