package kd.bos.dataentity.serialization;

import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of a serializable property of a metadata class (for DcxmlSerializer): a bean property
 * with getter and setter, named as its XML element ("Key", "Enabled"). A List property is a
 * collection of bound elements; text, number, boolean, enum and LocaleString properties are simple.
 */
public class DcProperty {
    private final String name;
    private final PropertyDescriptor descriptor;

    DcProperty(PropertyDescriptor descriptor) {
        String n = descriptor.getName();
        this.name = Character.toUpperCase(n.charAt(0)) + n.substring(1);
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return descriptor.getPropertyType();
    }

    public boolean isCollection() {
        return List.class.isAssignableFrom(getPropertyType());
    }

    public boolean isLocale() {
        return LocaleString.class.isAssignableFrom(getPropertyType());
    }

    static boolean isSerializable(Class<?> type) {
        return type != null && (List.class.isAssignableFrom(type) || LocaleString.class.isAssignableFrom(type)
                || !(Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type) || type.isArray())
                        && (type.isPrimitive() || type.isEnum() || Number.class.isAssignableFrom(type)
                                || type == String.class || type == Boolean.class || type == Character.class));
    }

    public Object getValue(Object entity) {
        try {
            return descriptor.getReadMethod().invoke(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name + ": " + e.getMessage(), e);
        }
    }

    public void setValue(Object entity, Object value) {
        try {
            descriptor.getWriteMethod().invoke(entity, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
