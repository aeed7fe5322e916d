/*
 * Works out the product run mode and loads the cloud, app and entity blacklists for a product
 * code. Each result is kept in BlacklistLocalCache under a key for its kind of blacklist.
 * getRunModeCode reads the license entity and returns 1 or 2; the load methods take such a code,
 * read the metadata tables on a cache miss, cache the result and return it. The cache keys do not
 * include the product, so whatever product first filled a key is served for every later call until
 * removeCache drops it. Each public method logs failures and returns standard mode or an empty
 * collection instead of throwing.
 */
package kd.bos.mservice.runmode;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RunModeServiceImpl implements RunModeService {
    private static Log log = LogFactory.getLog(RunModeServiceImpl.class);

    /**
     * Run mode codes: 2 when any license row has industry Galaxy, otherwise 1, which is also what
     * getRunModeCode returns on error.
     */
    public static final int PRODUCT_CODE_STANDARD = 1;
    public static final int PRODUCT_CODE_GALAXY = 2;
    public static final String INDUSTRY_GALAXY = "Galaxy";
    public static final String FILED_INDUSTRY = "industry";
    public static final String ENTITY_LIC = "lic_license";


    /**
     * Keys under which each result is held in BlacklistLocalCache; removeCache takes one of these
     * values or all.
     */
    public static final String PRODUCT_BLACKLIST = "product";
    public static final String CLOUD_BLACKLIST = "cloud";
    public static final String APP_BLACKLIST = "app";
    public static final String ENTITY_BLACKLIST = "entity";
    public static final String APPENTITY_BLACKLIST = "appentity";

    @Override
    public int getRunModeCode() {
        try {
            // A hit holds the boxed int stored below, so the cast unboxes it; the error path
            // caches nothing, so the next call queries again.
            Object cacheCode = BlacklistLocalCache.getCache(PRODUCT_BLACKLIST);
            if (null != cacheCode) {
                return (int) cacheCode;
            }

            QFilter filterGalaxy = new QFilter(FILED_INDUSTRY, "=", INDUSTRY_GALAXY);
            // One matching license row is enough: any license with industry Galaxy gives 2, none
            // gives 1.
            boolean isGalaxy = QueryServiceHelper.exists(ENTITY_LIC, new QFilter[] { filterGalaxy });
            int modeCode = isGalaxy ? PRODUCT_CODE_GALAXY : PRODUCT_CODE_STANDARD;
            BlacklistLocalCache.putCache(PRODUCT_BLACKLIST, modeCode);
            return modeCode;
        } catch (Exception e) {
            log.error("根据许可字段INDUSTRY 获取当前的产品码有误！: ", e);
        }
        return PRODUCT_CODE_STANDARD;
    }

    private static final String BIZ_APP_ENTITY = "bos_devportal_bizapp";
    /**
     * Trace tags record whether each result came from the cache or from a query; they are added
     * only when span.isRealtime() is true.
     */
    private static final String SPAN_TYPE_NAME = "runmode";
    private static final String SPAN_TAG_CLOUD_CACHE = "cloud_cache";
    private static final String SPAN_TAG_CLOUD_RESULT = "cloud_from_cloudblacklist";
    private static final String SPAN_TAG_APP_CACHE = "app_cache";
    private static final String SPAN_TAG_APP_RESULT = "app_from_appblacklist";
    private static final String SPAN_TAG_APP_RESULT1 = "app_from_cloudblacklist";
    private static final String SPAN_TAG_APP_RESULT2 = "app_from_blacklistAndExtend";
    private static final String SPAN_TAG_ENTITY_CACHE = "entity_cache";
    private static final String SPAN_TAG_ENTITY_RESULT = "entity_from_entityblacklist";

    /**
     * Builds an app id to app number map from three sources merged into one map: apps listed in
     * T_META_AppBlackList, every app whose cloud is in T_META_CLOUDBLACKLIST, and apps found
     * through getMasterId from those ids. A later source overwrites the number of an id already
     * present.
     */
    public Map<String, String> loadAppBlacklist(int product) {
        try(
                EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "RunModeServiceImpl.loadAppBlacklist");
        ) {
            Object cache = BlacklistLocalCache.getCache(APP_BLACKLIST);
            if (null != cache) {
                // A hit returns a fresh copy, so callers can change it without touching the cached
                // map.
                Map<String, String> appBlackList = new HashMap<String, String>(16);
                appBlackList.putAll((Map<String, String>) cache);
                if (span.isRealtime()) {
                    span.addLocaleTag(SPAN_TAG_APP_CACHE, appBlackList);
                }
                return appBlackList;
            }

            // 直接点的应用
            String sql = String.format("SELECT FAPPID,FAPPNUM FROM T_META_AppBlackList WHERE FPRODUCT = %d", product);
            Map<String, String> result = DB.query(DBRoute.meta, sql, null, new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws Exception {
                    Map<String, String> dataMap = new HashMap<>(16);
                    while (rs.next()) {
                        dataMap.put(rs.getString("FAPPID"), rs.getString("FAPPNUM"));
                    }
                    return dataMap;
                }
            });
            if (span.isRealtime()) {
                span.addLocaleTag(SPAN_TAG_APP_RESULT, result);
            }

            // 直接点的云
            String sql1 = String.format("SELECT FID,FNUMBER FROM T_META_BIZAPP WHERE FBIZCLOUDID IN (SELECT FCLOUDID FROM T_META_CLOUDBLACKLIST WHERE FPRODUCT = %d) ", product);
            Map<String, String> result1 = DB.query(DBRoute.meta, sql1, null, new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws Exception {
                    // Rows go into the first query's map rather than a new one, so result and
                    // result1 are the same object and a cloud app replaces a direct entry with the
                    // same id.
                    Map<String, String> dataMap = result;
                    while (rs.next()) {
                        dataMap.put(rs.getString("FID"), rs.getString("FNUMBER"));
                    }
                    return dataMap;
                }
            });
            if (span.isRealtime()) {
                span.addLocaleTag(SPAN_TAG_APP_RESULT1, result1);
            }

            // keySet is a live view of the merged map and at this point holds every direct and
            // cloud app id.
            Set<String> bizAppIds = result1.keySet();
            String selectFields = "id,number";
            Set<String> masterIds = getMasterId(bizAppIds);
            // Matches apps whose masterid is a collected id or one of those apps' master ids; e.g.
            // a listed app A of type 2 with masterid M gives {A, M}, so every app with masterid A
            // or M is added.
            QFilter [] filters = { new QFilter("masterid", "in", masterIds)};
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(BIZ_APP_ENTITY, selectFields, filters);
            Map<String, String> result2 = result1;
            if(dynamicObjects != null && dynamicObjects.size() > 0) {
                for(DynamicObject dynamicObject : dynamicObjects) {
                    String id = dynamicObject.getString("id");
                    String number = dynamicObject.getString("number");
                    // Rows with a blank id or number are skipped, so this step adds no blank keys
                    // or values.
                    if(StringUtils.isNotBlank(id) && StringUtils.isNotBlank(number)) {
                        result2.put(id,number);
                    }
                }
            }
            if (span.isRealtime()) {
                span.addLocaleTag(SPAN_TAG_APP_RESULT2, result2);
            }
            // A copy is cached because result2 itself goes back to the caller, who may change it.
            BlacklistLocalCache.putCache(APP_BLACKLIST, new HashMap<String, String>(result2));
            return result2;
        } catch (Exception e) {
            // On failure an empty map is returned and nothing is cached, so the next call tries
            // the queries again.
            log.error(String.format("加载应用黑名单根据当前产品运行模式{%d}有误！: ", product), e);
            return new HashMap<String, String>();
        }
    }

    /**
     * Returns the given ids plus the masterid of each of those apps whose type is "2" and whose
     * masterid is not blank; other types add nothing. The input is copied into a new set, so the
     * caller's set is left unchanged.
     */
    private static Set<String> getMasterId(Set<String> bizAppIds) {
        Set<String> masterIds = new HashSet<String>(bizAppIds);
        String selectFields = "id,masterid,type";
        QFilter[] filters = { new QFilter("id", "in", bizAppIds)};
        DynamicObjectCollection doc = QueryServiceHelper.query(BIZ_APP_ENTITY, selectFields, filters);
        if(doc != null && doc.size() > 0) {
            for(DynamicObject object : doc) {
                if(object != null && "2".equals(object.getString("type")) && StringUtils.isNotBlank(object.getString("masterid"))) {
                    masterIds.add(object.getString("masterid"));
                }
            }
        }
        return masterIds;
    }

    // 'Nocode' 云
    private static final String NOCODE_CLOUD_ID = "2HGKCE94QELW";
    private static final String NOCODE_CLOUD_NUMBER = "nocode";
    
    /**
     * Returns a cloud id to cloud number map for the product. The nocode entry is put after the
     * query, so it is present even when the table has no rows for the product, and it replaces any
     * row with the same id. The cache-hit copy and the cached copy work as in loadAppBlacklist.
     */
    public Map<String, String> loadCloudBlacklist(int product) {
        try(
                EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "RunModeServiceImpl.loadCloudBlacklist");
        ) {
            Object cache = BlacklistLocalCache.getCache(CLOUD_BLACKLIST);
            if (null != cache) {
                Map<String, String> cloudBlackList = new HashMap<String, String>(16);
                cloudBlackList.putAll((Map<String, String>) cache);
                if (span.isRealtime()) {
                    span.addLocaleTag(SPAN_TAG_CLOUD_CACHE, cloudBlackList);
                }
                return cloudBlackList;
            }

            String sql = String.format("SELECT FCLOUDID,FCLOUDNUM FROM T_META_CloudBlackList WHERE FPRODUCT = %d", product);
            Map<String, String> result = DB.query(DBRoute.meta, sql, null, new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws Exception {
                    Map<String, String> dataMap = new HashMap<>(16);
                    while (rs.next()) {
                        dataMap.put(rs.getString("FCLOUDID"), rs.getString("FCLOUDNUM"));
                    }
                    return dataMap;
                }
            });

            // 'Nocode' 云始终加入云黑名单
            result.put(NOCODE_CLOUD_ID, NOCODE_CLOUD_NUMBER);

            if (span.isRealtime()) {
                span.addLocaleTag(SPAN_TAG_CLOUD_RESULT, result);
            }
            BlacklistLocalCache.putCache(CLOUD_BLACKLIST, new HashMap<String, String>(result));
            return result;
        } catch (Exception e) {
            log.error(String.format("加载云黑名单根据当前产品运行模式{%d}有误！: ", product), e);
            return new HashMap<String, String>();
        }
    }

    /**
     * Same cache-then-query flow as loadCloudBlacklist, over T_META_EntityBlackList, giving entity
     * id to entity number for every app of the product, with no extra entries added.
     */
    @Override
    public Map<String, String> loadEntityBlacklist(int product) {
        try(
                EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "RunModeServiceImpl.loadEntityBlacklist");
        ) {
            Object cache = BlacklistLocalCache.getCache(ENTITY_BLACKLIST);
            if (null != cache) {
                Map<String, String> entityBlackList = new HashMap<String, String>(16);
                entityBlackList.putAll((Map<String, String>) cache);
                if (span.isRealtime()) {
                    span.addLocaleTag(SPAN_TAG_ENTITY_CACHE, entityBlackList);
                }
                return entityBlackList;
            }

            String sql = String.format("SELECT FENTITYID,FENTITYNUM FROM T_META_EntityBlackList WHERE FPRODUCT = %d", product);
            Map<String, String> result = DB.query(DBRoute.meta, sql, null, new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws Exception {
                    Map<String, String> dataMap = new HashMap<>(16);
                    while (rs.next()) {
                        dataMap.put(rs.getString("FENTITYID"), rs.getString("FENTITYNUM"));
                    }
                    return dataMap;
                }
            });
            if (span.isRealtime()) {
                span.addLocaleTag(SPAN_TAG_ENTITY_RESULT, result);
            }
            BlacklistLocalCache.putCache(ENTITY_BLACKLIST, new HashMap<String, String>(result));
            return result;
        } catch (Exception e) {
            log.error(String.format("加载表单实体黑名单根据当前产品运行模式{%d}有误！: ", product), e);
            return new HashMap<String, String>();
        }
    }

    /**
     * Returns only the entity numbers for one app. Every app's list shares one cached map keyed by
     * app number, so the product argument matters only for the query made on a miss.
     */
    public List<String> loadEntityBlacklistByAppNumber(int product,String appNumber) {
        try {
            List<String> result=new ArrayList<>(10);
            Object cache = BlacklistLocalCache.getCache(APPENTITY_BLACKLIST);
            Map<String, List<String>> entityBlacklist = null;
            if (null != cache) {
                entityBlacklist = (Map<String, List<String>>)cache;
            }
            if(entityBlacklist!=null&&!entityBlacklist.isEmpty()){
               // An app loaded earlier with no rows holds an empty list, which is not null, so it
               // is served from the cache rather than queried again.
               if(entityBlacklist.get(appNumber)!=null){
                   result.addAll(entityBlacklist.get(appNumber));
                   return result;
               }
            }

            // Product and app number are passed as SqlParameter values for the two placeholders
            // rather than formatted into the SQL text.
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter(":FPRODUCT", Types.INTEGER, product);
            params[1] = new SqlParameter(":FAPPNUM", Types.VARCHAR, appNumber);
            final String sql = "SELECT FENTITYID,FENTITYNUM FROM T_META_EntityBlackList WHERE FPRODUCT = ? AND FAPPNUM = ?";
            List<String> blackList =  DB.query(DBRoute.meta, sql,params, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> list=new ArrayList<>(10);
                    while (rs.next()) {
                        list.add(rs.getString("FENTITYNUM"));
                    }
                    return list;
                }
            });
            // result gets a copy of the rows while blackList itself goes into the cache, so
            // changes made by the caller do not reach the cached list.
            result.addAll(blackList);

            // The first load for any app creates the shared map; later loads add their app's entry
            // to it.
            if(entityBlacklist==null){
                entityBlacklist=new ConcurrentHashMap<>();
            }
            // The map taken from the cache is changed in place here and then put back; it is a
            // concurrent map, as loads for several apps may run at once.
            entityBlacklist.put(appNumber,blackList);
            BlacklistLocalCache.putCache(APPENTITY_BLACKLIST,entityBlacklist);

            return  result;
        }  catch (Exception e) {
            log.error(String.format("加载表单实体黑名单根据当前产品运行模式{%d}和应用APP{%s}有误！: ", product, appNumber), e);
            // Nothing is cached on failure, so the same app is queried again on the next call.
            return new ArrayList<>();
        }
    }

    /**
     * all clears every key. entity, in any case, clears both entity caches, so the per-app lists
     * are reloaded too. Any other value is removed as given: cloud clears only the cloud cache,
     * and the cached app map, which also holds apps taken from the cloud table, stays until app is
     * removed.
     */
    public void removeCache(String type) {
        try {
            if ("all".equalsIgnoreCase(type)) {
                BlacklistLocalCache.remove(PRODUCT_BLACKLIST, CLOUD_BLACKLIST, APP_BLACKLIST, APPENTITY_BLACKLIST, ENTITY_BLACKLIST);
            } else if (ENTITY_BLACKLIST.equalsIgnoreCase(type)) {
                BlacklistLocalCache.remove( APPENTITY_BLACKLIST, ENTITY_BLACKLIST);
            } else {
                BlacklistLocalCache.remove(type);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a caller cannot tell whether the cache was
            // cleared.
            log.error(String.format("移除 {%s} 黑名单有误！: ", type), e);
        }
    }
}
