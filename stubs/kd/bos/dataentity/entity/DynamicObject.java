/*
 * Values sit in an insertion-ordered map; names are matched exactly first, then case-insensitively
 * against the stored keys, and a name not stored is added as given.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson2.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the platform's data entity: property values by name (found in any case, as the
 * platform's properties are), optionally of a DynamicObjectType whose properties it carries.
 */
public class DynamicObject {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObjectType dataEntityType;

    public DynamicObject() {
    }

    public DynamicObject(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public DynamicObject(DynamicObjectType type) {
        this.dataEntityType = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof ICollectionProperty) {
                    values.put(p.getName(), new DynamicObjectCollection((DynamicObjectType) ((ICollectionProperty) p).getItemType(), this));
                } else {
                    values.put(p.getName(), p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty
                            ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty) p).getDefaultValue() : null);
                }
            }
        }
    }

    private String key(String name) {
        if (name == null || values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return name;
    }

    public Object get(String name) {
        String k = key(name);
        // For "customer_id" with no such key but a "customer" property, a DynamicObject value
        // gives its key and any other value gives itself.
        if (!values.containsKey(k) && k != null && k.endsWith("_id") && containsProperty(k.substring(0, k.length() - 3))) {
            // "field_id" of a reference field: the referenced key
            Object ref = get(k.substring(0, k.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return values.get(k);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name));
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public Object getPkValue() {
        ISimpleProperty pk = dataEntityType == null ? null : dataEntityType.getPrimaryKey();
        return get(pk == null ? "id" : pk.getName());
    }

    /** The values, as the JSON of the object. */
    @JsonAnyGetter
    @JSONField(unwrapped = true)
    public Map<String, Object> getValueMap() {
        return values;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        return String.valueOf(v);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(LocaleString.defaultLocale(), String.valueOf(v));
    }

    /**
     * Null and blank give 0, booleans 1 or 0, references their key; other text must parse as a
     * decimal or NumberFormatException is thrown.
     */
    private Number number(String name) {
        Object v = get(name);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof DynamicObject) {
            return number(((DynamicObject) v).getPkValue());
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? 0 : new BigDecimal(s);
    }

    private static Number number(Object v) {
        return v instanceof Number ? (Number) v : v == null ? 0 : new BigDecimal(String.valueOf(v).trim());
    }

    public int getInt(String name) {
        return number(name).intValue();
    }

    public long getLong(String name) {
        return number(name).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(number(name)));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /**
     * A missing collection is created with the no-argument constructor and stored, so later reads
     * see the same list.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            set(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return (dataEntityType == null ? "" : dataEntityType.getName()) + values;
    }
}
