package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.OrmEngine;

/** Stand-in of the platform's business data writer: inserts or updates rows of data entities, deletes by key. */
public class BusinessDataWriter {

    /** Saves the objects: new keys are generated for objects without one; returns the objects. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        OrmEngine.save(type, dataEntities);
        return dataEntities;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        OrmEngine.delete(type, pks);
    }
}
