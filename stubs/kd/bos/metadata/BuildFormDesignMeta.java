package kd.bos.metadata;

import java.io.Serializable;

/**
 * Stand-in of the platform's form design row as the rebuild sees it: id, number, model and
 * development type, master, parent (an extension's base form), the merged design version and, once
 * compared, the runtime version and database route of its app.
 */
public class BuildFormDesignMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String modelType;
    private String devType;
    private String masterId;
    private String parentId;
    private String mergeVersion;
    private String runtimeVer;
    private String dbRouteKey;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getMergeVersion() { return mergeVersion; }
    public void setMergeVersion(String mergeVersion) { this.mergeVersion = mergeVersion; }
    public String getRuntimeVer() { return runtimeVer; }
    public void setRuntimeVer(String runtimeVer) { this.runtimeVer = runtimeVer; }
    public String getDbRouteKey() { return dbRouteKey; }
    public void setDbRouteKey(String dbRouteKey) { this.dbRouteKey = dbRouteKey; }
}
