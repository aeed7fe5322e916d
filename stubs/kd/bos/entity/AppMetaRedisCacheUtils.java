package kd.bos.entity;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * Stand-in of the platform's app metadata cache, in process: per account, the maps of all apps, all
 * app menus and all app id to number pairs. An empty map is read when nothing is cached.
 */
public class AppMetaRedisCacheUtils {

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("appmetadata");
    }

    private static String key(String kind) {
        return CacheKeyUtil.getAcctId() + "_all_" + kind;
    }

    public static Map<String, String> getAllAppCache() {
        return cache().getAll(key("app"));
    }

    public static void putAppCache(Map<String, String> apps) {
        cache().put(key("app"), apps);
    }

    public static Map<String, String> getAllMenuCache() {
        return cache().getAll(key("menu"));
    }

    public static void putMenuCache(Map<String, String> menus) {
        cache().put(key("menu"), menus);
    }

    public static Map<String, String> getAllNumberCache() {
        return cache().getAll(key("number"));
    }

    public static void putAllNumberCache(Map<String, String> numbers) {
        cache().put(key("number"), numbers);
    }

    /** Drops the three maps of the account. */
    public static void clearAll() {
        cache().remove(key("app"));
        cache().remove(key("menu"));
        cache().remove(key("number"));
    }
}
