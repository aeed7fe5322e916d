/*
 * Logs in to a service over HTTP in two steps, using the same client object for both posts.
 * doLogin first calls doGetAppToken. That method posts the app credentials to api/getAppToken.do
 * and takes data.app_token from a success response. Only when a token comes back does doLogin post
 * to api/login.do. Both methods build their JSON bodies from the non-null arguments and fill
 * defaults for some missing ones.
 */
package kd.bos.service.metadata;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpUtils {
    public static final Log logger = LogFactory.getLog(HttpUtils.class);

    /**
     * url is used directly as a prefix, so it must end with a slash for base + api/login.do to
     * form a valid address.
     */
    public static boolean doLogin(HttpClientKeepCookiesUtils httpObj, String url,
                                  String appId, String appSecuret, String tenantId,
                                  String accountId, String user, String usertype, String appLang) throws IOException {
        // If the token call returns null, the login post is skipped. The method then returns false
        // and logs the client's last login result at error level.
        String apptoken = doGetAppToken(httpObj, url, appId, appSecuret, tenantId, accountId, appLang);
        boolean bRet = false;
        if (apptoken != null) {
            String strLoginCheckApiUrl = url + "api/login.do";
            Map<String, Object> body = new HashMap<>();
            if (tenantId != null) {
                body.put("tenantid", tenantId);
            }
            if (user != null) {
                body.put("user", user);
            }
            if (accountId != null) {
                body.put("accountId", accountId);
            }
            if (apptoken != null) {
                body.put("apptoken", apptoken);
            }
            // A null user type is sent as Mobile.
            if (usertype != null) {
                body.put("usertype", usertype);
            } else {
                body.put("usertype", "Mobile");
            }
            String loginBody = SerializationUtils.toJsonString(body);
            // The return value of login decides the result. The client's login result is logged at
            // debug level after the post, and again at error level if the login failed.
            bRet = httpObj.login(strLoginCheckApiUrl, loginBody);
            logger.debug("准备登录服务(ApiUrl:" + strLoginCheckApiUrl + ")," +
                    " 登录服务返回至：" + httpObj.getLoginResult());
        }

        if (!bRet) {
            logger.error(httpObj.getLoginResult());
        }
        return bRet;
    }

    public static String doGetAppToken(HttpClientKeepCookiesUtils httpObj, String url,
                                       String appId, String appSecuret, String tenantId,
                                       String accountId, String appLang) throws IOException {
        String strApiUrl = url + "api/getAppToken.do";
        Map<String, Object> body = new HashMap<>();
        // A missing appId falls back to unittest and a missing language to zh_CN. A missing
        // appSecuret is read from a system property and decoded with Encrypters.
        if (appId != null) {
            body.put("appId", appId);
        } else {
            body.put("appId", "unittest");
        }
        if (appSecuret != null) {
            body.put("appSecuret", appSecuret);
        } else {
            body.put("appSecuret", Encrypters.decode(System.getProperty("kd.bos.lymx.service.metadata.appSecuret")));
        }
        if (tenantId != null) {
            body.put("tenantid", tenantId);
        }
        if (accountId != null) {
            body.put("accountId", accountId);
        }
        if (appLang != null) {
            body.put("language", appLang);
        } else {
            body.put("language", "zh_CN");
        }
        String loginBody = SerializationUtils.toJsonString(body);
        String response = httpObj.postJson(strApiUrl, null, loginBody);
        logger.debug("准备登录服务前获取AppToken.(ApiUrl:" + strApiUrl + ")");
        String app_token = null;
        try {
            Map<String, Object> mapRet = SerializationUtils.fromJsonString(response, Map.class);
            // Only a state of success yields a token. Any other state logs the response and
            // returns null. If the response cannot be parsed, or it lacks state or data, the error
            // is logged with the raw response and rethrown as a RuntimeException.
            if (mapRet.get("state").equals("success")) {
                Map<String, Object> mapRetData = (Map<String, Object>) mapRet.get("data");
                app_token = (String) mapRetData.get("app_token");
            } else {
                logger.error("获取AppToken失败，返回值：" + response);
            }
            return app_token;
        } catch (Exception e) {
            logger.error("getAppToken.do调用失败，返回值：" + response);
            throw new RuntimeException(e);
        }
    }
}
