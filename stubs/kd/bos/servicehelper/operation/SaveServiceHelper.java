package kd.bos.servicehelper.operation;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in of the platform's save helper: saves data entities through the ORM. */
public class SaveServiceHelper {

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return BusinessDataWriter.save(type, dataEntities);
    }
}
