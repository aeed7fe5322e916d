/*
 * Reads cloud, application and application-menu runtime metadata from the meta database, drops
 * disabled or blacklisted clouds and apps, and hands the results to callers as JSON strings held
 * in distributed caches. The bulk loaders check a cache first. On a miss they query the current
 * app group, then each gray group returned for the current user, serialize every item and write
 * the whole map back. The single-app readers go through queryAppMeta, which caches one app or one
 * app's menu list and retries in the default group when the current group is gray. Disabled-id
 * sets are rebuilt from run-mode, product-setting and config-table sources on each call rather
 * than kept in fields. App reads first try the column list with FVISIBLE and FDEPLOYSTATUS, and
 * drop to the older column list only when the runtime table has no FVISIBLE column.
 */
package kd.bos.service.metadata;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetaRedisCacheUtils;
import kd.bos.entity.CloudInfo;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.instance.AppGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.mservice.runmode.RunModeService;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps no mutable instance state. The three synchronized loaders lock on this instance, so
 * concurrent cache misses on one reader run one at a time. A later caller then finds the map the
 * first caller put, provided the put took effect. The other methods run without that lock.
 */
class AppMetadataServiceReader {
    /**
     * Name of the single bind parameter used by every WHERE FAPPID = ? query. The value bound to
     * it is the app number passed in by the caller.
     */
    private static final String FAPPID = ":FAPPID";

    /**
     * Message format for the KDException that wraps an SQLException; %s receives the driver's
     * message text.
     */
    private static final String ERROR_S = "Error:%s";

    /**
     * JSON key under which the doQuery methods store a LocaleString description in app and menu
     * objects.
     */
    private static final String DESCRIPTION = "description";

    /**
     * 无代码应用云id
     */
    private static final String NOCODE_CLOUD_ID = "2HGKCE94QELW";

    /**
     * 无代码系统应用id
     */
    private static final String NOCODE_SYS_APP_ID = "2HGKTA7HH43C";

    private static final String FKEY = ":FKEY";

    private static Log log = LogFactory.getLog(AppMetadataServiceReader.class);

    /**
     * 获取所有云数据
     *
     * @return 返回云数据
     */
    synchronized Map<String, String> loadAllCloudInfo() {
        // Cloud data lives in the cloudmeta distributed region with an HA policy, apart from the
        // app and menu caches reached through AppMetaRedisCacheUtils.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("cloudmeta", new DistributeCacheHAPolicy());
        // The key is per account, so each account's cloud list is cached once; for example,
        // account id 100 gives the key 100_cloud.
        String key = CacheKeyUtil.getAcctId() + "_cloud";
        Map<String, String> val = cache.getAll(key);
        // An empty map counts as a miss as well as null. An account whose query returns no visible
        // clouds therefore reaches the database on every call.
        if (val == null || val.isEmpty()) {
            List<CloudInfo> allCloudInfoList = queryAllCloudInfo();
            // The LinkedHashMap keeps the FSEQ order returned by queryAllCloudInfo. Entries are
            // keyed by cloud number, so two clouds sharing a number leave only the later one, at
            // the first one's position.
            val = new LinkedHashMap<>(allCloudInfoList.size());
            for (CloudInfo cloudInfo : allCloudInfoList) {
                val.put(cloudInfo.getNumber(), SerializationUtils.toJsonString(cloudInfo));
            }
            log.info("db query: loadAllCloudInfo.");
            // The whole map is written in one put, so readers see either the old state or the full
            // list.
            cache.put(key, val);
        }
        return val;
    }

    /**
     * 获取所有应用数据
     *
     * @return 返回应用数据
     */
    synchronized Map<String, String> loadAllAppInfo() {
        // Cached map of app id (the FAPPID value) to AppInfo JSON; null or empty both trigger a
        // rebuild.
        Map<String, String> val = AppMetaRedisCacheUtils.getAllAppCache();
        if (val == null || val.isEmpty()) {
            // The current group is loaded first, so rows from gray groups are appended after it
            // and win on equal keys below.
            List<AppInfo> allAppInfoList = queryAllAppInfo(AppGroupUtils.getCurrentAppGroup());
            //加载灰度分组下应用
            if (AppGroup.isGrayUpgrade()) {
                RequestContext rc = RequestContext.get();
                // Only the values of this map, the group names, are used. Blank names and
                // defaultGroup are skipped. A group named by several entries is queried once per
                // entry, but its rows land on the same keys.
                Map<String, String> map = GrayStrategy.getUserAppGroup(rc.getUserId(), rc.getAccountId());
                if (!map.isEmpty()) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        String appGroup = entry.getValue();
                        if (StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup)) {
                            List<AppInfo> grayAppInfoList = queryAllAppInfo(appGroup);
                            allAppInfoList.addAll(grayAppInfoList);
                        }
                    }
                }
            }
            // Keyed by app id, so when an app is in both the current and a gray group its
            // gray-group AppInfo is kept. Because a LinkedHashMap does not move a key on
            // re-insertion, that entry stays at the position where the app was first inserted.
            val = new LinkedHashMap<>(allAppInfoList.size());
            for (AppInfo appInfo : allAppInfoList) {
                val.put(appInfo.getAppId(), SerializationUtils.toJsonString(appInfo));
            }
            log.info("db query: loadAllAppInfo.");
            // The merged map of current and gray groups is cached as one set.
            AppMetaRedisCacheUtils.putAppCache(val);
        }
        return val;
    }

    /**
     * 获取所有应用菜单数据
     *
     * @return 返回应用菜单数据
     */
    synchronized Map<String, String> loadAllAppMenusInfo() {
        // Cached map of app id to a JSON array of that app's menus; null or empty both trigger a
        // rebuild.
        Map<String, String> val = AppMetaRedisCacheUtils.getAllMenuCache();
        if (val == null || val.isEmpty()) {
            // Groups menus by app id. Apps keep the order in which their first menu appears, and
            // that order follows the FSEQ,FID ordering of each query.
            Map<String, List<AppMenuInfo>> menuInfoMap = new LinkedHashMap<>();
            List<AppMenuInfo> allAppMenuInfoList = queryAllAppMenuInfo(AppGroupUtils.getCurrentAppGroup());
            //加载灰度分组下应用菜单
            if (AppGroup.isGrayUpgrade()) {
                RequestContext rc = RequestContext.get();
                Map<String, String> map = GrayStrategy.getUserAppGroup(rc.getUserId(), rc.getAccountId());
                if (!map.isEmpty()) {
                    // Tracks gray groups already queried, so a group named by several user-group
                    // entries adds its menus only once.
                    Set<String> grayGroups = new HashSet<>();
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        String appGroup = entry.getValue();
                        if (StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup) && grayGroups.add(appGroup)) {
                            List<AppMenuInfo> grayAppMenuInfoList = queryAllAppMenuInfo(appGroup);
                            // Gray-group menus are appended once per group, not merged. If both
                            // groups hold menus for one appId, the grouped list below contains both sets.
                            allAppMenuInfoList.addAll(grayAppMenuInfoList);
                        }
                    }
                }
            }
            for (AppMenuInfo menuInfo : allAppMenuInfoList) {
                // Each app's list keeps query order, so current-group menus come before gray-group
                // menus of the same app.
                List<AppMenuInfo> list = menuInfoMap.computeIfAbsent(menuInfo.getAppId(), p -> new ArrayList<>());
                list.add(menuInfo);
            }

            val = new LinkedHashMap<>(menuInfoMap.size());
            for (Map.Entry<String, List<AppMenuInfo>> keyVal : menuInfoMap.entrySet()) {
                // Each value is a JSON array of the app's menus; for example, app A with menus m1
                // and m2 gives A mapped to [{m1...},{m2...}].
                val.put(keyVal.getKey(), SerializationUtils.toJsonString(keyVal.getValue()));
            }
            log.info("db query: loadAllAppMenusInfo.");
            AppMetaRedisCacheUtils.putMenuCache(val);
        }
        return val;
    }

    /**
     * 查询所有云数据
     *
     * @return 返回所有云数据
     */
    @SuppressWarnings("unchecked")
    List<CloudInfo> queryAllCloudInfo() {
        // disabled cloud blacklist
        Set<String> cloudBlacklistSet = getDisabledCloudIds();

        // Language rows are read first and indexed by cloud id so that the main query can attach
        // them. The table is read without a WHERE clause, and blacklisted ids are dropped in the
        // loop.
        String langsql = "SELECT FID,FLOCALEID,FNAME,FDESCRIPTION FROM T_META_BIZCLOUD_L ";
        Map<String, LocaleString[]> mapCloudLang = new HashMap<>();
        DB.query(DBRoute.meta, langsql, rs -> {
            while (rs.next()) {
                String id = rs.getString("FID");
                if (cloudBlacklistSet.contains(id)) {
                    continue;
                }
                String localeid = rs.getString("FLOCALEID");
                LocaleString[] localeStrings = mapCloudLang.get(id);
                // name,desc
                if (localeStrings == null) {
                    // Slot 0 gathers names and slot 1 descriptions across locales. For example,
                    // rows (C1, zh_CN) and (C1, en_US) fill both slots of one array, each slot
                    // holding two locale items.
                    localeStrings = new LocaleString[2];
                    localeStrings[0] = new LocaleString();
                    localeStrings[1] = new LocaleString();
                    mapCloudLang.put(id, localeStrings);
                }

                String name = rs.getString("FNAME");
                // Unlike the app and menu loaders, names and descriptions here are stored without
                // a blank check.
                localeStrings[0].setItem(localeid, name);

                String desc = rs.getString("FDESCRIPTION");
                localeStrings[1].setItem(localeid, desc);
            }
            // The handler's return value is ignored; its results go into the captured map.
            return null;
        });

        // Only clouds with FVISIBLE = '1' are returned, ordered by FSEQ. Language rows of hidden
        // clouds are loaded above but never attached.
        String sql = "SELECT FID,FSEQ,FNUMBER FROM T_META_BIZCLOUD WHERE FVISIBLE = '1' ORDER BY FSEQ ";

        List<CloudInfo> list = new ArrayList<>();
        DB.query(DBRoute.meta, sql, rs -> {
            while (rs.next()) {
                String id = rs.getString("FID");
                if (cloudBlacklistSet.contains(id)) {
                    continue;
                }
                CloudInfo cloudInfo = new CloudInfo();
                cloudInfo.setId(id);

                // getInt returns 0 for SQL NULL, so a cloud without FSEQ gets order 0.
                int seq = rs.getInt("FSEQ");
                cloudInfo.setOrder(seq);

                String number = rs.getString("FNUMBER");
                cloudInfo.setNumber(number);

                // A cloud without language rows has no name or description.
                LocaleString[] localeStrings = mapCloudLang.get(id);
                if (localeStrings != null) {
                    cloudInfo.setName(localeStrings[0]);
                    cloudInfo.setDescription(localeStrings[1]);
                }
                list.add(cloudInfo);
            }
            return null;
        });
        // Order is FSEQ order from the query, minus blacklisted clouds.
        return list;
    }

    /**
     * 查询所有应用数据
     *
     * @return 返回所有应用数据
     */
    List<AppInfo> queryAllAppInfo(String appGroup) {
        // Tries the column list that includes FVISIBLE and FDEPLOYSTATUS first.
        try {
            return queryAllAppInfoV2(appGroup);
        } catch (Exception ex) {
            // Any failure is checked against the schema. If the group's runtime table lacks
            // FVISIBLE, V2's column list cannot run, so the error is logged and V1 is used. If the
            // column exists, the error is unrelated and is rethrown unchanged.
            if (!DB.existColumn(DBRoute.meta, AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME"), "FVISIBLE")) {
                log.error("Read T_META_APPRUNTIME_V2 error.", ex);
                return queryAllAppInfoV1(appGroup);
            } else {
                // Rethrowing the caught Exception needs no throws clause because the try body
                // throws only unchecked exceptions (Java precise rethrow).
                throw ex;
            }
        }
    }

    /**
     * 获取所有应用下菜单
     *
     * @return 返回所有应用菜单数据
     */
    List<AppMenuInfo> queryAllAppMenuInfo(String appGroup) {
        // Result list in query order; the same objects also go into the id map below so that
        // language rows can be added by mutation.
        List<AppMenuInfo> menuInfoList = new ArrayList<>();
        // The product setting service supplies both the menu-id blacklist and an extra form
        // blacklist.
        ICoreProductSettingService productService = (ICoreProductSettingService) ServiceFactory
                .getService(ICoreProductSettingService.class);
        // disabled all product menu blacklist
        List<String> blackMenuIds = productService.getAllAppMenuBlackList();
        // disabled entity no blacklist
        RunModeService runModeService = (RunModeService) ServiceFactory.getService(RunModeService.class);
        // The run-mode code selects which entity blacklist applies. Only its values are used, and
        // they are matched later against menu form ids.
        int product = runModeService.getRunModeCode();
        // copy into a modifiable collection, map value views do not support add
        Collection<String> entityBlackList = new ArrayList<>(runModeService.loadEntityBlacklist(product).values());

        // disabled all product form blacklist
        entityBlackList.addAll(productService.getFormBlackList());

        // disabled apps
        Set<String> disabledBizAppIds = getDisabledAppIds();
        // Disabled cloud and app ids are gathered fresh on each call from all their sources.
        Set<String> disabledCloudIds = getDisabledCloudIds();
        // disabled app numbers
        Set<String> disableAppNumbers = DB.query(DBRoute.meta, "select FID, FNUMBER, FBIZCLOUDID from T_META_BIZAPP ",
                null, rs -> {
                    Set<String> disabledIds = new HashSet<>();
                    while (rs.next()) {
                        String cloudId = rs.getString("FBIZCLOUDID");
                        if (disabledCloudIds.contains(cloudId)) {
                            disabledIds.add(rs.getString("FNUMBER"));
                            continue;
                        }
                        String appId = rs.getString("FID");
                        if (disabledBizAppIds.contains(appId)) {
                            disabledIds.add(rs.getString("FNUMBER"));
                        }
                    }
                    return disabledIds;
                });
        // The left joins add the entity number when the menu's form id matches a form design.
        // Menus without a match keep a null C.FNUMBER and are still returned. Rows are ordered by
        // FSEQ, then FID, which fixes the list order.
        String sql = String.format(
                "SELECT A.FID,A.FAPPID,A.FSEQ,A.FFORMID,A.FPARAMTYPE,A.FPARAMS,A.FOPENTYPE,A.FPERMISSION,A.FPARENTID,A.FNAVIVECTOR,A.FSHORTCUTICON,A.FDATA,C.FNUMBER FROM %s A "
                        + "left join %s B ON A.FFORMID = B.FNUMBER left join %s C ON B.FENTITYID = C.FID ORDER BY FSEQ,FID ",
                AppGroupUtils.getAppGroupTableName(appGroup, "T_META_MENURUNTIME"),
                AppGroupUtils.getAppGroupTableName(appGroup, "T_META_FORMDESIGN"),
                AppGroupUtils.getAppGroupTableName(appGroup, "T_META_ENTITYDESIGN"));
        // Index by menu id, used only to attach language rows. If two rows share an id, both stay
        // in the list but only the later one is reachable here.
        Map<String, AppMenuInfo> allAppMenuInfoMap = new LinkedHashMap<>();
        DB.query(DBRoute.meta, sql, null, rs -> {
            try {
                while (rs.next()) {
                    // ignore disabled app menu
                    String appId = rs.getString("FAPPID");
                    // The disabled-app check comes before any object is built, so rows of disabled
                    // apps cost nothing more.
                    if (disableAppNumbers.contains(appId)) {
                        continue;
                    }
                    AppMenuInfo appMenuInfo = new AppMenuInfo();
                    String id = rs.getString("FID");
                    appMenuInfo.setId(id);
                    if (StringUtils.isNotBlank(appId)) {
                        appMenuInfo.setAppId(appId);
                    }
                    // getShort returns 0 for SQL NULL, so a missing FSEQ becomes 0.
                    Short seq = rs.getShort("FSEQ");
                    if (StringUtils.isNotBlank(seq)) {
                        appMenuInfo.setSeq(seq);
                    }
                    String formId = rs.getString("FFORMID");
                    if (StringUtils.isNotBlank(formId)) {
                        appMenuInfo.setFormId(formId);
                    }
                    // The only FNUMBER selected is C.FNUMBER, the joined entity number, not an app
                    // number.
                    String entityNumber = rs.getString("FNUMBER");
                    if (StringUtils.isNotBlank(entityNumber)) {
                        appMenuInfo.setEntityNumber(entityNumber);
                    }
                    String paramType = rs.getString("FPARAMTYPE");
                    if (StringUtils.isNotBlank(paramType)) {
                        appMenuInfo.setParamType(paramType);
                    }
                    String parameters = rs.getString("FPARAMS");
                    if (StringUtils.isNotBlank(parameters)) {
                        appMenuInfo.setParams(parameters);
                    }
                    String openType = rs.getString("FOPENTYPE");
                    if (StringUtils.isNotBlank(openType)) {
                        appMenuInfo.setOpenType(openType);
                    }
                    String permission = rs.getString("FPERMISSION");
                    if (StringUtils.isNotBlank(permission)) {
                        appMenuInfo.setPermission(permission);
                    }
                    String parentId = rs.getString("FPARENTID");
                    if (StringUtils.isNotBlank(parentId)) {
                        appMenuInfo.setParentId(parentId);
                    }
                    String naviVector = rs.getString("FNAVIVECTOR");
                    if (StringUtils.isNotBlank(naviVector)) {
                        appMenuInfo.setNaviVector(naviVector);
                    }
                    String shortcutIcon = rs.getString("FSHORTCUTICON");
                    if (StringUtils.isNotBlank(shortcutIcon)) {
                        appMenuInfo.setShortcutIcon(shortcutIcon);
                    }
                    String data = rs.getString("FDATA");
                    if (StringUtils.isNotBlank(data)) {
                        appMenuInfo.setData(data);
                    }

                    // ignore product black app menu
                    if ((!StringUtils.isBlank(formId) && entityBlackList.contains(formId)) || blackMenuIds.contains(id)) {
                        continue;
                    }

                    allAppMenuInfoMap.put(id, appMenuInfo);
                    menuInfoList.add(appMenuInfo);
                }
            } catch (SQLException e) {
                // SQLException is checked and the handler cannot throw it, so it is wrapped with
                // the SQL error code and the driver's message.
                throw new KDException(e, BosErrorCode.sQL, String.format(ERROR_S, e.getMessage()));
            }
            return null;
        });
        // Language rows for the whole group table are read and matched to kept menus by id. Rows
        // for unknown or filtered menus are dropped.
        String langSql = String.format("SELECT FID,FLOCALEID,FNAME,FDESCRIPTION,FFORMNAME FROM %s ",
                AppGroupUtils.getAppGroupTableName(appGroup, "T_META_MENURUNTIME_L"));
        DB.query(DBRoute.meta, langSql, null, rs -> {
            try {
                while (rs.next()) {
                    String localeId = rs.getString("FLOCALEID");
                    String id = rs.getString("FID");
                    AppMenuInfo menuInfo = allAppMenuInfoMap.get(id);
                    if (menuInfo != null) {
                        // Name, description and form-name LocaleStrings are created on a menu's
                        // first language row even when that row's text is blank. Every kept menu
                        // with at least one language row therefore ends with three non-null
                        // LocaleStrings, and menus without one keep null.
                        LocaleString menuName = menuInfo.getName();
                        if (menuName == null) {
                            menuName = new LocaleString();
                            menuInfo.setName(menuName);
                        }
                        String name = rs.getString("FNAME");
                        if (StringUtils.isNotBlank(name)) {
                            // The locale id is not blank-checked here, unlike the app language
                            // handlers.
                            menuName.setItem(localeId, name);
                        }
                        LocaleString descLocale = menuInfo.getDescription();
                        if (descLocale == null) {
                            descLocale = new LocaleString();
                            menuInfo.setDescription(descLocale);
                        }
                        String description = rs.getString("FDESCRIPTION");
                        if (StringUtils.isNotBlank(description)) {
                            descLocale.setItem(localeId, description);
                        }
                        LocaleString formNameLocale = menuInfo.getFormName();
                        if (formNameLocale == null) {
                            formNameLocale = new LocaleString();
                            menuInfo.setFormName(formNameLocale);
                        }
                        String formName = rs.getString("FFORMNAME");
                        if (StringUtils.isNotBlank(formName)) {
                            formNameLocale.setItem(localeId, formName);
                        }
                    }
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format(ERROR_S, e.getMessage()));
            }
            return null;
        });
        // The language data was added to these same objects through the map, so the list returned
        // already carries it.
        return menuInfoList;
    }


    /**
     * 获取所有应用的number
     *
     * @return 返回number集合
     */
    Map<String, String> getAppNumbers() {
        // Cached map of app id to app number; null or empty triggers a rebuild.
        Map<String, String> val = AppMetaRedisCacheUtils.getAllNumberCache();
        if (val == null || val.isEmpty()) {
            // queryAppNumbers returns a new HashMap, so gray results can be merged into it. An id
            // present in both groups takes the gray group's number.
            val = queryAppNumbers(AppGroupUtils.getCurrentAppGroup());
            //加载灰度分组下应用number
            if (AppGroup.isGrayUpgrade()) {
                RequestContext rc = RequestContext.get();
                Map<String, String> map = GrayStrategy.getUserAppGroup(rc.getUserId(), rc.getAccountId());
                if (!map.isEmpty()) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        String appGroup = entry.getValue();
                        if (StringUtils.isNotBlank(appGroup) && !"defaultGroup".equals(appGroup)) {
                            val.putAll(queryAppNumbers(appGroup));
                        }
                    }
                }
            }
            log.info("db query: all app id_number.");
            // The merged map is cached as a whole.
            AppMetaRedisCacheUtils.putAllNumberCache(val);
        }
        return val;
    }

    /**
     * Union of four sources: run-mode blacklist keys, product-setting blacklist, clouds disabled
     * in T_SMC_APPCONFIG, and the fixed NOCODE_CLOUD_ID. A fresh set is built on each call, so
     * changes to any source show on the next query.
     */
    @NotNull
    private Set<String> getDisabledCloudIds() {
        Set<String> disabledSet = new HashSet<>();
        // run mode cloud blacklist
        disabledSet.addAll(RunModeServiceHelper.getCloudBlacklist().keySet());

        // product setting service cloud blacklist
        ProductSettingService productService = (ProductSettingService) ServiceFactory
                .getService(ProductSettingService.class);
        disabledSet.addAll(productService.getCloudIdBlackList());
        // disabled cloud
        disabledSet.addAll(queryDisabledCloudId());
        // disabled 无代码应用云
        disabledSet.add(NOCODE_CLOUD_ID);
        return disabledSet;
    }

    /**
     * Reads the basedata route, not meta. Config rows with FENABLE = '0' and type bizcloud give
     * disabled cloud ids, and blank ids are dropped.
     */
    private Set<String> queryDisabledCloudId() {
        String sql = "SELECT FBIZClOUDID FROM T_SMC_APPCONFIG WHERE FENABLE = '0' AND FTYPE = 'bizcloud'";
        return DB.query(DBRoute.basedata, sql, null, new ResultSetHandler<Set<String>>() {

            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                // Fresh set per call; an empty result simply adds nothing to the union.
                Set<String> cloudIds = new HashSet<>(16);
                while (rs.next()) {
                    String cloudId = rs.getString("FBIZClOUDID");
                    if (StringUtils.isNotBlank(cloudId)) {
                        cloudIds.add(cloudId);
                    }
                }
                return cloudIds;
            }
        });
    }


    /**
     * Union of run-mode blacklist keys, product-setting blacklist, apps disabled in
     * T_SMC_APPCONFIG, and the fixed NOCODE_SYS_APP_ID. It is matched against FID of runtime rows
     * and BIZAPP rows, and is rebuilt on each call.
     */
    @NotNull
    private Set<String> getDisabledAppIds() {
        Set<String> disabledSet = new HashSet<>();
        // run mode app blacklist
        disabledSet.addAll(RunModeServiceHelper.getAppBlacklist().keySet());

        // product setting service app blacklist
        ProductSettingService productService = (ProductSettingService) ServiceFactory
                .getService(ProductSettingService.class);
        disabledSet.addAll(productService.getAppIdBlackList());
        // disabled app
        disabledSet.addAll(queryDisabledAppId());
        // disabled 无代码应用
        disabledSet.add(NOCODE_SYS_APP_ID);
        return disabledSet;
    }

    /**
     * Reads the basedata route. Config rows with FENABLE = '0' and type bizapp give disabled app
     * ids, and blank ids are dropped.
     */
    private Set<String> queryDisabledAppId() {
        String sql = "SELECT FBIZAPPID FROM T_SMC_APPCONFIG WHERE FENABLE = '0' AND FTYPE = 'bizapp'";
        return DB.query(DBRoute.basedata, sql, null, new ResultSetHandler<Set<String>>() {

            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> appIds = new HashSet<>(16);
                while (rs.next()) {
                    String appId = rs.getString("FBIZAPPID");
                    if (StringUtils.isNotBlank(appId)) {
                        appIds.add(appId);
                    }
                }
                return appIds;
            }
        });
    }

    /**
     * Maps FID to FNUMBER for every app in the group's BIZAPP table except rows with FType '2'. A
     * repeated FID keeps the last row read.
     */
    private Map<String, String> queryAppNumbers(String appGroup) {
        String sql = String.format("SELECT FNUMBER,FID from %s WHERE FType != '2' ",
                AppGroupUtils.getAppGroupTableName(appGroup, "T_META_BIZAPP"));
        ResultSetHandler<Map<String, String>> action = new ResultSetHandler<Map<String, String>>() {

            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> appNumbers = new HashMap<>(16);
                while (rs.next()) {
                    appNumbers.put(rs.getString("FID"), rs.getString("FNUMBER"));
                }
                return appNumbers;
            }
        };
        // The result is always a new, modifiable HashMap, which getAppNumbers relies on when it
        // merges gray groups into it.
        return DB.query(DBRoute.meta, sql, null, action);
    }

    /**
     * Loads every app row of the group's runtime table ordered by FSEQ and skips disabled clouds
     * and apps. A second query then attaches localized names and descriptions from the language
     * table.
     */
    List<AppInfo> queryAllAppInfoV2(String appGroup) {
        // disabled app
        Set<String> disabledAppIds = getDisabledAppIds();

        Set<String> disabledCloudIds = getDisabledCloudIds();

        String sql = "SELECT FAPPID,FID,FSEQ,FCLOUDID,FCLOUDNUM,FDBROUTE,FIMAGE,FHOMEID,FHOMENUM,FOPENTYPE,FALLUSERAPP,FUSERTYPE,FORGFUNC,FDATA,FVISIBLE,FDEPLOYSTATUS FROM "
                + AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME")
                + " order by FSEQ";
        List<AppInfo> allAppInfoList = new ArrayList<>();
        Map<String, AppInfo> allAppInfoMap = new HashMap<>();
        DB.query(DBRoute.meta, sql, rs -> {
            while (rs.next()) {
                String cloudId = rs.getString("FCLOUDID");
                String id = rs.getString("FID");
                //ignore cloud blacklist
                //ignore app blacklist
                if (disabledCloudIds.contains(cloudId) || disabledAppIds.contains(id)) {
                    continue;
                }
                AppInfo appInfo = new AppInfo();
                String appId = rs.getString("FAPPID");
                appInfo.setAppId(appId);
                // FAPPID serves as both appId and number, while FID becomes the id; the caches
                // built from this list are keyed by FAPPID.
                appInfo.setNumber(appId);
                appInfo.setId(id);
                // getShort returns 0 for SQL NULL, so a missing FSEQ becomes 0.
                appInfo.setSeq(rs.getShort("FSEQ"));
                appInfo.setCloudId(cloudId);
                appInfo.setCloudNum(rs.getString("FCLOUDNUM"));
                appInfo.setDbRoute(rs.getString("FDBROUTE"));
                String image = rs.getString("FIMAGE");
                if (StringUtils.isNotBlank(image)) {
                    appInfo.setImage(image);
                }
                String homeId = rs.getString("FHOMEID");
                if (StringUtils.isNotBlank(homeId)) {
                    appInfo.setHomeId(homeId);
                }
                String homeNum = rs.getString("FHOMENUM");
                if (StringUtils.isNotBlank(homeNum)) {
                    appInfo.setHomeNum(homeNum);
                }
                String openType = rs.getString("FOPENTYPE");
                if (StringUtils.isNotBlank(openType)) {
                    appInfo.setOpenType(openType);
                }
                // getBoolean returns false for SQL NULL, so a missing FALLUSERAPP reads as false.
                boolean allUserApp = rs.getBoolean("FALLUSERAPP");
                if (StringUtils.isNotBlank(allUserApp)) {
                    appInfo.setAllUserApp(allUserApp);
                }
                String userType = rs.getString("FUSERTYPE");
                if (StringUtils.isNotBlank(userType)) {
                    appInfo.setUserType(userType);
                }
                String orgFunc = rs.getString("FORGFUNC");
                if (StringUtils.isNotBlank(orgFunc)) {
                    appInfo.setOrgFunc(orgFunc);
                }
                String data = rs.getString("FDATA");
                if (StringUtils.isNotBlank(data)) {
                    appInfo.setData(data);
                }
                // Set on every row, unlike the optional fields above; a SQL NULL reads as not
                // visible.
                boolean visible = rs.getBoolean("FVISIBLE");
                appInfo.setVisible(visible);
                String deployStatus = rs.getString("FDEPLOYSTATUS");
                appInfo.setDeployStatus(deployStatus);
                allAppInfoList.add(appInfo);
                // Keyed by FAPPID for the language join. If two rows share FAPPID, both stay in
                // the list but only the later one receives language data.
                allAppInfoMap.put(appId, appInfo);
            }
            return null;
        });
        // Language rows for the whole table are read and matched by FAPPID; rows for skipped apps
        // find no entry and are ignored.
        String langSql = "SELECT FAPPID,FLOCALEID,FNAME,FDESCRIPTION FROM "
                + AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME_L");
        ResultSetHandler<Object> callBackLangHanlder = rs -> {
            try {
                while (rs.next()) {
                    String appId = rs.getString("FAPPID");
                    AppInfo appInfo = allAppInfoMap.get(appId);
                    if (appInfo != null) {
                        // Both LocaleStrings are created on an app's first matching language row,
                        // even when that row's locale id is blank. Any app with at least one
                        // language row therefore has non-null name and description.
                        LocaleString nameLocale = appInfo.getName();
                        if (nameLocale == null) {
                            nameLocale = new LocaleString();
                            appInfo.setName(nameLocale);
                        }
                        LocaleString descLocale = appInfo.getDescription();
                        if (descLocale == null) {
                            descLocale = new LocaleString();
                            appInfo.setDescription(descLocale);
                        }
                        String localeId = rs.getString("FLOCALEID");
                        // Rows with a blank locale id add no items, since no key would identify
                        // the language.
                        if (StringUtils.isNotBlank(localeId)) {
                            String name = rs.getString("FNAME");
                            if (StringUtils.isNotBlank(name)) {
                                nameLocale.setItem(localeId, name);
                            }
                            String description = rs.getString("FDESCRIPTION");
                            if (StringUtils.isNotBlank(description)) {
                                descLocale.setItem(localeId, description);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format(ERROR_S, e.getMessage()));
            }
            return null;
        };
        // The handler mutates the AppInfo objects already in the list, so the list returned
        // carries the language data.
        DB.query(DBRoute.meta, langSql, null, callBackLangHanlder);
        return allAppInfoList;
    }

    /**
     * Used by queryAllAppInfo when the runtime table has no FVISIBLE column. It applies the same
     * filters and language join as V2 without the visible and deploy-status columns, and it also
     * records each kept id and app number through AppReader.
     */
    @Deprecated
    List<AppInfo> queryAllAppInfoV1(String appGroup) {
        // disabled app
        Set<String> disabledAppIds = getDisabledAppIds();

        Set<String> disabledCloudIds = getDisabledCloudIds();

        String sql = "SELECT FAPPID,FID,FSEQ,FCLOUDID,FCLOUDNUM,FDBROUTE,FIMAGE,FHOMEID,FHOMENUM,FOPENTYPE,FALLUSERAPP,FUSERTYPE,FORGFUNC,FDATA FROM "
                + AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME")
                + " order by FSEQ";
        List<AppInfo> allAppInfoList = new ArrayList<>();
        Map<String, AppInfo> allAppInfoMap = new HashMap<>();
        DB.query(DBRoute.meta, sql, rs -> {
            while (rs.next()) {
                String cloudId = rs.getString("FCLOUDID");
                String id = rs.getString("FID");
                //ignore cloud blacklist
                //ignore app blacklist
                if (disabledCloudIds.contains(cloudId) || disabledAppIds.contains(id)) {
                    continue;
                }
                AppInfo appInfo = new AppInfo();
                String appId = rs.getString("FAPPID");
                appInfo.setAppId(appId);
                appInfo.setNumber(appId);
                appInfo.setId(id);
                // Records the FID and FAPPID pair for each kept row; rows filtered above are not
                // recorded.
                AppReader.updateAppNumberAndIdCache(id, appId);
                appInfo.setSeq(rs.getShort("FSEQ"));
                appInfo.setCloudId(cloudId);
                appInfo.setCloudNum(rs.getString("FCLOUDNUM"));
                appInfo.setDbRoute(rs.getString("FDBROUTE"));
                String image = rs.getString("FIMAGE");
                if (StringUtils.isNotBlank(image)) {
                    appInfo.setImage(image);
                }
                String homeId = rs.getString("FHOMEID");
                if (StringUtils.isNotBlank(homeId)) {
                    appInfo.setHomeId(homeId);
                }
                String homeNum = rs.getString("FHOMENUM");
                if (StringUtils.isNotBlank(homeNum)) {
                    appInfo.setHomeNum(homeNum);
                }
                String openType = rs.getString("FOPENTYPE");
                if (StringUtils.isNotBlank(openType)) {
                    appInfo.setOpenType(openType);
                }
                // getBoolean returns false for SQL NULL, as in V2.
                boolean allUserApp = rs.getBoolean("FALLUSERAPP");
                if (StringUtils.isNotBlank(allUserApp)) {
                    appInfo.setAllUserApp(allUserApp);
                }
                String userType = rs.getString("FUSERTYPE");
                if (StringUtils.isNotBlank(userType)) {
                    appInfo.setUserType(userType);
                }
                String orgFunc = rs.getString("FORGFUNC");
                if (StringUtils.isNotBlank(orgFunc)) {
                    appInfo.setOrgFunc(orgFunc);
                }
                String data = rs.getString("FDATA");
                if (StringUtils.isNotBlank(data)) {
                    appInfo.setData(data);
                }
                allAppInfoList.add(appInfo);
                // Keyed by FAPPID; a repeated FAPPID leaves both rows in the list, but language
                // data goes only to the later one.
                allAppInfoMap.put(appId, appInfo);
            }
            return null;
        });
        String langSql = "SELECT FAPPID,FLOCALEID,FNAME,FDESCRIPTION FROM "
                + AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME_L");
        ResultSetHandler<Object> callBackLangHanlder = rs -> {
            try {
                while (rs.next()) {
                    String appId = rs.getString("FAPPID");
                    AppInfo appInfo = allAppInfoMap.get(appId);
                    if (appInfo != null) {
                        LocaleString nameLocale = appInfo.getName();
                        if (nameLocale == null) {
                            nameLocale = new LocaleString();
                            appInfo.setName(nameLocale);
                        }
                        LocaleString descLocale = appInfo.getDescription();
                        if (descLocale == null) {
                            descLocale = new LocaleString();
                            appInfo.setDescription(descLocale);
                        }
                        String localeId = rs.getString("FLOCALEID");
                        if (StringUtils.isNotBlank(localeId)) {
                            String name = rs.getString("FNAME");
                            if (StringUtils.isNotBlank(name)) {
                                nameLocale.setItem(localeId, name);
                            }
                            String description = rs.getString("FDESCRIPTION");
                            if (StringUtils.isNotBlank(description)) {
                                descLocale.setItem(localeId, description);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format(ERROR_S, e.getMessage()));
            }
            return null;
        };
        DB.query(DBRoute.meta, langSql, null, callBackLangHanlder);
        return allAppInfoList;
    }

    /**
     * Returns one app's JSON from queryAppMeta, using the number as both number and cache key.
     * When that result is blank it asks BizAppServiceHelp for non-runtime metadata. A KDException
     * from that step is logged and swallowed, so the caller gets the blank value instead.
     */
    @Deprecated
    String loadAppInfo(String appGroup, String number) {
        String metaStr = queryAppMeta(number, number, RuntimeMetaType.App, appGroup);
        if (StringUtils.isBlank(metaStr)) {
            try {
                metaStr = BizAppServiceHelp.getAppRuntimeInfo(number);
            } catch (KDException ex) {
                log.error("使用AppMetadataCache获取非运行时应用元数据！number=" + number, ex);
            }
        }
        return metaStr;
    }

    /**
     * Same pattern for an app's menus, cached under the key number plus .menus; for example, app1
     * gives app1.menus. The appGroup argument is not used, and the current group is passed
     * instead.
     */
    String loadAppMenuInfo(String appGroup, String number) {
        String metaStr = queryAppMeta(number, number + ".menus", RuntimeMetaType.AppMenu,
                AppGroupUtils.getCurrentAppGroup());
        if (StringUtils.isBlank(metaStr)) {
            try {
                // A KDException here is logged and the blank value from queryAppMeta is returned.
                metaStr = BizAppServiceHelp.getAppRuntimeMenusInfo(number);
            } catch (KDException ex) {
                log.error("使用AppMetadataCache获取非运行时应用元数据！number=" + number, ex);
            }
        }
        return metaStr;
    }

    /**
     * Looks up the distributed app-meta cache by number, key and type value, and queries the
     * database only on a blank hit. Only the App and AppMenu types are queried; for any other type
     * the cached value is returned as it is.
     */
    private String queryAppMeta(String number, String key, RuntimeMetaType type, String appGroup) {
        String val = MetaCacheUtils.getAppmetaDistributeCache(number, key, type.getValue());
        if (StringUtils.isBlank(val)) {
            if (RuntimeMetaType.App.equals(type)) {
                if (AppGroupUtils.isOutLog()) {
                    log.info("queryAppMeta -- appGroup:{}", appGroup);
                }
                // doQueryAppMeta returns the app's JSON text, or null when no row matches.
                val = doQueryAppMeta(appGroup, number);
                //分组查询为空且为灰度分组时,用默认分组再查一遍
                if (StringUtils.isBlank(val) && isGrayGroup()) {
                    if (AppGroupUtils.isOutLog()) {
                        log.info("queryAppMeta -- isGrayGroup:{}", isGrayGroup());
                    }
                    val = doQueryAppMeta("defaultGroup", number);
                }
            } else if (RuntimeMetaType.AppMenu.equals(type)) {
                if (AppGroupUtils.isOutLog()) {
                    log.info("queryAppMeta -- AppMenu appGroup:{}", appGroup);
                }
                val = doQueryAppMenuMetaByAppId(appGroup, number);
                // For menus an empty JSON array also triggers the default-group retry, since
                // doQueryAppMenuMetaByAppId returns [] for an app that exists but has no menus.
                if ((StringUtils.isBlank(val) || "[]".equals(val)) && isGrayGroup()) {
                    if (AppGroupUtils.isOutLog()) {
                        log.info("queryAppMeta -- AppMenu isGrayGroup:{}", isGrayGroup());
                    }
                    val = doQueryAppMenuMetaByAppId("defaultGroup", number);
                }
            }
            // Any non-null result is cached, including [] for an app without menus. Null, meaning
            // the app was found in neither group, is not cached, so the next call queries again.
            if (val != null) {
                MetaCacheUtils.putAppmetaDistributeCache(number, key, type.getValue(), val);
            }
        }

        return val;
    }

    /**
     * Same fallback rule as queryAllAppInfo: V2 first, V1 only when the group's runtime table has
     * no FVISIBLE column, and any other failure is rethrown.
     */
    private String doQueryAppMeta(String appGroup, String number) {
        try {
            return doQueryAppMetaV2(appGroup, number);
        } catch (Exception ex) {
            if (!DB.existColumn(DBRoute.meta, AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME"), "FVISIBLE")) {
                log.error("Read T_META_APPRUNTIME_V2 error.", ex);
                return doQueryAppMetaV1(appGroup, number);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Builds a JSON object from the first row whose FAPPID equals the number, then adds localized
     * name and description from the language table. Returns the JSON text, or null when no row
     * matched.
     */
    private String doQueryAppMetaV2(String appGroup, String number) {
        String selectFields = "FAPPID,FID,FSEQ,FCLOUDID,FCLOUDNUM,FDBROUTE,FIMAGE,FHOMEID,FHOMENUM,FOPENTYPE,FALLUSERAPP,FUSERTYPE,FORGFUNC,FDATA, FVISIBLE, FDEPLOYSTATUS";
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(selectFields).append(" FROM ")
                .append(AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME")).append(" WHERE FAPPID = ?");
        String sql = sb.toString();
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(FAPPID, Types.VARCHAR, number);
        ResultSetHandler<Object> callBackHanlder = rs -> {
            JSONObject obj = null;
            try {
                // Only the first matching row is read; further rows with the same FAPPID are
                // ignored.
                if (rs.next()) {
                    obj = new JSONObject();
                    String appId = rs.getString("FAPPID");
                    if (StringUtils.isNotBlank(appId)) {
                        // number and appId both take the FAPPID value, matching the AppInfo
                        // loaders.
                        obj.put("number", appId);
                        obj.put("appId", appId);
                    }
                    String id = rs.getString("FID");
                    if (StringUtils.isNotBlank(id)) {
                        obj.put("id", id);
                    }
                    // getShort returns 0 for SQL NULL, so seq is never null here.
                    Short seq = rs.getShort("FSEQ");
                    if (StringUtils.isNotBlank(seq)) {
                        obj.put("seq", seq);
                    }
                    String cloudId = rs.getString("FCLOUDID");
                    if (StringUtils.isNotBlank(cloudId)) {
                        obj.put("cloudId", cloudId);
                    }
                    String cloudNum = rs.getString("FCLOUDNUM");
                    if (StringUtils.isNotBlank(cloudNum)) {
                        obj.put("cloudNum", cloudNum);
                    }
                    String dbRoute = rs.getString("FDBROUTE");
                    if (StringUtils.isNotBlank(dbRoute)) {
                        obj.put("dbRoute", dbRoute);
                    }
                    String image = rs.getString("FIMAGE");
                    if (StringUtils.isNotBlank(image)) {
                        obj.put("image", image);
                    }
                    String homeId = rs.getString("FHOMEID");
                    if (StringUtils.isNotBlank(homeId)) {
                        obj.put("homeId", homeId);
                    }
                    String homeNum = rs.getString("FHOMENUM");
                    if (StringUtils.isNotBlank(homeNum)) {
                        obj.put("homeNum", homeNum);
                    }
                    String openType = rs.getString("FOPENTYPE");
                    if (StringUtils.isNotBlank(openType)) {
                        obj.put("openType", openType);
                    }
                    // getBoolean returns false for SQL NULL.
                    boolean allUserApp = rs.getBoolean("FALLUSERAPP");
                    if (StringUtils.isNotBlank(allUserApp)) {
                        obj.put("allUserApp", allUserApp);
                    }
                    String userType = rs.getString("FUSERTYPE");
                    if (StringUtils.isNotBlank(userType)) {
                        obj.put("userType", userType);
                    }
                    String orgFunc = rs.getString("FORGFUNC");
                    if (StringUtils.isNotBlank(orgFunc)) {
                        obj.put("orgFunc", orgFunc);
                    }
                    String data = rs.getString("FDATA");
                    if (StringUtils.isNotBlank(data)) {
                        obj.put("data", data);
                    }
                    boolean visible = rs.getBoolean("FVISIBLE");
                    // visible and deployStatus are put on every matched row, unlike the optional
                    // fields above.
                    obj.put("visible", visible);
                    String deployStatus = rs.getString("FDEPLOYSTATUS");
                    obj.put("deployStatus", deployStatus);
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format(ERROR_S, e.getMessage()));
            }
            return obj;
        };
        // The handler returns either a JSONObject or null, hence the cast.
        JSONObject sRet = (JSONObject) DB.query(DBRoute.meta, sql, params, callBackHanlder);
        // The language query runs only after a row matched.
        if (StringUtils.isNotBlank(sRet)) {
            String langSql = "SELECT FLOCALEID,FNAME,FDESCRIPTION FROM "
                    + AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME_L")
                    + " WHERE FAPPID = ?";
            SqlParameter[] parameters = {new SqlParameter(FAPPID, Types.VARCHAR, number)};
            ResultSetHandler<Object> callBackLangHanlder = rs -> {
                try {
                    while (rs.next()) {
                        String localeId = rs.getString("FLOCALEID");
                        if (StringUtils.isNotBlank(localeId)) {
                            String name = rs.getString("FNAME");
                            if (StringUtils.isNotBlank(name)) {
                                // The first non-blank name for this app creates a LocaleString
                                // stored in the JSON object, and later locales are added to that
                                // same instance. For example, rows for zh_CN and en_US give one
                                // LocaleString with two items.
                                LocaleString langObj = (LocaleString) sRet.get("name");
                                if (langObj != null) {
                                    langObj.setItem(localeId, name);
                                } else {
                                    langObj = new LocaleString(localeId, name);
                                    sRet.put("name", langObj);
                                }
                            }
                            String description = rs.getString("FDESCRIPTION");
                            if (StringUtils.isNotBlank(description)) {
                                // Descriptions follow the same rule as names, under the
                                // DESCRIPTION key.
                                LocaleString langObj = (LocaleString) sRet.get(DESCRIPTION);
                                if (langObj != null) {
                                    langObj.setItem(localeId, description);
                                } else {
                                    langObj = new LocaleString(localeId, description);
                                    sRet.put(DESCRIPTION, langObj);
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, String.format(ERROR_S, e.getMessage()));
                }
                return null;
            };
            DB.query(DBRoute.meta, langSql, parameters, callBackLangHanlder);
        }
        // A matched row always carries visible, so the object is empty only when no row matched,
        // and null is returned then.
        return (sRet != null && sRet.size() > 0) ? sRet.toJSONString() : null;
    }

    /**
     * Older-column variant used when FVISIBLE is missing. It adds no visible or deployStatus keys,
     * and it records the id and number pair through AppReader for the matched row.
     */
    private String doQueryAppMetaV1(String appGroup, String number) {
        String selectFields = "FAPPID,FID,FSEQ,FCLOUDID,FCLOUDNUM,FDBROUTE,FIMAGE,FHOMEID,FHOMENUM,FOPENTYPE,FALLUSERAPP,FUSERTYPE,FORGFUNC,FDATA";
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(selectFields).append(" FROM ")
                .append(AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME")).append(" WHERE FAPPID = ?");
        String sql = sb.toString();
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(FAPPID, Types.VARCHAR, number);
        ResultSetHandler<Object> callBackHanlder = rs -> {
            JSONObject obj = null;
            try {
                if (rs.next()) {
                    obj = new JSONObject();
                    String appId = rs.getString("FAPPID");
                    if (StringUtils.isNotBlank(appId)) {
                        obj.put("number", appId);
                        obj.put("appId", appId);
                    }
                    String id = rs.getString("FID");
                    if (StringUtils.isNotBlank(id)) {
                        obj.put("id", id);
                    }
                    // Receives the requested number rather than the FAPPID column, and runs
                    // whether or not FID is blank.
                    AppReader.updateAppNumberAndIdCache(id, number);
                    Short seq = rs.getShort("FSEQ");
                    if (StringUtils.isNotBlank(seq)) {
                        obj.put("seq", seq);
                    }
                    String cloudId = rs.getString("FCLOUDID");
                    if (StringUtils.isNotBlank(cloudId)) {
                        obj.put("cloudId", cloudId);
                    }
                    String cloudNum = rs.getString("FCLOUDNUM");
                    if (StringUtils.isNotBlank(cloudNum)) {
                        obj.put("cloudNum", cloudNum);
                    }
                    String dbRoute = rs.getString("FDBROUTE");
                    if (StringUtils.isNotBlank(dbRoute)) {
                        obj.put("dbRoute", dbRoute);
                    }
                    String image = rs.getString("FIMAGE");
                    if (StringUtils.isNotBlank(image)) {
                        obj.put("image", image);
                    }
                    String homeId = rs.getString("FHOMEID");
                    if (StringUtils.isNotBlank(homeId)) {
                        obj.put("homeId", homeId);
                    }
                    String homeNum = rs.getString("FHOMENUM");
                    if (StringUtils.isNotBlank(homeNum)) {
                        obj.put("homeNum", homeNum);
                    }
                    String openType = rs.getString("FOPENTYPE");
                    if (StringUtils.isNotBlank(openType)) {
                        obj.put("openType", openType);
                    }
                    boolean allUserApp = rs.getBoolean("FALLUSERAPP");
                    if (StringUtils.isNotBlank(allUserApp)) {
                        obj.put("allUserApp", allUserApp);
                    }
                    String userType = rs.getString("FUSERTYPE");
                    if (StringUtils.isNotBlank(userType)) {
                        obj.put("userType", userType);
                    }
                    String orgFunc = rs.getString("FORGFUNC");
                    if (StringUtils.isNotBlank(orgFunc)) {
                        obj.put("orgFunc", orgFunc);
                    }
                    String data = rs.getString("FDATA");
                    if (StringUtils.isNotBlank(data)) {
                        obj.put("data", data);
                    }
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format(ERROR_S, e.getMessage()));
            }
            return obj;
        };
        // The handler returns either a JSONObject or null, hence the cast.
        JSONObject sRet = (JSONObject) DB.query(DBRoute.meta, sql, params, callBackHanlder);
        if (StringUtils.isNotBlank(sRet)) {
            String langSql = "SELECT FLOCALEID,FNAME,FDESCRIPTION FROM "
                    + AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME_L")
                    + " WHERE FAPPID = ?";
            SqlParameter[] parameters = {new SqlParameter(FAPPID, Types.VARCHAR, number)};
            ResultSetHandler<Object> callBackLangHanlder = rs -> {
                try {
                    while (rs.next()) {
                        String localeId = rs.getString("FLOCALEID");
                        if (StringUtils.isNotBlank(localeId)) {
                            String name = rs.getString("FNAME");
                            if (StringUtils.isNotBlank(name)) {
                                // As in V2, the first non-blank name creates the LocaleString and
                                // later locales add items to it.
                                LocaleString langObj = (LocaleString) sRet.get("name");
                                if (langObj != null) {
                                    langObj.setItem(localeId, name);
                                } else {
                                    langObj = new LocaleString(localeId, name);
                                    sRet.put("name", langObj);
                                }
                            }
                            String description = rs.getString("FDESCRIPTION");
                            if (StringUtils.isNotBlank(description)) {
                                LocaleString langObj = (LocaleString) sRet.get(DESCRIPTION);
                                if (langObj != null) {
                                    langObj.setItem(localeId, description);
                                } else {
                                    langObj = new LocaleString(localeId, description);
                                    sRet.put(DESCRIPTION, langObj);
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, String.format(ERROR_S, e.getMessage()));
                }
                return null;
            };
            DB.query(DBRoute.meta, langSql, parameters, callBackLangHanlder);
        }
        // Returns null when no row matched or when nothing was put into the object.
        return (sRet != null && sRet.size() > 0) ? sRet.toJSONString() : null;
    }

    /**
     * Builds one JSON object per menu of the given app number, keyed by menu id in FSEQ,FID order.
     * It fills localized name, description and form name with one IN query, then returns the menus
     * as JSON array text. It returns [] when the app has no menus but exists, and null when the
     * app is unknown.
     */
    @SuppressWarnings("unchecked")
    private String doQueryAppMenuMetaByAppId(String appGroup, String appNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append(
                "SELECT A.FID,A.FAPPID,A.FSEQ,A.FFORMID,A.FPARAMTYPE,A.FPARAMS,A.FOPENTYPE,A.FPERMISSION,A.FPARENTID,A.FNAVIVECTOR,A.FSHORTCUTICON,A.FDATA,A.FMENUTYPE,A.FLINKURL,C.FNUMBER ")
                .append(" FROM ")
                .append(AppGroupUtils.getAppGroupTableName(appGroup, "T_META_MENURUNTIME"))
                .append(" A")
                .append(" left join ")
                .append(AppGroupUtils.getAppGroupTableName(appGroup, "T_META_FORMDESIGN"))
                .append(" B ON A.FFORMID = B.FNUMBER")
                .append(" left join ")
                .append(AppGroupUtils.getAppGroupTableName(appGroup, "T_META_ENTITYDESIGN"))
                .append(" C ON B.FENTITYID = C.FID WHERE FAPPID = ? ORDER BY FSEQ,FID");
        String sql = sb.toString();
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(FAPPID, Types.VARCHAR, appNumber);
        ResultSetHandler<Object> callBackHanlder = rs -> {
            // Stays null until the first row, so an app without menu rows yields a null map and
            // takes the existence check at the end.
            Map<String, JSONObject> objs = null;
            try {
                while (rs.next()) {
                    JSONObject obj = new JSONObject();
                    String id = rs.getString("FID");
                    if (StringUtils.isNotBlank(id)) {
                        obj.put("id", id);
                    }
                    String appId = rs.getString("FAPPID");
                    if (StringUtils.isNotBlank(appId)) {
                        obj.put("appId", appId);
                    }
                    Short seq = rs.getShort("FSEQ");
                    if (StringUtils.isNotBlank(seq)) {
                        obj.put("seq", seq);
                    }
                    String formId = rs.getString("FFORMID");
                    if (StringUtils.isNotBlank(formId)) {
                        obj.put("formId", formId);
                    }
                    String entityNumber = rs.getString("FNUMBER");
                    if (StringUtils.isNotBlank(entityNumber)) {
                        obj.put("entityNumber", entityNumber);
                    }
                    String paramType = rs.getString("FPARAMTYPE");
                    if (StringUtils.isNotBlank(paramType)) {
                        obj.put("paramType", paramType);
                    }
                    String parameters = rs.getString("FPARAMS");
                    if (StringUtils.isNotBlank(parameters)) {
                        obj.put("params", parameters);
                    }
                    String openType = rs.getString("FOPENTYPE");
                    if (StringUtils.isNotBlank(openType)) {
                        obj.put("openType", openType);
                    }
                    String permission = rs.getString("FPERMISSION");
                    if (StringUtils.isNotBlank(permission)) {
                        obj.put("permission", permission);
                    }
                    String parentId = rs.getString("FPARENTID");
                    if (StringUtils.isNotBlank(parentId)) {
                        obj.put("parentId", parentId);
                    }
                    String naviVector = rs.getString("FNAVIVECTOR");
                    if (StringUtils.isNotBlank(naviVector)) {
                        obj.put("naviVector", naviVector);
                    }
                    String shortcutIcon = rs.getString("FSHORTCUTICON");
                    if (StringUtils.isNotBlank(shortcutIcon)) {
                        obj.put("shortcutIcon", shortcutIcon);
                    }
                    String data = rs.getString("FDATA");
                    if (StringUtils.isNotBlank(data)) {
                        obj.put("data", data);
                    }
                    // JDBC column labels are case-insensitive, so FMenutype and FLinkurl match the
                    // selected A.FMENUTYPE and A.FLINKURL.
                    String menuType = rs.getString("FMenutype");
                    if (StringUtils.isNotBlank(menuType)) {
                        obj.put("menuType", menuType);
                    }
                    String linkUrl = rs.getString("FLinkurl");
                    if (StringUtils.isNotBlank(linkUrl)) {
                        obj.put("linkUrl", linkUrl);
                    }
                    if (objs == null) {
                        objs = new LinkedHashMap<>();
                    }
                    // Keyed by menu id; a repeated id keeps the later row, at the position of the
                    // first.
                    objs.put(id, obj);
                }
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format(ERROR_S, e.getMessage()));
            }
            return objs;
        };
        // LinkedHashMap extends HashMap, so the cast holds and FSEQ,FID order is kept.
        Map<String, JSONObject> menus = (HashMap<String, JSONObject>) DB.query(DBRoute.meta, sql, params,
                callBackHanlder);
        if (StringUtils.isNotBlank(menus)) {
            //批量查询菜单多语言
            StringBuilder ids = new StringBuilder();
            // For example, ids m1 and m2 build 'm1','m2', with a trailing comma that the substring
            // below removes, giving FID in ('m1','m2'). The map is non-empty here, so the builder
            // never ends up empty.
            for (String id : menus.keySet()) {
                ids.append("'").append(id).append("',");
            }
            String langSql = String.format("SELECT FID,FLOCALEID,FNAME,FDESCRIPTION,FFORMNAME FROM %s WHERE FID in (%s)",
                    AppGroupUtils.getAppGroupTableName(appGroup, "T_META_MENURUNTIME_L"),
                    ids.substring(0, ids.length() - 1));

            ResultSetHandler<Object> callBackLangHanlder = rs -> {
                try {
                    while (rs.next()) {
                        String localeId = rs.getString("FLOCALEID");
                        String id = rs.getString("FID");
                        // Rows with a blank locale or id are skipped. The IN filter limits the
                        // rows to ids present in menus.
                        if (StringUtils.isNotBlank(localeId) && StringUtils.isNotBlank(id)) {
                            JSONObject sRet = menus.get(id);
                            String name = rs.getString("FNAME");
                            if (StringUtils.isNotBlank(name)) {
                                // As in the app readers, the first non-blank text creates the
                                // LocaleString, and later locales add items to the same instance;
                                // the same holds for description and form name.
                                LocaleString langObj = (LocaleString) sRet.get("name");
                                if (langObj != null) {
                                    langObj.setItem(localeId, name);
                                } else {
                                    langObj = new LocaleString(localeId, name);
                                    sRet.put("name", langObj);
                                }
                            }
                            String description = rs.getString("FDESCRIPTION");
                            if (StringUtils.isNotBlank(description)) {
                                LocaleString langObj = (LocaleString) sRet.get(DESCRIPTION);
                                if (langObj != null) {
                                    langObj.setItem(localeId, description);
                                } else {
                                    langObj = new LocaleString(localeId, description);
                                    sRet.put(DESCRIPTION, langObj);
                                }
                            }
                            String formName = rs.getString("FFORMNAME");
                            if (StringUtils.isNotBlank(formName)) {
                                LocaleString langObj = (LocaleString) sRet.get("formName");
                                if (langObj != null) {
                                    langObj.setItem(localeId, formName);
                                } else {
                                    langObj = new LocaleString(localeId, formName);
                                    sRet.put("formName", langObj);
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, String.format(ERROR_S, e.getMessage()));
                }
                return null;
            };
            DB.query(DBRoute.meta, langSql, null, callBackLangHanlder);
        }
        String rt = null;
        if (menus == null) {
            // With no menu rows the app itself is looked up, through the cache, to tell an
            // existing app without menus, which gets [], from an unknown app, which gets null.
            // This nested call may also cache the app's own metadata.
            String appInfo = queryAppMeta(appNumber, appNumber, RuntimeMetaType.App, appGroup);
            if (appInfo != null) {
                rt = "[]";
            }
        } else {
            // A collection's toString joins each element's toString with a comma and space inside
            // brackets. JSONObject.toString is its JSON text, so the result is a JSON array such
            // as [{...}, {...}].
            rt = menus.values().toString();
        }
        return rt;
    }

    /**
     * Delegates to AppGroupUtils with no group argument, so it reflects the current context rather
     * than any group being queried.
     */
    private boolean isGrayGroup() {
        return AppGroupUtils.isGrayGroup();
    }
}
