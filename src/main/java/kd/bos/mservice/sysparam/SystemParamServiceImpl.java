/*
 * Reads bill, bill-type, public and system parameters through ParameterReader, and works out
 * per-account deployment settings: whether the account is a private cloud, which base URL to use,
 * and whether isEnableKdWeiBo is on. The three account checks share one distributed cache, keyed
 * by account id plus a suffix, with entries put with a timeout of 60. On a cache miss each falls
 * back to getBasSysparameter, which reads a JSON blob of base system parameters from the database;
 * checkIsPrivateCloud first consults the account's userSourceTypeOutput. Each account check
 * catches any exception, logs it and returns its default or partial value.
 */
package kd.bos.mservice.sysparam;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;

public class SystemParamServiceImpl implements SystemParamService {

    private static final String FALSE = "false";
    private static final String YZJURL = "https://www.yunzhijia.com";

    private static Log log = LogFactory.getLog(SystemParamServiceImpl.class);
    /**
     * Shared by all three account checks; each value is a string stored under the account id
     * joined with its own suffix.
     */
    private static final DistributeSessionlessCache saasCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("config-saascache", new DistributeCacheHAPolicy());


    public Object getBillParameter(String formId, String key) {
        DynamicObject billParameter = ParameterReader.getBillParameter(formId);
        return billParameter.get(key);
    }

    public Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        return ParameterReader.getBillTypeParameter(formId, paramFormId, billTypeId);
    }

    public List<String> getGroupControlFields(String formId) {
        return ParameterReader.getGroupControlFields(formId);
    }

    /**
     * Looks up one key in the map returned by loadPublicParametersFromCache, so an absent key
     * yields null.
     */
    public Object loadPublicParameterFromCache(String key) {
        return loadPublicParametersFromCache().get(key);
    }

    public Map<String, Object> loadPublicParametersFromCache() {
        return ParameterReader.loadPublicParameterFromCache();
    }

    public Map<String, Object> loadSystemParameterFromCache(String cloudId, String appId, String viewType, long orgId, long acctBookId) {
        return ParameterReader.loadSystemParameterFromCache(cloudId, appId, viewType, orgId, acctBookId);
    }

    /**
     * 从缓存、账套信息或系统参数判断是公有云还是私有云
     *
     * @param accountId
     * @return
     */
    public static Boolean checkIsPrivateCloud(String accountId) {
        // The value starts as "false", but the cache read replaces it; Boolean.parseBoolean later
        // turns null or any text other than "true" (case ignored) into false.
        String saas = FALSE;//默认私有云
        int timeOut = 60;
        try {
            String cacheKey = accountId + "-config-saascache";
            //从缓存获取
            saas = (String) saasCache.get(cacheKey);
            // Only "true" or "false" in the cache counts as a hit; a missing entry or any other
            // text starts the lookup.
            if (StringUtils.isEmpty(saas) || (!saas.equals("true") && !saas.equals(FALSE))) {
                //根据userSourceTypeOutput判断
                Account account = AccountUtils.getAccountById(accountId);
                if (StringUtils.isNotEmpty(account.getUserSourceTypeOutput())) {
                    log.info("mc:" + account.getUserSourceTypeOutput());
                    // These are substring checks with "0" tested first, so "0,1" gives "false" and
                    // "1" or "21" gives "true".
                    if (account.getUserSourceTypeOutput().contains("0")) {
                        saas = FALSE;//0 视为私有云
                    } else if (account.getUserSourceTypeOutput().contains("1")) {
                        saas = "true";
                    }
                    if (StringUtils.isNotEmpty(saas)) {
                        saasCache.put(cacheKey, saas, timeOut);//缓存结果
                    }
                }
                //根据userSourceTypeOutput未判断出来时的判断系统参数
                if (StringUtils.isEmpty(account.getUserSourceTypeOutput()) || !(account.getUserSourceTypeOutput().contains("0") || account.getUserSourceTypeOutput().contains("1"))) {
                    JSONObject result = getBasSysparameter(accountId);
                    if (null != result && StringUtils.isNotEmpty(result.getString("yzjdeploymentmode"))) {
                        saas = result.getString("yzjdeploymentmode").equals("1") ? FALSE : "true";
                        saasCache.put(cacheKey, saas, timeOut);//缓存结果
                    }
                }
            }
        } catch (Exception e) {
            log.error("checkIsPublic异常:", e);
        }
        return Boolean.parseBoolean(saas);
    }

    /**
     * 获取云之家地址
     *
     * @param accountId
     * @return
     */
    public static String getYzjUrl(String accountId) {
        int timeOut = 60;
        String yzjurl = "";
        try {
            // The URL has its own cache key, and the default is cached as well, so no query runs
            // again until the entry expires.
            String cacheKey = accountId + "-config-yzjurl";
            yzjurl = (String) saasCache.get(cacheKey);
            if (StringUtils.isEmpty(yzjurl)) {
                JSONObject result = getBasSysparameter(accountId);
                if (null != result && StringUtils.isNotEmpty(result.getString("yzjurl"))) {
                    yzjurl = result.getString("yzjurl");
                    if (yzjurl.endsWith("/")) {
                        yzjurl = yzjurl.substring(0, yzjurl.length() - 1);
                    }
                    saasCache.put(cacheKey, yzjurl, timeOut);//缓存结果
                } else {
                    yzjurl = YZJURL;
                    saasCache.put(cacheKey, yzjurl, timeOut);//缓存结果
                }
            }
        } catch (Exception e) {
            // On failure the method returns whatever yzjurl held at that point: the empty string
            // or the cached value.
            log.error("getYzjUrl异常:", e);
        }
        return yzjurl;
    }

    /**
     * 是否启用微博功能
     *
     * @param accountId
     * @return
     */
    public static boolean isEnableKdWeiBo(String accountId) {
        boolean flag = false;
        int timeOut = 60;
        try {
            // The cache holds the decision itself as "true" or "false", not the raw syncmode.
            String cacheKey = accountId + "-config-syncmode";
            String syncmode = (String) saasCache.get(cacheKey);
            if (StringUtils.isEmpty(syncmode)) {
                JSONObject result = getBasSysparameter(accountId);
                // An empty or "1" syncmode disables the feature and caches "false". Any other
                // value, or a null result, falls through to enable it.
                if (null != result && (StringUtils.isEmpty(result.getString("syncmode"))
                        || "1".equals(result.getString("syncmode")))) {
                    saasCache.put(cacheKey, String.valueOf(flag), timeOut);//缓存结果
                    return flag;
                }
                flag = true;
                saasCache.put(cacheKey, String.valueOf(flag), timeOut);//缓存结果
                return flag;
            }
            // On a cache hit the stored "true" or "false" is parsed back into the flag.
            flag = Boolean.parseBoolean(syncmode);
        } catch (Exception e) {
            log.error("isEnableKdWeiBo异常:", e);
            // Errors enable the feature rather than disable it.
            flag = true;
        }
        return flag;
    }

    /**
     * @return com.alibaba.fastjson.JSONObject
     * @description 获取租户下系统参数信息
     */
    public static JSONObject getBasSysparameter(String accountId) {
        // Starts as an empty object, so when the query finds no row the callers see no keys.
        JSONObject result = new JSONObject();
        long paramRootOrgId = ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId();
        // Rows are filtered by the parameter root org id, view type '15' and the base subsystem.
        String sql = " SELECT fdata from t_bas_sysparameter WHERE fviewtypeid='15' AND forgid=%s AND fsubsystem='application/SYS/base' ";
        sql = String.format(sql, paramRootOrgId);
        String algoKey = "kd.bos.mservice.sysparam.query_t_bas_sysparameter";
        // Try-with-resources closes the DataSet. Only the first row is read, and query exceptions
        // reach the caller, where the account checks catch them.
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                String data = row.getString("fdata");
                result = JSONObject.parseObject(data);
            }
        }
        return result;
    }

}
