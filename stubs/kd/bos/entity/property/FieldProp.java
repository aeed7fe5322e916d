package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Stand-in of the platform's field property: one column of a Java type (String, Long, Integer, Boolean, BigDecimal, Date). */
public class FieldProp extends DynamicSimpleProperty {

    public FieldProp() {
    }

    public FieldProp(String name, String alias, Class<?> type) {
        setName(name);
        setAlias(alias);
        setPropertyType(type);
    }
}
