package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** Stand-in of the platform's type of an annotated Java class (see OrmUtils): its table and column getters. */
public class DataEntityType implements IDataEntityType {
    private final Class<?> javaType;
    private final String name;
    private final String alias;
    private final String dbRouteKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DataEntityType(Class<?> javaType, String name, String alias, String dbRouteKey) {
        this.javaType = javaType;
        this.name = name;
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
    }

    public Class<?> getJavaType() {
        return javaType;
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
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey()) {
                return (ISimpleProperty) p;
            }
        }
        return null;
    }

    @Override
    public IDataEntityType getParent() {
        return null;
    }

    @Override
    public Object createInstance() {
        try {
            return javaType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + javaType.getName(), e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
