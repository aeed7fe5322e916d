package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.SimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's ORM engine: reads, writes and queries data entities over their
 * tables with SQL through the DB stand-in. Works on the entity types of the definitions file
 * (dotted query paths join the referenced basedata tables and entry tables) and on the types of
 * annotated classes (OrmUtils).
 */
public final class OrmEngine {
    private static final ErrorCode ORM_ERROR = new ErrorCode("orm.error", "%s");

    private OrmEngine() {
    }

    static KDException error(String message, Object... args) {
        return new KDException(ORM_ERROR, String.format(message, args));
    }

    public static MainEntityType entity(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type == null) {
            throw error("entity %s is not defined", entityName);
        }
        return type;
    }

    private static DBRoute route(IDataEntityType type) {
        return DBRoute.of(type.getDBRouteKey() == null ? "sys" : type.getDBRouteKey());
    }

    // ------------------------------------------------------------------ values

    /** The Java type a column value of the property is read as. */
    static Class<?> javaType(IDataEntityProperty p) {
        if (p instanceof SimpleProperty) {
            return ((SimpleProperty) p).getSetterType();
        }
        if (p instanceof BasedataProp) {
            return Object.class;
        }
        return p.getPropertyType() == null ? Object.class : p.getPropertyType();
    }

    /** A database value as the given Java type. */
    public static Object convert(Object v, Class<?> t) {
        if (v instanceof Clob) {
            try {
                Clob c = (Clob) v;
                v = c.getSubString(1, (int) c.length());
            } catch (Exception e) {
                throw error("clob: %s", e.getMessage());
            }
        }
        if (v == null) {
            if (t == boolean.class) {
                return false;
            }
            if (t == char.class) {
                return '\0';
            }
            return t.isPrimitive() ? convert(0, t) : null;
        }
        Class<?> w = wrap(t);
        if (w.isInstance(v)) {
            return v;
        }
        String s = String.valueOf(v).trim();
        if (w == String.class) {
            return String.valueOf(v);
        }
        if (w == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : s.isEmpty() ? null : new BigDecimal(s).longValue();
        }
        if (w == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : s.isEmpty() ? null : new BigDecimal(s).intValue();
        }
        if (w == Short.class) {
            return v instanceof Number ? ((Number) v).shortValue() : new BigDecimal(s).shortValue();
        }
        if (w == Boolean.class) {
            return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (w == BigDecimal.class) {
            return new BigDecimal(s);
        }
        if (w == Character.class) {
            return s.isEmpty() ? '\0' : (v instanceof Number ? (char) ((Number) v).intValue() : s.charAt(0));
        }
        if (w == LocaleString.class) {
            return new LocaleString(s);
        }
        if (w == Date.class && v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return v;
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == char.class) {
            return Character.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        return Object.class;
    }

    /** A property value as it is stored in its column. */
    public static Object toDb(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static boolean emptyKey(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0)
                || (pk instanceof String && (((String) pk).trim().isEmpty() || "0".equals(((String) pk).trim())));
    }

    private static String key(Object pk) {
        return pk == null ? null : String.valueOf(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
    }

    private static List<IDataEntityProperty> stored(IDataEntityType type) {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof ICollectionProperty) && !p.isDbIgnore()) {
                list.add(p);
            }
        }
        return list;
    }

    private static ISimpleProperty primaryKey(IDataEntityType type) {
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk == null || pk.isDbIgnore()) {
            throw error("type %s has no primary key column", type.getName());
        }
        return pk;
    }

    private static String placeholders(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    // ------------------------------------------------------------------ read

    /** The objects of the primary keys, in their order; keys without a row are left out. */
    public static List<Object> load(IDataEntityType type, Object[] pks) {
        List<Object> list = new ArrayList<>();
        if (pks == null || pks.length == 0) {
            return list;
        }
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            if (pk != null) {
                keys.add(toDb(pk));
            }
        }
        Map<String, Object> byKey = new LinkedHashMap<>();
        for (Object[] row : readRows(type, primaryKey(type).getAlias(), keys, true)) {
            byKey.put(key(primaryKey(type).getValue(row[1])), row[1]);
        }
        for (Object pk : pks) {
            Object o = byKey.get(key(pk));
            if (o != null && !list.contains(o)) {
                list.add(o);
            }
        }
        return list;
    }

    /** Rows of the type whose keyColumn is one of the keys: {key value, object}. */
    private static List<Object[]> readRows(IDataEntityType type, String keyColumn, Collection<Object> keys, boolean refs) {
        List<Object[]> rows = new ArrayList<>();
        if (keys.isEmpty()) {
            return rows;
        }
        List<IDataEntityProperty> props = stored(type);
        StringBuilder sql = new StringBuilder("SELECT ").append(keyColumn);
        for (IDataEntityProperty p : props) {
            sql.append(", ").append(p.getAlias());
        }
        sql.append(" FROM ").append(type.getAlias()).append(" WHERE ").append(keyColumn).append(" IN (")
                .append(placeholders(keys.size())).append(") ORDER BY ").append(primaryKey(type).getAlias());
        DB.query(route(type), sql.toString(), keys.toArray(), (ResultSet rs) -> {
            while (rs.next()) {
                Object obj = type.createInstance();
                for (int i = 0; i < props.size(); i++) {
                    IDataEntityProperty p = props.get(i);
                    p.setValue(obj, convert(rs.getObject(i + 2), javaType(p)));
                }
                rows.add(new Object[] {rs.getObject(1), obj});
            }
            return null;
        });
        if (refs && !rows.isEmpty()) {
            List<Object> objs = new ArrayList<>();
            for (Object[] r : rows) {
                objs.add(r[1]);
            }
            fillReferences(type, objs);
            fillEntries(type, objs);
        }
        return rows;
    }

    /** Basedata values (read as keys) become the referenced entities' objects of their simple fields. */
    private static void fillReferences(IDataEntityType type, List<Object> objs) {
        for (IDataEntityProperty p : stored(type)) {
            if (!(p instanceof BasedataProp)) {
                continue;
            }
            Map<String, List<Object>> byEntity = new LinkedHashMap<>();
            for (Object o : objs) {
                Object v = p.getValue(o);
                String entity = p instanceof ItemClassProp
                        ? ((DynamicObject) o).getString(((ItemClassProp) p).getTypePropName())
                        : ((BasedataProp) p).getBaseEntityId();
                if (emptyKey(v) || entity == null || EntityMetadataCache.getDataEntityType(entity) == null) {
                    p.setValue(o, null);
                } else {
                    byEntity.computeIfAbsent(entity, k -> new ArrayList<>()).add(o);
                }
            }
            for (Map.Entry<String, List<Object>> e : byEntity.entrySet()) {
                EntityType ref = shallow(entity(e.getKey()));
                List<Object> keys = new ArrayList<>();
                for (Object o : e.getValue()) {
                    keys.add(p.getValue(o));
                }
                Map<String, Object> loaded = new LinkedHashMap<>();
                for (Object[] r : readRows(ref, primaryKey(ref).getAlias(), keys, false)) {
                    loaded.put(key(r[0]), r[1]);
                }
                for (Object o : e.getValue()) {
                    p.setValue(o, loaded.get(key(p.getValue(o))));
                }
            }
        }
    }

    /** The type of a referenced entity as loaded into a basedata value: its simple fields. */
    private static EntityType shallow(MainEntityType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp) {
                names.add(p.getName());
            }
        }
        return type.getSubEntityType(names);
    }

    private static void fillEntries(IDataEntityType type, List<Object> objs) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) || !(((EntryProp) p).getItemType() instanceof EntryType)) {
                continue;
            }
            EntryType item = (EntryType) ((EntryProp) p).getItemType();
            Map<String, DynamicObjectCollection> byParent = new LinkedHashMap<>();
            List<Object> keys = new ArrayList<>();
            for (Object o : objs) {
                DynamicObject parent = (DynamicObject) o;
                DynamicObjectCollection rows = new DynamicObjectCollection(item, parent);
                parent.set(p.getName(), rows);
                byParent.put(key(parent.getPkValue()), rows);
                keys.add(parent.getPkValue());
            }
            for (Object[] r : readRows(item, item.getForeignKeyAlias(), keys, true)) {
                byParent.get(key(r[0])).add((DynamicObject) r[1]);
            }
        }
    }

    // ------------------------------------------------------------------ write

    /** Inserts the objects without a stored row, updates the others (entries are rewritten). */
    public static void save(IDataEntityType type, Object[] objs) {
        if (objs == null) {
            return;
        }
        for (Object o : objs) {
            if (o != null) {
                saveOne(type, o, null, null);
            }
        }
        DataEntityCacheManager.removeEntity(type.getName());
    }

    private static void saveOne(IDataEntityType type, Object obj, String fkColumn, Object parentKey) {
        ISimpleProperty pk = primaryKey(type);
        Object id = pk.getValue(obj);
        if (emptyKey(id)) {
            long newId = DB.genGlobalLongId();
            id = convert(javaType(pk) == String.class ? String.valueOf(newId) : newId, javaType(pk));
            pk.setValue(obj, id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : stored(type)) {
            if (p != pk) {
                columns.add(p.getAlias());
                values.add(toDb(p.getValue(obj)));
            }
        }
        if (fkColumn != null) {
            columns.add(fkColumn);
            values.add(parentKey);
        }
        Object dbId = toDb(id);
        boolean exists = DB.query(route(type), "SELECT COUNT(1) FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " = ?",
                new Object[] {dbId}, rs -> rs.next() && rs.getLong(1) > 0);
        if (exists) {
            if (!columns.isEmpty()) {
                StringBuilder sql = new StringBuilder("UPDATE ").append(type.getAlias()).append(" SET ");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
                }
                sql.append(" WHERE ").append(pk.getAlias()).append(" = ?");
                values.add(dbId);
                DB.execute(route(type), sql.toString(), values.toArray());
            }
        } else {
            columns.add(0, pk.getAlias());
            values.add(0, dbId);
            DB.execute(route(type), "INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES ("
                    + placeholders(columns.size()) + ")", values.toArray());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntryType) {
                EntryType item = (EntryType) ((EntryProp) p).getItemType();
                DB.execute(route(item), "DELETE FROM " + item.getAlias() + " WHERE " + item.getForeignKeyAlias() + " = ?",
                        new Object[] {dbId});
                Object rows = p.getValue(obj);
                if (rows instanceof Collection) {
                    for (Object row : (Collection<?>) rows) {
                        saveOne(item, row, item.getForeignKeyAlias(), dbId);
                    }
                }
            }
        }
    }

    /** Deletes the rows of the primary keys, with their entry rows. */
    public static void delete(IDataEntityType type, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return;
        }
        Object[] keys = new Object[pks.length];
        for (int i = 0; i < pks.length; i++) {
            keys[i] = toDb(pks[i]);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntryType) {
                EntryType item = (EntryType) ((EntryProp) p).getItemType();
                DB.execute(route(item), "DELETE FROM " + item.getAlias() + " WHERE " + item.getForeignKeyAlias() + " IN ("
                        + placeholders(keys.length) + ")", keys);
            }
        }
        DB.execute(route(type), "DELETE FROM " + type.getAlias() + " WHERE " + primaryKey(type).getAlias() + " IN ("
                + placeholders(keys.length) + ")", keys);
        DataEntityCacheManager.removeEntity(type.getName());
    }

    // ------------------------------------------------------------------ query

    /** A query result: the select keys and the rows of values, in select order. */
    public static final class Result {
        public final List<String> keys = new ArrayList<>();
        public final List<IDataEntityProperty> properties = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    /**
     * Runs a query of an entity: selectFields are comma-separated property paths (optionally
     * "path as key"), the filters are joined by AND, orderBy is comma-separated "path [asc|desc]",
     * top > 0 limits the rows.
     */
    public static Result query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top, boolean distinct) {
        MainEntityType type = entity(entityName);
        SqlQuery q = new SqlQuery(type);
        Result result = new Result();
        StringBuilder select = new StringBuilder();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String key = f;
            String[] as = f.split("(?i)\\s+as\\s+");
            if (as.length == 2) {
                f = as[0].trim();
                key = as[1].trim();
            }
            SqlQuery.Column c = q.resolve(f);
            select.append(select.length() == 0 ? "" : ", ").append(c.expr);
            result.keys.add(key);
            result.properties.add(c.property);
        }
        String where = q.where(filters);
        StringBuilder sql = new StringBuilder("SELECT ").append(distinct ? "DISTINCT " : "").append(select);
        String order = q.orderBy(orderBy);
        sql.append(" FROM ").append(q.from());
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        sql.append(order);
        if (top > 0) {
            sql.append(" FETCH FIRST ").append(top).append(" ROWS ONLY");
        }
        DB.query(route(type), sql.toString(), q.params().toArray(), (ResultSet rs) -> {
            while (rs.next()) {
                Object[] row = new Object[result.keys.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = convert(rs.getObject(i + 1), javaType(result.properties.get(i)));
                }
                result.rows.add(row);
            }
            return null;
        });
        return result;
    }

    /** The values of an "in" filter. */
    static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }
}
