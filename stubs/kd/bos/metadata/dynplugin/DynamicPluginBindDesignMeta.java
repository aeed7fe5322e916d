package kd.bos.metadata.dynplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.dynplugin.DynamicPluginService;

/**
 * Stand-in of the platform's dynamic plug-in bind design metadata: its cache clears. The runtime
 * dynamic plug-in entries of a form live in the distributed cache of region "meta", in the hash
 * "account_meta_[group_]formNumber" under keys "19_key" (type DynPlugin); a clear drops those
 * entries of every form named in the infos. Clears are logged at INFO.
 */
public class DynamicPluginBindDesignMeta {
    private static final Log log = LogFactory.getLog(DynamicPluginBindDesignMeta.class);

    /** Clears the forms a bind applies to (its form, sub-pages and inheriting forms). */
    public static void clearCacheByBindId(Object bindId) {
        if (bindId != null) {
            clearCacheInfos(ServiceFactory.getService(DynamicPluginService.class)
                    .getClearCacheInfosByDynPluginBindIds(Collections.singletonList(bindId)));
        }
    }

    /** Drops the dynamic plug-in runtime entries of the forms named by "formNumber"; answers how many. */
    public static int clearCacheInfos(List<Map<String, String>> infos) {
        if (infos == null) {
            return 0;
        }
        Set<String> numbers = new LinkedHashSet<>();
        for (Map<String, String> info : infos) {
            if (info.get("formNumber") != null) {
                numbers.add(info.get("formNumber"));
            }
        }
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("meta");
        String prefix = RuntimeMetaType.DynPlugin.getValue() + "_";
        int removed = 0;
        for (String number : numbers) {
            String type = cacheType(number);
            List<String> keys = new ArrayList<>();
            for (String key : cache.getAll(type).keySet()) {
                if (key.startsWith(prefix)) {
                    keys.add(key);
                }
            }
            if (!keys.isEmpty()) {
                cache.remove(type, keys.toArray(new String[0]));
                removed += keys.size();
            }
        }
        log.info(String.format("dynamic plug-in cache cleared for forms %s: %s entries", numbers, removed));
        return removed;
    }

    static String cacheType(String number) {
        String group = AppGroupUtils.getCurrentAppGroup();
        String acct = CacheKeyUtil.getAcctId();
        return AppGroupUtils.DEFAULT_GROUP.equals(group) ? String.format("%s_meta_%s", acct, number)
                : String.format("%s_meta_%s_%s", acct, group, number);
    }
}
