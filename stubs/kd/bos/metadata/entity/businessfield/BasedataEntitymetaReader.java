package kd.bos.metadata.entity.businessfield;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;

/**
 * Stand-in of the platform's basedata entity metadata reader: it keeps what it read of basedata
 * entities in a local (in-process) cache, which removeLocalCache empties (after a rebuild).
 */
public class BasedataEntitymetaReader {
    private static LocalMemoryCache cache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("metadata", "basedataentitymeta",
                new CacheConfigInfo());
    }

    public static void removeLocalCache() {
        cache().clear();
    }
}
