package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

/** Stand-in of the platform's ORM: entity queries as data sets, SQL over the entity tables. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top, null);
    }

    /** With a distinctable, rows repeated by entry joins come once. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, WithEntityEntryDistinctable distinctable) {
        OrmEngine.Result result = OrmEngine.query(entityName, selectFields, filters, orderBys, top,
                distinctable != null && (orderBys == null || orderBys.trim().isEmpty()));
        List<Row> rows = new ArrayList<>(result.rows.size());
        for (Object[] values : result.rows) {
            Map<String, Object> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < values.length; i++) {
                byName.put(result.keys.get(i), values[i]);
            }
            rows.add(new Row() {
                @Override
                public Object get(String name) {
                    return byName.get(name);
                }

                @Override
                public Object get(int index) {
                    return values[index];
                }
            });
        }
        return DataSet.of(rows);
    }
}
