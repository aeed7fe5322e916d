package kd.bos.dataentity.metadata;

/** Stand-in of a collection property: rows of an item type (entries). */
public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
