package kd.bos.form;

/** Stand-in of the platform's runtime form configuration, from the form definitions. */
public class FormConfig {
    private String formId;
    private String caption;
    private String type;
    private String entityTypeId;
    private String appId;
    private String modelType;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    /** The kind of page: bill, form, list, mobile or mobilelist. */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getEntityTypeId() { return entityTypeId; }
    public void setEntityTypeId(String entityTypeId) { this.entityTypeId = entityTypeId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
}
