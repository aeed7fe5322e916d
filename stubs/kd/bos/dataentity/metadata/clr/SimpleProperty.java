package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** Stand-in of a simple property of an annotated Java class: a getter/setter pair and its column. */
public class SimpleProperty implements ISimpleProperty {
    private final String name;
    private final String alias;
    private final boolean primaryKey;
    private final int dbType;
    private final Method getter;
    private final Method setter;
    private final IDataEntityType parent;

    public SimpleProperty(IDataEntityType parent, String name, String alias, boolean primaryKey, int dbType,
            Method getter, Method setter) {
        this.parent = parent;
        this.name = name;
        this.alias = alias;
        this.primaryKey = primaryKey;
        this.dbType = dbType;
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    @Override
    public int getDbType() {
        return dbType;
    }

    @Override
    public Class<?> getPropertyType() {
        return getter.getReturnType();
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        try {
            return getter.invoke(dataEntity);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("get " + name, e);
        }
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        if (setter == null) {
            return;
        }
        try {
            setter.invoke(dataEntity, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("set " + name, e);
        }
    }

    /** The Java type the setter takes (for converting column values). */
    public Class<?> getSetterType() {
        return setter == null ? getPropertyType() : setter.getParameterTypes()[0];
    }

    @Override
    public String toString() {
        return name;
    }
}
