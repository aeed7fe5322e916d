package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's query helper: flat query results of an entity, one DynamicObject per
 * row with the select keys (dotted paths as given) as property names.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        OrmEngine.Result result = OrmEngine.query(entityName, selectFields, filters, orderBys, top, false);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (int i = 0; i < result.keys.size(); i++) {
            IDataEntityProperty p = result.properties.get(i);
            DynamicSimpleProperty prop = new DynamicSimpleProperty();
            prop.setName(result.keys.get(i));
            prop.setPropertyType(p.getPropertyType());
            type.addProperty(prop);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : result.rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.set(result.keys.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        String pk = OrmEngine.entity(entityName).getPrimaryKey().getName();
        return !query(entityName, pk, filters, null, 1).isEmpty();
    }
}
