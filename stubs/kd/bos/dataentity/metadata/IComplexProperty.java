package kd.bos.dataentity.metadata;

/** Stand-in of a complex property: one referenced data entity. */
public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
