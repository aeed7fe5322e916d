package kd.bos.metadata.form;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.metadata.DesignMeta;

/** Stand-in of the platform's form design row (T_META_FORMDESIGN): the form's XML and its entity. */
@DataEntityTypeAttribute(name = "DesignFormMeta", tableName = "T_META_FORMDESIGN", dbRouteKey = "sys.meta")
public class DesignFormMeta extends DesignMeta {
    private String entityId;

    @SimplePropertyAttribute(alias = "FENTITYID")
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
}
