package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/** Stand-in of the platform's business data helper: whole objects of an entity, through the data cache. */
public class BusinessDataServiceHelper {

    /** The objects of the filters, by primary key; the key list of the filters is cached too. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        DynamicObjectType type = OrmEngine.entity(entityName);
        DataEntityCacheManager cache = new DataEntityCacheManager(type);
        Object[] pks = cache.getCachePks(filters);
        if (pks == null) {
            List<Object> ids = new ArrayList<>();
            try (DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.loadFromCache", entityName,
                    type.getPrimaryKey().getName(), filters)) {
                for (Row row : ds) {
                    ids.add(row.get(0));
                }
            }
            pks = ids.toArray();
            cache.putCachePks(filters, pks);
        }
        return BusinessDataReader.loadFromCache(pks, type);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataReader.loadFromCache(pks, type);
    }
}
