/*
 * Static wrapper over a local in-memory cache region named runmode_blacklist, keyed by the account
 * id of the current request. Every call asks CacheFactory for the region again with the same
 * settings instead of holding a reference. As a result, requests from different accounts reach
 * different regions through the same methods.
 */
package kd.bos.mservice.runmode;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

/**
 * 运行模式黑名单本地缓存：按账套分区，键为黑名单类型（product、cloud、app、entity、appentity）
 */
public class BlacklistLocalCache {

    private static final String CACHE_TYPE = "runmode_blacklist";

    private BlacklistLocalCache() {
    }

    /**
     * Settings are a timeout of 3600 and at most 100 items. getOrCreate returns the region for
     * this account and type, creating it if needed.
     */
    private static LocalMemoryCache getLocalCache() {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(3600);
        info.setMaxItemSize(100);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                RequestContext.getOrCreate().getAccountId(), CACHE_TYPE, info);
    }

    public static Object getCache(String type) {
        return getLocalCache().get(type);
    }

    public static void putCache(String type, Object value) {
        getLocalCache().put(type, value);
    }

    /**
     * Removes each listed type in turn; with no arguments, nothing is removed.
     */
    public static void remove(String... types) {
        LocalMemoryCache cache = getLocalCache();
        for (String type : types) {
            cache.remove(type);
        }
    }
}
