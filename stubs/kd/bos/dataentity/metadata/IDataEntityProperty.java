package kd.bos.dataentity.metadata;

/** Stand-in of the platform's data entity property: name, column (alias), value access. */
public interface IDataEntityProperty {
    String getName();

    /** The column of the property; blank for a property that is not stored. */
    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    default void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    default boolean isDbIgnore() {
        return getAlias() == null || getAlias().trim().isEmpty();
    }
}
