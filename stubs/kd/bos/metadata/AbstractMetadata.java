package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of the platform's designer metadata base: id, key (the number), name, model type and app
 * of a form, entity or print template; serialized as dcxml (DcxmlSerializer).
 */
public abstract class AbstractMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String modelType;
    private String bizappId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
}
