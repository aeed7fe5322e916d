package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * Stand-in of the platform's runtime metadata cache, in process: region "meta", one hash per account,
 * app group and metadata number ("ACCOUNT_meta_NUMBER", "ACCOUNT_meta_GROUP_NUMBER" outside the default
 * group), entries keyed "TYPE_KEY". A stored "" stays "" and an absent entry reads null.
 */
public class MetaCacheUtils {
    private static final String VERSION_KEY = "formversion";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("meta");
    }

    private static DistributeSessionlessCache appCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("appmetadata");
    }

    private static String hash(String number) {
        String group = kd.bos.entity.gray.AppGroupUtils.getCurrentAppGroup();
        return kd.bos.entity.gray.AppGroupUtils.DEFAULT_GROUP.equals(group) ? String.format("%s_meta_%s", CacheKeyUtil.getAcctId(), number)
                : String.format("%s_meta_%s_%s", CacheKeyUtil.getAcctId(), group, number);
    }

    private static String entry(String key, int type) {
        return type + "_" + key;
    }

    public static String getDistributeCache(String number, String key, int type) {
        return (String) cache().get(hash(number), entry(key, type));
    }

    public static void putDistributeCache(String number, String key, int type, String value) {
        cache().put(hash(number), entry(key, type), value);
    }

    /** The entity types of the numbers by position; an empty list when none is cached. */
    public static List<String> getEntityDistributeCache(String[] numbers) {
        List<String> list = new ArrayList<>(numbers.length);
        boolean any = false;
        for (String number : numbers) {
            String val = getDistributeCache(number, number, RuntimeMetaType.Entity.getValue());
            any |= val != null;
            list.add(val);
        }
        return any ? list : new ArrayList<>(0);
    }

    public static void putEntityDistributeCache(Map<String, String> entityTypes) {
        for (Map.Entry<String, String> e : entityTypes.entrySet()) {
            putDistributeCache(e.getKey(), e.getKey(), RuntimeMetaType.Entity.getValue(), e.getValue());
        }
    }

    public static String getFormMetaVersion(String number) {
        return (String) cache().get(hash(number), VERSION_KEY);
    }

    public static void setFormMetaVersion(String number, String version) {
        cache().put(hash(number), VERSION_KEY, version);
    }

    public static String getAppmetaDistributeCache(String number, String key, int type) {
        return (String) appCache().get(hash(number), entry(key, type));
    }

    public static void putAppmetaDistributeCache(String number, String key, int type, String value) {
        appCache().put(hash(number), entry(key, type), value);
    }

    /** Drops every cached runtime entry of a metadata number (after its rebuild). */
    public static void removeCache(String number) {
        cache().remove(hash(number));
    }

    public static void removeAppCache(String number) {
        appCache().remove(hash(number));
    }
}
