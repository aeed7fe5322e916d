package kd.bos.metadata;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Stand-in of the platform's design metadata row of a form or entity: besides the base, its model
 * type, parent (extended metadata), master and development type ("2": an extension).
 */
public abstract class DesignMeta extends AbstractDesignMeta {
    private String modelType;
    private String parentId;
    private String masterId;
    private String devType;

    @SimplePropertyAttribute(alias = "FMODELTYPE")
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }

    @SimplePropertyAttribute(alias = "FPARENTID")
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }

    @SimplePropertyAttribute(alias = "FMASTERID")
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }

    @SimplePropertyAttribute(alias = "FDEVTYPE")
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
}
