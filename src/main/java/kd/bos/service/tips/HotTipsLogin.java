/*
 * Obtains an access token from a remote service in two HTTP posts. First, getAppToken sends the
 * account, app id and app secret and reads app_token. Then getAccessToken sends those values plus
 * the user and the app token to the login path and reads access_token. Settings come either from a
 * JSON system property or from the constructor and setters. A missing app id or secret, or a blank
 * app token, yields null. A response without a true status or without data throws KDException,
 * IOException is wrapped in RuntimeException, and an empty response body yields an empty string.
 */
package kd.bos.service.tips;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

class HotTipsLogin {
	private static Log log = LogFactory.getLog(HotTipsLogin.class);

	private String domainUrl;
	private String appId;
	/**
	 * May hold the secret in encrypted form; either request replaces it in the field with the
	 * decoded value.
	 */
	private String appSecuret;
	private String accountId;
	private String userPhone;

	/**
	 * Both paths are appended to domainUrl to form the request URL.
	 */
	private static final String URL_GET_APPTOKEN = "/api/getAppToken.do";
	private static final String URL_LOGIN = "/api/login.do";
	/**
	 * Name of the system property read by the no-arg constructor. Its value is a JSON object with
	 * the keys domainUrl, appId, appSecuret, accountId and user.
	 */
	private static final String BOS_HOTTIPS_INFO = "bos.hottips.logininfo";

	public HotTipsLogin() {
		String loginInfo = System.getProperty(BOS_HOTTIPS_INFO);
		// When the property is absent or blank, every field stays null, and getAccessToken then
		// returns null after logging a warning.
		if (StringUtils.isNotBlank(loginInfo)) {
			Map<String, String> properties = (Map<String, String>) SerializationUtils.fromJsonString(loginInfo, Map.class);
			domainUrl = properties.get("domainUrl");
			appId = properties.get("appId");
			appSecuret = properties.get("appSecuret");
			accountId = properties.get("accountId");
			userPhone = properties.get("user");
		}
	}

	public HotTipsLogin(String domainUrl, String accountId, String appId, String appSecuret, String userPhone) {
		this.domainUrl = domainUrl;
		this.accountId = accountId;
		this.appId = appId;
		this.appSecuret = appSecuret;
		this.userPhone = userPhone;
	}

	protected String getAccessToken() {
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(appSecuret)) {
			log.warn("未配置运营平台相关登录参数，获取accesstoken失败。");
			return null;
		}
		String accessToken = "";
		Map<String, String> headerParam = new HashMap<>(8);
		Map<String, Object> body = new HashMap<>(8);
		// The app token must be obtained before the login request, because it is sent in that
		// request's body.
		String appToken = getAppToken();
		if (StringUtils.isBlank(appToken)) {
			log.warn("appToken 为空。");
			return null;
		}
		body.put("accountId", accountId);
		body.put("tenantid", "");
		body.put("appId", appId);
		// Decodes the secret if it is still encrypted, so the service always receives it in plain
		// form.
		if (Encrypters.isEncrypted(appSecuret)) {
			appSecuret = Encrypters.decode(appSecuret);
		}
		body.put("appSecuret", appSecuret);
		body.put("user", userPhone);
		body.put("apptoken", appToken);
		try {
			String resp = HttpClientUtils.postAppJson(domainUrl + URL_LOGIN, headerParam, body, 5000, 6000);
			// 响应中含有令牌，只记录长度
			log.warn(String.format("获取accessToken响应长度：%s", resp == null ? 0 : resp.length()));
			// An empty or null body skips parsing and leaves the result as an empty string rather
			// than null.
			if (StringUtils.isNotEmpty(resp)) {
				Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class, true);
				// A missing "status" key counts as a failed login.
				boolean status = (result == null) ? false : Boolean.TRUE.equals(result.get("status"));
				// Fails when the body does not parse to a map, the status is not Boolean true, or
				// data is missing; for example, {"status":"true"} fails because the status is a
				// string.
				if (result == null || !status || result.get("data") == null) {
					log.warn(String.format("url:%s 获取accessToken异常，响应：%s", domainUrl + URL_LOGIN, resp));
					throw new KDException(LoginErrorCode.loginBizException, resp);
				}
				Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
				// The token is read from the nested data map of the response.
				accessToken = tokenData.get("access_token").toString();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return accessToken;
	}

	private String getAppToken() {
		String appToken = "";
		Map<String, String> headerParam = new HashMap<>(8);
		Map<String, Object> body = new HashMap<>(8);
		// Sends the same account, app id and secret fields as the login request, but not the user.
		body.put("accountId", accountId);
		body.put("tenantid", "");
		body.put("appId", appId);
		if (Encrypters.isEncrypted(appSecuret)) {
			appSecuret = Encrypters.decode(appSecuret);
		}
		body.put("appSecuret", appSecuret);
		try {
			String resp = HttpClientUtils.postAppJson(domainUrl + URL_GET_APPTOKEN, headerParam, body, 5000, 6000);
			// 响应中含有令牌，只记录长度
			log.warn(String.format("获取appToken响应长度：%s", resp == null ? 0 : resp.length()));
			if (StringUtils.isNotEmpty(resp)) {
				Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class, true);
				// Applies the same success test as the login response: the status must be Boolean
				// true and data must be present.
				boolean status = (result == null) ? false : Boolean.TRUE.equals(result.get("status"));
				if (result == null || !status || result.get("data") == null) {
					log.warn(String.format("url:%s 获取appToken异常，响应：%s", domainUrl + URL_GET_APPTOKEN, resp));
					throw new KDException(LoginErrorCode.loginBizException, resp);
				}
				Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
				// The app token is read from the data map under app_token.
				appToken = tokenData.get("app_token").toString();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return appToken;
	}

	public String getDomainUrl() {
		return domainUrl;
	}

	public void setDomainUrl(String domainUrl) {
		this.domainUrl = domainUrl;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppSecuret() {
		return appSecuret;
	}

	public void setAppSecuret(String appSecuret) {
		this.appSecuret = appSecuret;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}
}
