package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's data entity cache, in process per database and account: the objects of an entity
 * by primary key, and the primary-key lists of filter sets. Saving or deleting rows of an entity
 * through the ORM clears its entries. Puts are logged at INFO ("data cache put ...").
 */
public class DataEntityCacheManager {
    private static final Log log = LogFactory.getLog(DataEntityCacheManager.class);
    private static final Map<String, Map<String, DynamicObject>> OBJECTS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object[]>> PK_LISTS = new ConcurrentHashMap<>();

    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
    }

    private static String region(String entityName) {
        RequestContext ctx = RequestContext.get();
        return DB.url() + '/' + (ctx == null ? "" : ctx.getAccountId()) + '/' + String.valueOf(entityName).toLowerCase();
    }

    private static String filterKey(QFilter[] filters) {
        return filters == null ? "[]" : Arrays.toString(filters);
    }

    /** The cached primary keys of the filters, or null when not cached. */
    public Object[] getCachePks(QFilter[] filters) {
        Map<String, Object[]> lists = PK_LISTS.get(region(type.getName()));
        return lists == null ? null : lists.get(filterKey(filters));
    }

    public void putCachePks(QFilter[] filters, Object[] pks) {
        PK_LISTS.computeIfAbsent(region(type.getName()), k -> new ConcurrentHashMap<>()).put(filterKey(filters), pks);
    }

    /**
     * The cached objects of the keys that hold every property of this manager's type, by key;
     * keys not cached (or cached with fewer properties) are missing from the map.
     */
    public Map<Object, DynamicObject> get(Object[] pks) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        Map<String, DynamicObject> objects = OBJECTS.get(region(type.getName()));
        if (objects == null) {
            return found;
        }
        for (Object pk : pks) {
            DynamicObject o = objects.get(String.valueOf(pk));
            if (o != null && covers(o.getDataEntityType())) {
                found.put(pk, o);
            }
        }
        return found;
    }

    private boolean covers(DynamicObjectType cached) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (cached == null || cached.getProperty(p.getName()) == null) {
                return false;
            }
        }
        return true;
    }

    public void put(List<DynamicObject> objects) {
        Map<String, DynamicObject> map = OBJECTS.computeIfAbsent(region(type.getName()), k -> new ConcurrentHashMap<>());
        List<Object> keys = new ArrayList<>();
        for (DynamicObject o : objects) {
            map.put(String.valueOf(o.getPkValue()), o);
            keys.add(o.getPkValue());
        }
        RequestContext ctx = RequestContext.get();
        log.info(String.format("data cache put %s/%s %s of %s: %s", ctx == null ? "" : ctx.getAccountId(), type.getName(),
                keys, type.getProperties(), objects));
    }

    /** Clears the cached objects and key lists of the entity (after a write). */
    public static void removeEntity(String entityName) {
        OBJECTS.remove(region(entityName));
        PK_LISTS.remove(region(entityName));
    }

    /** The number of cached objects of the entity in the current account. */
    public static int size(String entityName) {
        Map<String, DynamicObject> objects = OBJECTS.get(region(entityName));
        return objects == null ? 0 : objects.size();
    }
}
