package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Stand-in of the platform's data entity type: a named type with a table (alias) and properties. */
public interface IDataEntityType {
    String getName();

    /** The table of the type. */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    IDataEntityType getParent();

    /** Route key of the type's database. */
    String getDBRouteKey();

    Object createInstance();
}
