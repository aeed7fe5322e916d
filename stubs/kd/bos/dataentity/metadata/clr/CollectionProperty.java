package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/** Stand-in of a collection property of an annotated Java class: a list getter and the class of its items (not stored). */
public class CollectionProperty implements ICollectionProperty {
    private final IDataEntityType parent;
    private final String name;
    private final Method getter;
    private final Method setter;
    private final Class<?> itemType;

    public CollectionProperty(IDataEntityType parent, String name, Method getter, Method setter, Class<?> itemType) {
        this.parent = parent;
        this.name = name;
        this.getter = getter;
        this.setter = setter;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return null;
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
    public IDataEntityType getItemType() {
        return OrmUtils.getDataEntityType(itemType);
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

    @Override
    public String toString() {
        return name;
    }
}
