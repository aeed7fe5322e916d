/*
 * Checks a deployment's DM URL and uid against the MC service before deployment goes ahead.
 * checkDmParam first reads enableCheckDm, which the static block takes from the "validate" key of
 * the JSON in the system property mc.system.profile and reloads whenever that property changes.
 * When the flag is off, every request passes. When it is on, getAccessToken supplies a token,
 * either from a distributed cache keyed per account or by calling the upgrade-login API and
 * caching the result. checkDmParam then posts dmurl and uid to the checkUid API and maps the reply
 * to a boolean. removeTokenCache drops the cached token so that the next check logs in again.
 */
package kd.bos.service.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

class DmCheckUtils {
    private static Log log = LogFactory.getLog(DmCheckUtils.class);
    private static String UPGRADE_LOGIN_API = "/api/upgradeLogin.do";
    private static String CHECK_UID_API = "/kapi/v2/mc/upgrade/checkUid";
    private static final String DEPLOY_CHECK_UID_MC_TOKEN = "DEPLOY_CHECK_UID_MC_TOKEN";
    private static final String CONTENT_TYPE = "Content-type";
    private static final String APPLICATION_JSONANDCHARSET = "application/json;charset=UTF-8";
    private static final String BOS_MSERVICE_FORM="bos-mservice-form";
    private static final String MC_SERVER_URL = "mc.server.url";
    private static final String MC_SYSTEM_PROFILE = "mc.system.profile";
    private static final String SUCCESS = "success";
    /**
     * Passed as the timeout to cache.put when a freshly obtained token is stored.
     */
    private static final int TOKEN_CACHE_TIMEOUT = 3600;
    /**
     * CONNECTION_TIMEOUT is used for the checkUid calls and READ_TIMEOUT for the login call. Both
     * are passed to MCApiUtil.callMcApiService.
     */
    private static int CONNECTION_TIMEOUT = 1000;
    private static int READ_TIMEOUT = 1000;
    /**
     * The flag stays false when the profile is absent, cannot be parsed, or has no "validate" key.
     */
    private static boolean enableCheckDm = false;
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(DEPLOY_CHECK_UID_MC_TOKEN, new DistributeCacheHAPolicy());

    static {
        Map<String, Object> configMap = loadMCProfile();
        // "validate" must be a JSON boolean because of the cast. For example, {"validate":true}
        // turns checking on.
        enableCheckDm = configMap.get("validate") == null ? false : (boolean) configMap.get("validate");
        // The listener reloads the whole profile on each change, so the flag follows the
        // configuration without a restart.
        ConfigurationUtil.observeChange(MC_SYSTEM_PROFILE, new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                Map<String, Object> configMap = loadMCProfile();
                enableCheckDm = configMap.get("validate") == null ? false : (boolean) configMap.get("validate");
            }
        });
    }

    /**
     * Returns an empty map both for a blank property and for a parse error, so either case leaves
     * checking disabled.
     */
    private static Map<String, Object> loadMCProfile() {
        try {
	        String config = System.getProperty(MC_SYSTEM_PROFILE);
	        if(StringUtils.isBlank(config)){
	            return new HashMap<>(0);
	        }
	        return SerializationUtils.fromJsonString(config, Map.class);
        }catch (Exception e){
            log.error(String.format("loadMCProfile fail msg:%s" , e.getMessage(),e));
            return new HashMap<>(0);
        }
    }

    protected static boolean checkDmParam(DeployParam deployParam, String uid) {
        // Each check logs the current flag value under the task before deciding anything.
        DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, String.format("beigin - check DM param %s." , enableCheckDm));
        if (!enableCheckDm) {
            return true;
        }
        // A blank uid is only logged. The check still continues and sends the blank uid to MC.
        if (StringUtils.isBlank(uid)) {
            log.info(String.format(ResManager.loadKDString("taskid %s uid 为空，请检查mc的版本","DmCheckUtils_0",BOS_MSERVICE_FORM),deployParam.getTaskId()));
        }
        String dmUrl = deployParam.getDmUrl();
        String accessToken = getAccessToken(deployParam);
        // one retry when the first login attempt returns no token
        if (StringUtils.isBlank(accessToken)) {
            accessToken = getAccessToken(deployParam);
        }
        // After two attempts without a token, the check fails instead of calling checkUid without
        // a token.
        if (StringUtils.isBlank(accessToken)) {
            DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, ResManager.loadKDString("登录mc失败，请从monitor查看详细错误。","DmCheckUtils_1",BOS_MSERVICE_FORM));
            return false;
        }
        Map<String, String> header = new HashMap<>();
        // The checkUid request carries the api flag, the cached or new token, and a JSON content
        // type.
        header.put("api", "true");
        header.put("accessToken", accessToken);
        header.put(CONTENT_TYPE, APPLICATION_JSONANDCHARSET);
        Map<String, Object> postData = new HashMap<>(1);
        postData.put("dmurl", dmUrl);
        postData.put("uid", uid);
        try {
            String resultStr = MCApiUtil.callMcApiService(CHECK_UID_API, "text/json", header, postData, CONNECTION_TIMEOUT);
            // A blank reply is retried once with the same headers and body.
            if (StringUtils.isBlank(resultStr)) {
                resultStr = MCApiUtil.callMcApiService(CHECK_UID_API, "text/json", header, postData, CONNECTION_TIMEOUT);
            }
            if (StringUtils.isNotBlank(resultStr)) {
                JSONObject resp = JSONObject.parseObject(resultStr);
                String errorCode = resp.getString("errorCode");
                // errorCode is compared as a string. For example, a reply {"errorCode":"404"} is
                // logged at info level and the check passes.
                if ("404".equalsIgnoreCase(errorCode)) {
                    log.info(String.format("taskid： %s checkUid 404 msg:%s",deployParam.getTaskId(),resp.getString("message")));
                    return true;
                } else if ("0".equalsIgnoreCase(errorCode)) {
                    // With errorCode "0", the "status" field decides the result, and a missing
                    // status counts as false.
                    boolean status = resp.get("status") == null ? false : (boolean) resp.get("status");
                    if (!status) {
                        DeployLog.error(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, String.format(ResManager.loadKDString("check DM param 失败，请检查接口参数，MC响应: %s ","DmCheckUtils_2",BOS_MSERVICE_FORM),resp.getString("message")), new KDException("check DM param fail."));
                    }
                    return status;
                }else{
                    DeployLog.error(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, String.format(ResManager.loadKDString("check DM param 失败，请检查接口参数，MC响应: %s ","DmCheckUtils_3",BOS_MSERVICE_FORM),resp.getString("message")), new KDException("check DM param faile."));
                    return false;
                }
            }else{
                DeployLog.error(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, String.format(ResManager.loadKDString("check DM param MC响应: %s ","DmCheckUtils_4",BOS_MSERVICE_FORM),resultStr), new KDException("check DM param fail MC response is null."));
                return false;
            }
        } catch (Exception e) {
            DeployLog.error(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, String.format(ResManager.loadKDString("check DM param fail， msg: %s ","DmCheckUtils_5",BOS_MSERVICE_FORM),e.getMessage()), e);
            return false;
        }
    }

    private static String getAccessToken(DeployParam deployParam) {
        // A non-blank cached token is returned without a network call, and a blank value is
        // treated as a miss.
        String cacheToken = (String) cache.get(getTokenCacheKey());
        if (StringUtils.isNotBlank(cacheToken)) {
            return cacheToken;
        } else {
            Map<String, Object> postData = new HashMap<>(2);
            // The login request body carries an empty accountId and tenantid and no headers.
            postData.put("accountId", "");
            postData.put("tenantid", "");
            Map<String, String> headers = new HashMap<>();
            try {
                String resultStr = MCApiUtil.callMcApiService(UPGRADE_LOGIN_API, "text/json", headers, postData, READ_TIMEOUT);
                if (StringUtils.isBlank(resultStr)) {
                    log.info(String.format(ResManager.loadKDString("taskid:%s 获取MC token 响应为空","DmCheckUtils_6",BOS_MSERVICE_FORM), deployParam.getTaskId()));
                    return "";
                }
                Map<String, Object> result = SerializationUtils.fromJsonString(resultStr, Map.class);
                // The reply counts only when "state" equals "success" exactly. Otherwise an empty
                // token is returned and the caller may retry.
                String state = result.get("state") == null ? "" : (String) result.get("state");
                if (!SUCCESS.equals(state)) {
                    log.info(String.format(ResManager.loadKDString("taskid：%1$s 获取MC token失败，res:%2$s","DmCheckUtils_7",BOS_MSERVICE_FORM),deployParam.getTaskId(),resultStr));
                    return "";
                }
                Map<String, Object> data = result.get("data") == null ? null : (Map<String, Object>) result.get("data");
                if (data == null) {
                    return "";
                }
                String accessToken = data.get("access_token") == null ? "" : (String) data.get("access_token");
                cache.put(getTokenCacheKey(), accessToken, TOKEN_CACHE_TIMEOUT);
                return accessToken;
            } catch (Exception e) {
                DeployLog.error(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, String.format(ResManager.loadKDString("获取MC token失败,err:%s","DmCheckUtils_8",BOS_MSERVICE_FORM),e.getMessage()), e);
                return "";
            }
        }
    }

    /**
     * Removes only the current account's entry, so tokens cached for other accounts stay in place.
     */
    protected static void removeTokenCache() {
        cache.remove(getTokenCacheKey());
    }

    /**
     * The key joins the account id and the constant, for example
     * "<acct>_DEPLOY_CHECK_UID_MC_TOKEN", so each account caches its own token.
     */
    private static String getTokenCacheKey() {
        return String.format("%s_%s", CacheKeyUtil.getAcctId(), DEPLOY_CHECK_UID_MC_TOKEN);
    }

}
