package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in of the platform's basedata field property: the column holds the primary key of a row
 * of the referenced entity (getBaseEntityId), loaded as that entity's DynamicObject.
 */
public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public IDataEntityType getComplexType() {
        IDataEntityType t = super.getComplexType();
        if (t == null && baseEntityId != null && !baseEntityId.isEmpty()) {
            t = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return t;
    }
}
