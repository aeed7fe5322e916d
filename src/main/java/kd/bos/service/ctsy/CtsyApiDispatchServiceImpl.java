/*
 * Sends calls from this system to a tenant's remote open API and to the integration service's web
 * API, and keeps the per-user access token those calls need. Entry points that take an org id
 * resolve a CtsyTenant and delegate to the tenant-code and account-id variants. Those load the
 * ctsy_tenant record, build the base URL with getPreUrl and get a token from getAccessToken.
 * getAccessToken reuses a token from the distributed cache while its expire_time is ahead, and
 * otherwise logs in again and stores the new one. get and post check replies in
 * processErrorMessage, while invokeWebApi dispatches to the integration service in a new
 * transaction; both paths drop the cached token when the reply's errorCode is "401".
 */
package kd.bos.service.ctsy;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ICtsyApiDispatchService;
import kd.bos.ctsy.api.ISCDataBaseLink;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.CtsyBaseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.HttpClientUtils;

public class CtsyApiDispatchServiceImpl implements ICtsyApiDispatchService {
    private static Log log = LogFactory.getLog(CtsyApiDispatchServiceImpl.class);
    /**
     * Custom parameter read by getUserByRequestContext; its value goes through
     * Boolean.parseBoolean, so a missing entry or any text other than "true" (in any letter case)
     * counts as false.
     */
    private static final String CTBOTP_API_USER_PARAM_KEY = "ctbotpGetUserByRequestContext";
    /**
     * Custom parameter that, when present, replaces the default timeout; the shorter get and post
     * overloads use that one value as both the connection timeout and the read timeout.
     */
    private static final String CONNECTION_TIMEOUT = "CTBOTP_OPENAPI_CONNECTION_TIMEOUT";

    public static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    /**
     * Integer.getInteger falls back to 60000 when the system property is unset or does not parse
     * as an integer.
     */
    private static final int CTBOTP_CONNECTION_TIMEOUT = Integer.getInteger("httpclient.connectionTimeout",60000);

    /**
     * Appended to getPreUrl's result to fetch the app token, which is the first step of a fresh
     * login.
     */
    private static final String TOKEN_URL = "/api/getAppToken.do";
    /**
     * Ends in "language=" so that getAccessTokenByRequsetLogin can append the request language
     * directly, e.g. ".../api/login.do?language=xx".
     */
    private static final String LOGIN_URL = "/api/login.do?language=";

    /**
     * Span type used for every trace in this class; the constants that follow are tag names reused
     * by both loadSingle methods.
     */
    private static final String TYPE_NAME="CtsyApiDispatchService";
    private static final String METHOD_LOAD_SINGLE="loadSingle";
    private static final String PARAM_ENTITYNAME="entityname";
    private static final String PARAM_PKID="pkid";
    private static final String PARAM_FILTERS="filters";
    private static final String PARAM_IDS="ids";
    private static final String PARAM_IDS_SIZE="ids.size";

    /**
     * Query name passed to ORM.queryDataSet when loadSingle looks up the id of a tenant record.
     */
    private static final String BUSINESS_DATA_SERVICE_HELPER_LOAD = "BusinessDataServiceHelper.load";
    /**
     * Entity that holds each tenant's server address, app id, encrypted secret and fallback login
     * user.
     */
    private static final String CTSY_TENANT = "ctsy_tenant";

    /**
     * 集成云管理缓存类型标识
     */
    private static final String CT_ACCESSTOKEN = "CtApiAccessToken";

    /**
     * Resolves the org id to a tenant and delegates; an org with no tenant configuration fails
     * with a business error before any request is sent. getConnectionTimeout runs twice here, so
     * the custom parameter is read once for each timeout.
     */
    @Deprecated
    @Override
    public String get(Long orgId, String apiUrl, Map<String, Object> body) {
        CtsyTenant ctsyTenant = CtsyBaseServiceHelper.getCtsyTenant(orgId);
        if(ctsyTenant != null){
            return get(ctsyTenant.getTenantId(), ctsyTenant.getAccountId(), apiUrl, body, getConnectionTimeout(), getConnectionTimeout());
        }else{
            throw new KDBizException(ResManager.loadKDString("根据组织ID未获取到租户配置信息。","CtsyApiDispatchServiceImpl_4",BOS_MSERVICE_FORM));
        }
    }

    @Deprecated
    @Override
    public String get(String tenantCode, String accountId, String apiUrl, Map<String, Object> body) {
        return get(tenantCode, accountId, apiUrl, body, getConnectionTimeout(), getConnectionTimeout());
    }

    /**
     * Sends a GET to the tenant's "kapi/" path with the access token in the header, then checks
     * the reply. The tenant is loaded first, so an unknown tenant fails before any login traffic.
     * The token comes next and may need two HTTP calls of its own.
     */
    @Deprecated
    @Override
    public String get(String tenantCode, String accountId, String apiUrl, Map<String,Object> body, int connectionTimeout, int readTimeout){
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "get")) {
            span.addTag("tenantCode", tenantCode);
            span.addTag("accountId", accountId);
            span.addLocaleTag("connectionTimeout", connectionTimeout);
            span.addLocaleTag("readTimeout", readTimeout);
            String result = null;
            DynamicObject tenant = getTenantInfoById(tenantCode, accountId);
            String preUrl = getPreUrl(tenant);
            String accessToken = getAccessToken(tenant);
            Map<String, String> header = new HashMap<>();
            header.put("accessToken", accessToken);
            if (!preUrl.endsWith("/")) {
                preUrl += "/";
            }
            preUrl += "kapi/";
            try{
                span.addTag("preUrl", preUrl);
                span.addTag("apiUrl", apiUrl);
                // The header holds the access token: only its names are traced.
                span.addLocaleTag("header", header.keySet());
                span.addLocaleTag("param", body);
                result = HttpClientUtils.get(preUrl + apiUrl ,header,body,connectionTimeout,readTimeout);
                span.addTag("getResult", result);
            }catch (Exception e){
                if (span != null) {
                    span.throwException(e);
                }
                log.error("调用GET方法异常： {}", e.getMessage());
                throw new KDBizException(ResManager.loadKDString("连接API异常，请联系系统管理员或查询日志。","CtsyApiDispatchServiceImpl_2",BOS_MSERVICE_FORM));
            }
            // Runs outside the catch above, so the business messages that processErrorMessage
            // throws reach the caller as they are instead of being replaced by the generic
            // connection error.
            processErrorMessage(result, tenant);
            return result;
        }
    }

    /**
     * @param body json字符串
     */
    @Deprecated
    @Override
    public String post(Long orgId, String apiUrl, String body) {
        CtsyTenant ctsyTenant = CtsyBaseServiceHelper.getCtsyTenant(orgId);
        if(ctsyTenant != null){
            return post(ctsyTenant.getTenantId(), ctsyTenant.getAccountId(), apiUrl, body, getConnectionTimeout(), getConnectionTimeout());
        }else{
            throw new KDBizException(ResManager.loadKDString("根据组织ID未获取到租户配置信息。","CtsyApiDispatchServiceImpl_4",BOS_MSERVICE_FORM));
        }
    }

    @Deprecated
    @Override
    public String post(String tenantCode, String accountId, String apiUrl, String body) {
        return post(tenantCode, accountId, apiUrl, body, getConnectionTimeout(), getConnectionTimeout());
    }

    /**
     * @param body json字符串
     */
    @Deprecated
    @Override
    public String post(String tenantCode, String accountId, String apiUrl, String body, int connectionTimeout, int readTimeout) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "post")) {
            span.addTag("tenantCode", tenantCode);
            span.addTag("accountId", accountId);
            span.addLocaleTag("connectionTimeout", connectionTimeout);
            span.addLocaleTag("readTimeout", readTimeout);
            DynamicObject tenant = getTenantInfoById(tenantCode, accountId);
            String preUrl = getPreUrl(tenant);
            String accessToken = getAccessToken(tenant);
            Map<String, String> header = new HashMap<>();
            header.put("accessToken", accessToken);
            header.put("Content-Type", "application/json");
            if (!preUrl.endsWith("/")) {
                preUrl += "/";
            }
            preUrl += "kapi/";
            String result = null;
            try{
                span.addTag("preUrl", preUrl);
                span.addTag("apiUrl", apiUrl);
                // The header holds the access token: only its names are traced.
                span.addLocaleTag("header", header.keySet());
                span.addTag("param", body);
                result = HttpClientUtils.postjson(preUrl + apiUrl ,header,body,connectionTimeout,readTimeout);
                span.addTag("postResult", result);
            }catch(Exception e){
                if (span != null) {
                    span.throwException(e);
                }
                log.error("调用POST方法异常： {}",e.getMessage());
                throw new KDBizException(ResManager.loadKDString("连接API异常，请联系系统管理员或查询日志。","CtsyApiDispatchServiceImpl_2",BOS_MSERVICE_FORM));
            }
            processErrorMessage(result, tenant);
            return result;
        }
    }

    /**
     * Fails with the same business error as the other org-id entry points when the org has no
     * tenant configuration.
     */
    @Override
    public String getUrl(Long orgId){
        CtsyTenant ctsyTenant = CtsyBaseServiceHelper.getCtsyTenant(orgId);
        if(ctsyTenant != null){
            return getUrl(ctsyTenant.getTenantId(), ctsyTenant.getAccountId());
        }else{
            throw new KDBizException(ResManager.loadKDString("根据组织ID未获取到租户配置信息。","CtsyApiDispatchServiceImpl_4",BOS_MSERVICE_FORM));
        }
    }

    /**
     * Unlike get and post, this path needs no token: it only loads the tenant record, which must
     * exist, and returns its base URL.
     */
    @Override
    public String getUrl(String tenantCode, String accountId){
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getUrl")) {
            span.addTag("tenantCode", tenantCode);
            span.addTag("accountId", accountId);
            DynamicObject tenant = getTenantInfoById(tenantCode, accountId);
            return getUrl(tenant);
        }
    }

    private String getUrl(DynamicObject tenant) {
        String url = getPreUrl(tenant);
        if(StringUtils.isEmpty(url)) {
            return null;
        }
        if (!url.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    /**
     * Public entry that loads the tenant by code and account and then runs the same cached-token
     * logic as the private overload.
     */
    public String getAccessToken(String tenantCode, String accountId) {
        DynamicObject tenant = getTenantInfoById(tenantCode, accountId);
        return getAccessToken(tenant);
    }

    /**
     * Returns a cached token while it is still valid; otherwise it fetches an app token, works out
     * the current user's login name, and logs in through getAccessTokenByRequsetLogin, which
     * caches the new token. Every failure inside the login step comes out as the same
     * authentication error.
     */
    private String getAccessToken(DynamicObject tenant) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getAccessToken")) {
            // The request language is sent in the token request and later appended to the login
            // URL.
            String localeId = RequestContext.get().getLang().toString();
            Map<String, Object> map = new HashMap<>(16);
            map.put("appId", tenant.getString("appid"));
            // The stored secret is decoded before it is sent. The key spelling "appSecuret" must
            // match the key that withoutSecrets removes before tracing.
            map.put("appSecuret", Encrypters.decode(tenant.getString("appsecret")));
            map.put("tenantid", tenant.getString("tenantid"));
            map.put("accountId", tenant.getString("accountid"));
            map.put("language", localeId);

            // 获取缓存
            String key = CtsyApiDispatchServiceImpl.getKey(tenant);
            String accessTokenStr = this.getAccessToken(key);
            Map<String, Object> tokenMap = null;
            // The cached string is the JSON data map saved by getAccessTokenByRequsetLogin.
            // expire_time is compared with System.currentTimeMillis, so it is read as epoch
            // milliseconds. This check runs before the try below, so its failures are not turned
            // into the authentication error.
            if(StringUtils.isNotEmpty(accessTokenStr)){
                tokenMap = SerializationUtils.fromJsonString(accessTokenStr, Map.class);
            }
            if (tokenMap != null) {
                if (Long.parseLong(tokenMap.get("expire_time").toString()) > System.currentTimeMillis()) {
                    return String.valueOf(tokenMap.get("access_token"));
                }
            }
            String result = "";
            String preUrl = "";
            try {
                long currUserId = RequestContext.get().getCurrUserId();
                preUrl = getPreUrl(tenant);
                span.addTag("preUrl", preUrl);
                span.addLocaleTag("param", withoutSecrets(map));
                span.addLocaleTag("currUserId", currUserId);
                String url = preUrl + TOKEN_URL;
                // Posts the parameters as JSON with no extra headers; the reply is expected to
                // carry the app token under data.app_token.
                result = HttpClientUtils.postAppJson(url, null, map);
                // The reply holds the app token: only its length is traced.
                span.addTag("result", result == null ? 0 : result.length());
                // fastjson parses nested objects as JSONObject, which is why data can be cast that
                // way below. A reply that parses to null is an authentication failure.
                HashMap tokenResult = JSONObject.parseObject(result, HashMap.class);
                if ( tokenResult == null ) {
                    throw new KDBizException(ResManager.loadKDString("API认证失败，导致连接租户异常，请重试或联系系统管理员或查询日志。","CtsyApiDispatchServiceImpl_0",BOS_MSERVICE_FORM));
                }
                // A reply without data or app_token is not rejected here: the login is still
                // tried, just without an "apptoken" entry.
                if ( tokenResult.get("data") != null ) {
                    JSONObject data = (JSONObject) tokenResult.get("data");
                    if ( data.get("app_token") != null ) {
                        String appToken = (String) data.get("app_token");
                        map.put("apptoken", appToken);
                    }
                }
                List<Long> list = new ArrayList<>(1);
                list.add(currUserId);
                List<Map<String,Object>> userResult = UserServiceHelper.get(list);
                // A user id with no user record stops the login; that error is caught below and
                // replaced by the generic authentication message.
                if ( userResult == null || userResult.size() <= 0 ) {
                    throw new KDBizException(ResManager.loadKDString("当前登录用户不存在，请联系系统管理员或查询日志。",
                            "CtsyApiDispatchServiceImpl_8",BOS_MSERVICE_FORM));
                }
                // The phone number is preferred as the login name. When it is empty or missing,
                // usertype is set to "UserName" and the username is used instead, with null turned
                // into "".
                String phone = userResult.get(0).get("phone") == null ? "" : String.valueOf(userResult.get(0).get("phone"));
                if ( StringUtils.isNotEmpty(phone) ) {
                    map.put("user", phone);
                } else {
                    map.put("usertype", "UserName");
                    String username = userResult.get(0).get("username") == null ? "" : String.valueOf(userResult.get(0).get("username"));
                    map.put("user", username);
                }
                // Fixed value sent as the login type with every login request.
                map.put("logintype", "2");
                return  getAccessTokenByRequsetLogin(tenant, span, map);
            } catch (Exception e) {
                if (span != null) {
                    span.throwException(e);
                }
                log.error("API认证失败，导致连接租户异常： {}", e.getMessage());
                throw new KDBizException(ResManager.loadKDString("API认证失败，导致连接租户异常，请重试或联系系统管理员或查询日志。","CtsyApiDispatchServiceImpl_0",BOS_MSERVICE_FORM));
            }
        }
    }

    /**
     * 复制参数并去掉密钥类字段，供链路追踪记录使用
     * @param map 原始参数
     * @return 不含密钥的参数副本
     */
    private static Map<String, Object> withoutSecrets(Map<String, Object> map) {
        // Shallow copy, so the caller's map keeps both secret entries, which the token and login
        // requests still need.
        Map<String, Object> copy = new HashMap<>(map);
        copy.remove("appSecuret");
        copy.remove("apptoken");
        return copy;
    }

    /**
     * 获取租户对应的web部署地址
     * @param tenant 租户对象
     */
    private String getPreUrl(DynamicObject tenant){
        if(tenant == null){
            throw new KDBizException(ResManager.loadKDString("找不到租户信息。","CtsyApiDispatchServiceImpl_1",BOS_MSERVICE_FORM));
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(tenant.getString("serverip"));
        urlBuilder.append(":");
        urlBuilder.append(tenant.getString("serverport"));
        if ( !StringUtils.isEmpty(tenant.getString("web_app")) ){
            urlBuilder.append(tenant.getString("web_app"));
        }
        return urlBuilder.toString();
    }

    /**
     * Picks the current user's login name with the same rule as the token path, using the phone
     * when non-empty and otherwise the username, and records the chosen name on a span.
     */
    private String getUser(DynamicObject tenant){
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getUser")) {
            String user = null;
            List<Long> list = new ArrayList<>(1);
            list.add(RequestContext.get().getCurrUserId());
            span.addLocaleTag("currUserId", RequestContext.get().getCurrUserId());
            List<Map<String,Object>> result = UserServiceHelper.get(list);
            String phone = String.valueOf(result.get(0).get("phone"));
            //为空就使用用户名
            if ( StringUtils.isNotEmpty(phone) ) {
                user = phone;
            } else {
                user = String.valueOf(result.get(0).get("username"));
            }
            span.addTag("user", user);
            return user;
        }
    }

    /**
     * Reads one custom parameter from the parameter cache; a null map or a missing entry leaves
     * the result false.
     */
    private boolean getUserByRequestContext() {
        boolean checkParamFlag = false;
        Set<String> set = new HashSet<>(1);
        set.add(CTBOTP_API_USER_PARAM_KEY);
        CustomParam customParam = new CustomParam(set);
        Map<String, String> map = getParameterReaderService().loadCustomParameterFromCache(customParam);
        if(map != null && map.get(CTBOTP_API_USER_PARAM_KEY) != null){
            checkParamFlag = Boolean.parseBoolean(map.get(CTBOTP_API_USER_PARAM_KEY));
        }
        return checkParamFlag;
    }

    /**
     * The service is looked up on every call rather than held in a field.
     */
    private IParameterReaderService getParameterReaderService(){
        return ServiceSvcFactory.getService(IParameterReaderService.class);
    }

    /**
     * Starts from the system-property default and replaces it with the custom parameter when one
     * is set. A non-numeric parameter value makes Integer.parseInt throw NumberFormatException.
     */
    private Integer getConnectionTimeout(){
        Integer connectionTimeout = CTBOTP_CONNECTION_TIMEOUT;
        Set<String> set = new HashSet<>(1);
        set.add(CONNECTION_TIMEOUT);
        CustomParam customParam = new CustomParam(set);
        Map<String, String> map = getParameterReaderService().loadCustomParameterFromCache(customParam);
        if(map != null && map.get(CONNECTION_TIMEOUT) != null){
            connectionTimeout = Integer.parseInt(map.get(CONNECTION_TIMEOUT));
        }
        return connectionTimeout;
    }

    /**
     * 验证openApi返回结果
     */
    private void processErrorMessage(String result, DynamicObject tenant){
        if(StringUtils.isEmpty(result)){
            String msg = String.format(ResManager.loadKDString("网络异常，请求租户：%s相关接口返回为空，请重试或者联系管理员。", "CtsyApiDispatchServiceImpl_7", BOS_MSERVICE_FORM),
                    tenant.getString("tenantid"));
            throw new KDBizException(msg);
        }else if(result.contains("errorCode")
            && result.contains("status")){
            Map<String,Object> openApiResult = SerializationUtils.fromJsonString(result, Map.class);
            if(Boolean.parseBoolean(openApiResult.get("status").toString())
                && openApiResult.get("errorCode").equals("0")){
                return;
            }else{
                // A "401" means the cached token was rejected, so it is dropped and the next call
                // logs in again.
                if(openApiResult.get("errorCode").equals("401")){
                    this.removeAccessToken(CtsyApiDispatchServiceImpl.getKey(tenant));
                }
                // Only the first line of the message is thrown, e.g. "Bad id\nat step 2" gives
                // "Bad id".
                String[] lines = openApiResult.get("message").toString().split("\n");
                String message = "null";
                if(lines.length>0){
                    message = lines[0];
                }
                throw new KDBizException(message);
            }
        }else{
            throw new KDBizException(result);
        }
    }

    /**
     * 清除集成云accessToken
     */
    private void removeAccessToken(Map<String,Object> openApiResult, DynamicObject tenant){
        if(openApiResult != null
                && openApiResult.get("errorCode") != null
                && "401".equals(openApiResult.get("errorCode"))){
            String key = CtsyApiDispatchServiceImpl.getKey(tenant);
            this.removeAccessToken(key);
        }
    }

    /**
     * 获取token的缓存key，跟租户、账套、当前用户绑定
     */
    private static String getKey(DynamicObject tenant) {
        return tenant.getString("tenantid") + "_" + tenant.getString("accountid") + "_" + RequestContext.get().getCurrUserId();
    }

    /**
     * All token reads, writes and removals go through this one named distributed cache.
     */
    private static DistributeSessionlessCache getDistributeCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CT_ACCESSTOKEN, new DistributeCacheHAPolicy(true, true));
    }

    /**
     * 构造缓存类型
     */
    private static String buildCacheType(String type){
        String accountId = CacheKeyUtil.getAcctId();
        String appGroup = AppGroupUtils.getCurrentAppGroup();
        if (StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup)) {
            return String.format("%s_%s_%s", accountId, appGroup, type);
        }
        return String.format("%s_%s", accountId, type);
    }

    /**
     * 获取集成云accessToken
     */
    private String getAccessToken(String key) {
        String type = CtsyApiDispatchServiceImpl.buildCacheType(CT_ACCESSTOKEN);
        return (String)CtsyApiDispatchServiceImpl.getDistributeCache().get(type, key);
    }

    /**
     * 放入集成云accessToken缓存
     */
    private void putAccessToken(String key, String accessTokenStr){
        String type = CtsyApiDispatchServiceImpl.buildCacheType(CT_ACCESSTOKEN);
        CtsyApiDispatchServiceImpl.getDistributeCache().put(type, key, accessTokenStr);
    }

    /**
     * 清除集成云accessToken缓存
     */
    public static void removeAccessToken(String key) {
        String type = CtsyApiDispatchServiceImpl.buildCacheType(CT_ACCESSTOKEN);
        CtsyApiDispatchServiceImpl.getDistributeCache().remove(type, key);
    }

    /**
     * Both filters must match. No match fails here, so later code can rely on a non-null tenant.
     */
    private DynamicObject getTenantInfoById(String tenantId, String accountId){
        DynamicObject tenant = this.loadSingle(CTSY_TENANT, new QFilter[]{new QFilter("tenantid","=",tenantId),new QFilter("accountid","=",accountId)});
        if(tenant == null ){
            throw new KDBizException(ResManager.loadKDString("找不到租户信息。","CtsyApiDispatchServiceImpl_1",BOS_MSERVICE_FORM));
        }
        return tenant;
    }

    /**
     * Loads in two steps: a query for just the id with a limit of one, then a full load by that
     * primary key. It returns null when no row matches. The try/finally blocks close the data set
     * and span the way try-with-resources would, adding close failures as suppressed exceptions.
     */
    private DynamicObject loadSingle(String entityName, QFilter[] filters) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, METHOD_LOAD_SINGLE);
        Throwable spanError = null;

        DynamicObject loaded;
        try {
            if (span.isRealtime()) {
                span.addTag(PARAM_ENTITYNAME, entityName);
                span.addLocaleTag(PARAM_FILTERS, filters);
            }

            List<Object> idList = new ArrayList<>(1);
            // No order is given, so when several records match, the row that comes back depends on
            // the query.
            DataSet ds = ORM.create().queryDataSet(BUSINESS_DATA_SERVICE_HELPER_LOAD, entityName, "id", filters, (String)null, 1, WithEntityEntryDistinctable.get());
            Throwable dsError = null;

            try {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    idList.add(row.get(0));
                }
            } catch (Throwable t) {
                dsError = t;
                throw t;
            } finally {
                if (ds != null) {
                    if (dsError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            dsError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            if (span.isRealtime()) {
                span.addLocaleTag(PARAM_IDS_SIZE, idList.size());
                span.addLocaleTag(PARAM_IDS, idList);
            }

            if (idList.isEmpty()) {
                return null;
            }

            loaded = this.loadSingle(idList.get(0), entityName);
        } catch (Throwable t) {
            spanError = t;
            throw t;
        } finally {
            if (span != null) {
                if (spanError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        spanError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return loaded;
    }

    /**
     * Reads the entity's metadata from the cache and loads the full object by primary key, inside
     * its own span.
     */
    private DynamicObject loadSingle(Object pk, String entityName) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, METHOD_LOAD_SINGLE);
        Throwable spanError = null;

        DynamicObject loaded;
        try {
            if (span.isRealtime()) {
                span.addTag(PARAM_ENTITYNAME, entityName);
                span.addTag(PARAM_PKID, String.valueOf(pk));
            }

            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
            loaded = BusinessDataReader.loadSingle(pk, type);
        } catch (Throwable t) {
            spanError = t;
            throw t;
        } finally {
            if (span != null) {
                if (spanError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        spanError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return loaded;
    }

    /**
     * Passes null for both header and queryParam, which sends invokeWebApi down the branch that
     * builds its own header.
     */
    public Object invokeWebApiByOrgId(Long orgId, String number, Map<String, Object> body){
        return invokeWebApiByOrgId(orgId, number, body, null, null);
    }
    /**
     * invokeWithRealDataSource接口包装
     */
    @Override
    public Object invokeWebApiByOrgId(Long orgId, String number, Map<String, Object> body, Map<String, Object> header, Map<String, Object> queryParam) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "invokeWebApiByOrgId");
        Throwable spanError = null;

        Object invokeResult;
        try {
            span.addLocaleTag("orgId", orgId);
            CtsyTenant ctsyTenant = CtsyBaseServiceHelper.getCtsyTenant(orgId);
            if (ctsyTenant == null) {
                throw new KDBizException(ResManager.loadKDString("根据组织ID未获取到租户配置信息。", "CtsyApiDispatchServiceImpl_4", BOS_MSERVICE_FORM, new Object[0]));
            }

            invokeResult = this.invokeWebApi(ctsyTenant.getTenantId(), ctsyTenant.getAccountId(), number, body, header, queryParam);
        } catch (Throwable t) {
            spanError = t;
            throw t;
        } finally {
            if (span != null) {
                if (spanError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        spanError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return invokeResult;
    }

    /**
     * invokeWithRealDataSource接口包装
     * 调用时需要指定tentant与account
     */
    @Override
    public Object invokeWebApi(String tenantCode, String accountId, String number, Map<String, Object> body){
        return invokeWebApi(tenantCode, accountId, number, body, new HashMap<>(1), new HashMap<>(1));
    }

    /**
     * invokeWithRealDataSource接口包装
     * 调用时需要指定tentant与account
     */
    @Override
    public Object invokeWebApi(String tenantCode, String accountId, String number, Map<String, Object> body, Map<String, Object> header, Map<String, Object> queryParam) {
        EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "invokeWebApi");
        Throwable spanError = null;

        Object invokeResult;
        try {
            if (span.isRealtime()) {
                span.addTag("tenantCode", tenantCode);
                span.addTag("accountId", accountId);
                span.addTag("number", number);
                span.addLocaleTag("body", body);
                span.addLocaleTag("header", header);
                span.addLocaleTag("queryParam", queryParam);
            }

            String realDataSourceNumber = "";
            // The first link whose database type is "IERP-API2.0(AccessToken)" wins, following the
            // list's order. No such link means no data source, which fails below before any token
            // or transaction work.
            List<ISCDataBaseLink> iscDataBaseLink = CtsyBaseServiceHelper.getISCDataBaseLink(tenantCode, accountId);
            if (CollectionUtils.isNotEmpty(iscDataBaseLink)) {
                if (span.isRealtime()) {
                    span.addLocaleTag("dataBaseLink", SerializationUtils.toJsonString(iscDataBaseLink));
                }

                Iterator iterator = iscDataBaseLink.iterator();

                while(iterator.hasNext()) {
                    ISCDataBaseLink dataBaseLink = (ISCDataBaseLink)iterator.next();
                    if ("IERP-API2.0(AccessToken)".equals(dataBaseLink.getDatabaseType())) {
                        realDataSourceNumber = dataBaseLink.getNumber();
                        break;
                    }
                }
            }

            span.addTag("realDataSourceNumber", realDataSourceNumber);
            if (StringUtils.isEmpty(realDataSourceNumber)) {
                KDBizException e = new KDBizException(ResManager.loadKDString("未找到租户对应的数据源，请联系管理员！", "CtsyApiDispatchServiceImpl_5", BOS_MSERVICE_FORM, new Object[0]));
                if (span != null) {
                    span.throwException(e);
                }

                throw e;
            }

            // requiresNew runs the token lookup and dispatch apart from any transaction the caller
            // holds. The handle is closed in the finally block below even when the call fails.
            TXHandle tx = TX.requiresNew();
            Throwable txError = null;

            Object txResult;
            try {
                Object result = null;
                DynamicObject tenant = this.getTenantInfoById(tenantCode, accountId);
                String accessToken = this.getAccessToken(tenant);
                Map heaers;
                // Only when both are null is a fresh header built; queryParam then goes to the
                // service as null.
                if (header == null && queryParam == null) {
                    heaers = new HashMap(1);
                    heaers.put("accesstoken", accessToken);

                    try {
                        result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscWebApiService", "invokeWithRealDataSource", new Object[]{number, body, heaers, null, realDataSourceNumber});
                    } catch (Exception ex) {
                        if (span != null) {
                            span.addLocaleTag("result", result);
                            span.throwException(ex);
                        }

                        log.error("调用tenantCode：{}，accountId：{}的集成云【{}】接口失败: {}", new Object[]{tenantCode, accountId, number, ex});
                        throw new KDBizException(String.format(ResManager.loadKDString("调用集成云%1$s接口失败，%2$s", "CtsyApiDispatchServiceImpl_6", BOS_MSERVICE_FORM, new Object[0]), number, ex.getMessage()));
                    }
                } else {
                    // The caller's header map is changed in place: the token is added under
                    // "accesstoken".
                    if (header != null) {
                        header.put("accesstoken", accessToken);
                    } else {
                        header = new HashMap<>(1);
                        header.put("accesstoken", accessToken);
                    }

                    try {
                        result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscWebApiService", "invokeWithRealDataSource", new Object[]{number, body, header, queryParam, realDataSourceNumber});
                    } catch (Exception ex) {
                        if (span != null) {
                            span.addLocaleTag("result", result);
                            span.throwException(ex);
                        }

                        log.error("调用tenantCode：{}，accountId：{}的集成云【{}】接口失败: {}", new Object[]{tenantCode, accountId, number, ex});
                        throw new KDBizException(String.format(ResManager.loadKDString("调用集成云%1$s接口失败，%2$s", "CtsyApiDispatchServiceImpl_6", BOS_MSERVICE_FORM, new Object[0]), number, ex.getMessage()));
                    }
                }

                // The token is cleared on a "401", but the result is still returned to the caller
                // unchanged, with no error thrown.
                if (result instanceof Map) {
                    heaers = (Map)result;
                    this.removeAccessToken(heaers, tenant);
                }

                span.addLocaleTag("result", result);
                txResult = result;
            } catch (Throwable t) {
                txError = t;
                throw t;
            } finally {
                if (tx != null) {
                    if (txError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            txError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }

            }

            invokeResult = txResult;
        } catch (Throwable t) {
            spanError = t;
            throw t;
        } finally {
            if (span != null) {
                if (spanError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        spanError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return invokeResult;
    }

    /**
     * 通过http访问token接口获取集成云token
     */
    private String getAccessTokenByRequsetLogin(DynamicObject tenant, EntityTraceSpan span, Map<String, Object> map) throws IOException {
        span.addLocaleTag("map", withoutSecrets(map));
        String loginUrl = getPreUrl(tenant) + LOGIN_URL + map.get("language");
        span.addTag("accessToken url", loginUrl);
        String accessTokenResult = HttpClientUtils.postAppJson(loginUrl, null, map);
        // The reply holds the access token: only its length is traced.
        span.addTag("accessTokenResult", accessTokenResult == null ? 0 : accessTokenResult.length());
        if(StringUtils.isNotEmpty(accessTokenResult) && accessTokenResult.contains("status")){
            Map<String,Object> openApiResult = SerializationUtils.fromJsonString(accessTokenResult, Map.class);
            if(accessTokenResult.contains("access_token")){
                Map<String, Object> dataResult = (Map<String, Object>) openApiResult.get("data");
                // The whole data map is cached, so its access_token and expire_time are what
                // getAccessToken reads back on later calls.
                this.putAccessToken(getKey(tenant), SerializationUtils.toJsonString(dataResult));
                return String.valueOf(dataResult.get("access_token"));
            }else if(accessTokenResult.contains("status") && !Boolean.parseBoolean(openApiResult.get("status").toString())){
                String user = tenant.getString("user");
                if(user != null && !user.equals(map.get("user"))) {
                    map.put("usertype", "UserName");
                    map.put("user", user);
                    return this.getAccessTokenByRequsetLogin(tenant, span, map);
                }
            }
        }
        // Also reached for an empty reply, a reply without "status", or a failed login with no
        // different fallback user.
        KDBizException e = new KDBizException(ResManager.loadKDString("API认证失败，导致连接租户异常，请重试或联系系统管理员或查询日志。","CtsyApiDispatchServiceImpl_0",BOS_MSERVICE_FORM));
        if (span != null) {
            span.throwException(e);
        }
        throw e;
    }

}
