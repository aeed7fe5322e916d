package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in of the platform's entity metadata cache: the entity types of the definitions file
 * {@code /entities.txt} (format in its header and the README), built once per process.
 */
public class EntityMetadataCache {
    public static final String DEFINITIONS = "/entities.txt";
    private static volatile Map<String, MainEntityType> types;

    /** The entity type of the number, or null when no entity of that number is defined. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return entityNumber == null ? null : types().get(entityNumber.toLowerCase());
    }

    /** The entity type with only the given properties (and the primary key). */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        MainEntityType type = getDataEntityType(entityNumber);
        if (type == null) {
            throw new KDException(new ErrorCode("entity.notFound", "entity %s is not defined"), entityNumber);
        }
        return type.getSubEntityType(properties);
    }

    private static Map<String, MainEntityType> types() {
        Map<String, MainEntityType> t = types;
        if (t == null) {
            synchronized (EntityMetadataCache.class) {
                if (types == null) {
                    types = read();
                }
                t = types;
            }
        }
        return t;
    }

    private static Map<String, MainEntityType> read() {
        Map<String, MainEntityType> map = new LinkedHashMap<>();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream(DEFINITIONS)) {
            if (in == null) {
                return map;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            MainEntityType entity = null;
            EntityType current = null;
            String line;
            int no = 0;
            while ((line = reader.readLine()) != null) {
                no++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                List<String> words = new ArrayList<>(Arrays.asList(line.split("\\s+")));
                String kind = words.get(0);
                try {
                    if ("entity".equals(kind)) {
                        finish(current, entity);
                        finish(entity, entity);
                        entity = newEntity(words);
                        current = entity;
                        map.put(entity.getName().toLowerCase(), entity);
                    } else if ("entry".equals(kind)) {
                        finish(current, entity);
                        EntryType entry = new EntryType(words.get(1));
                        entry.setAlias(words.get(2));
                        entry.setForeignKeyAlias(words.get(3));
                        entry.setDBRouteKey(entity.getDBRouteKey());
                        entry.setParent(entity);
                        EntryProp prop = new EntryProp();
                        prop.setName(words.get(1));
                        prop.setItemType(entry);
                        entity.addProperty(prop);
                        current = entry;
                    } else if ("end".equals(kind)) {
                        finish(current, entity);
                        current = entity;
                    } else if ("field".equals(kind)) {
                        current.addProperty(newField(words));
                    } else {
                        throw new IllegalArgumentException("unknown line kind " + kind);
                    }
                } catch (RuntimeException e) {
                    throw new IllegalStateException(DEFINITIONS + " line " + no + ": " + line + ": " + e.getMessage(), e);
                }
            }
            finish(current, entity);
            finish(entity, entity);
        } catch (IOException e) {
            throw new IllegalStateException(DEFINITIONS + ": " + e.getMessage(), e);
        }
        return map;
    }

    private static MainEntityType newEntity(List<String> words) {
        Map<String, List<String>> opts = options(words, 3);
        boolean basedata = opts.containsKey("kind") && "basedata".equals(opts.get("kind").get(0));
        MainEntityType entity = basedata ? new BasedataEntityType(words.get(1)) : new MainEntityType(words.get(1));
        entity.setAlias(words.get(2));
        if (opts.containsKey("route")) {
            entity.setDBRouteKey(opts.get("route").get(0));
        }
        if (basedata && opts.containsKey("controller")) {
            ((BasedataEntityType) entity).setBasedataControllersProp(opts.get("controller"));
        }
        return entity;
    }

    /** Adds the default primary key "id" (column FID, or FENTRYID of an entry) when none is declared. */
    private static void finish(EntityType type, MainEntityType entity) {
        if (type != null && type.getPrimaryKey() == null) {
            FieldProp id = new FieldProp("id", type == entity ? "FID" : "FENTRYID", Long.class);
            id.setPrimaryKey(true);
            id.setDbType(java.sql.Types.BIGINT);
            type.getProperties().add(0, id);
            id.setParent(type);
        }
    }

    private static DynamicProperty newField(List<String> words) {
        String name = words.get(1);
        String column = words.get(2);
        String type = words.get(3).toLowerCase();
        Map<String, List<String>> opts = options(words, 4);
        DynamicProperty prop;
        switch (type) {
            case "basedata":
                BasedataProp bp = new BasedataProp();
                bp.setBaseEntityId(required(opts, "ref"));
                prop = bp;
                break;
            case "itemclass":
                ItemClassProp ip = new ItemClassProp();
                ip.setTypePropName(required(opts, "typeprop"));
                prop = ip;
                break;
            case "itemclasstype":
                ItemClassTypeProp tp = new ItemClassTypeProp();
                tp.setBaseEntityIds(new ArrayList<>(Arrays.asList(required(opts, "types").split(","))));
                prop = tp;
                break;
            case "decimal":
                prop = new DecimalProp();
                break;
            default:
                FieldProp fp = new FieldProp();
                fp.setPropertyType(javaType(type));
                fp.setDbType(dbType(type));
                fp.setPrimaryKey(opts.containsKey("pk"));
                if (opts.containsKey("default")) {
                    fp.setDefaultValue(kd.bos.orm.impl.OrmEngine.convert(opts.get("default").get(0), fp.getPropertyType()));
                }
                prop = fp;
        }
        prop.setName(name);
        prop.setAlias(column);
        return prop;
    }

    private static String required(Map<String, List<String>> opts, String key) {
        if (!opts.containsKey(key)) {
            throw new IllegalArgumentException(key + "= is required");
        }
        return String.join(",", opts.get(key));
    }

    private static Class<?> javaType(String type) {
        switch (type) {
            case "string":
            case "text":
                return String.class;
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "decimal":
                return BigDecimal.class;
            default:
                throw new IllegalArgumentException("unknown field type " + type);
        }
    }

    private static int dbType(String type) {
        switch (type) {
            case "text":
                return java.sql.Types.NCLOB;
            case "long":
                return java.sql.Types.BIGINT;
            case "int":
                return java.sql.Types.INTEGER;
            case "boolean":
                return java.sql.Types.CHAR;
            case "date":
                return java.sql.Types.TIMESTAMP;
            default:
                return java.sql.Types.VARCHAR;
        }
    }

    /** Words from index start as key=value options (a key may repeat) or bare flags. */
    private static Map<String, List<String>> options(List<String> words, int start) {
        Map<String, List<String>> opts = new LinkedHashMap<>();
        for (int i = start; i < words.size(); i++) {
            String w = words.get(i);
            int eq = w.indexOf('=');
            String key = eq < 0 ? w : w.substring(0, eq);
            opts.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : w.substring(eq + 1));
        }
        return opts;
    }
}
