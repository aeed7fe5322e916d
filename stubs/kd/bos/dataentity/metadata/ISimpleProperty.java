package kd.bos.dataentity.metadata;

/** Stand-in of a simple (column) property. */
public interface ISimpleProperty extends IDataEntityProperty {
    boolean isPrimaryKey();

    /** java.sql.Types code of the column. */
    int getDbType();
}
