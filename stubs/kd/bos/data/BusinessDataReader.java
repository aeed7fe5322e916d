package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.impl.OrmEngine;

/** Stand-in of the platform's business data reader: objects by primary key, from the tables or the data cache. */
public class BusinessDataReader {

    /** The objects of the keys (DynamicObjects, or instances of an annotated class), in key order. */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        return OrmEngine.load(type, pks).toArray();
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return OrmEngine.load(type, pks).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        List<Object> list = OrmEngine.load(type, new Object[] {pk});
        return list.isEmpty() ? null : (DynamicObject) list.get(0);
    }

    /** The object of the key, or null. */
    public static Object read(Object pk, IDataEntityType type, Boolean loadReferenceData) {
        List<Object> list = OrmEngine.load(type, new Object[] {pk});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The objects of the keys by key, from the data cache; keys not cached are read from the
     * tables and put into the cache. The caller gets copies of the cached objects.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        if (pks == null || pks.length == 0) {
            return result;
        }
        DataEntityCacheManager cache = new DataEntityCacheManager(type);
        Map<Object, DynamicObject> cached = cache.get(pks);
        List<Object> missing = new ArrayList<>();
        for (Object pk : pks) {
            if (!cached.containsKey(pk)) {
                missing.add(pk);
            }
        }
        Map<String, DynamicObject> loaded = new LinkedHashMap<>();
        if (!missing.isEmpty()) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object o : OrmEngine.load(type, missing.toArray())) {
                objs.add((DynamicObject) o);
                loaded.put(String.valueOf(((DynamicObject) o).getPkValue()), (DynamicObject) o);
            }
            if (!objs.isEmpty()) {
                cache.put(objs);
            }
        }
        for (Object pk : pks) {
            DynamicObject o = cached.containsKey(pk) ? cached.get(pk) : loaded.get(String.valueOf(pk));
            if (o != null) {
                DynamicObject copy = copy(o, type);
                result.put(copy.getPkValue(), copy);
            }
        }
        return result;
    }

    private static DynamicObject copy(DynamicObject o, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = o.get(p.getName());
            if (p instanceof ICollectionProperty && v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        (DynamicObjectType) ((ICollectionProperty) p).getItemType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, (DynamicObjectType) ((ICollectionProperty) p).getItemType()));
                }
                v = rows;
            }
            copy.set(p.getName(), v);
        }
        return copy;
    }
}
