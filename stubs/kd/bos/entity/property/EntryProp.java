package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** Stand-in of the platform's entry property: the rows of an entry (EntryType) of the entity. */
public class EntryProp extends DynamicCollectionProperty {
}
