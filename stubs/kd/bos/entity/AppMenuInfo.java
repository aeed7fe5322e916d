package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in of the platform's app menu information (runtime). */
public class AppMenuInfo {
    private String id;
    private String appId;
    private short seq;
    private String formId;
    private String entityNumber;
    private String paramType;
    private String params;
    private String openType;
    private String permission;
    private String parentId;
    private String naviVector;
    private String shortcutIcon;
    private String data;
    private LocaleString name;
    private LocaleString description;
    private LocaleString formName;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public short getSeq() { return seq; }
    public void setSeq(short seq) { this.seq = seq; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getParamType() { return paramType; }
    public void setParamType(String paramType) { this.paramType = paramType; }
    public String getParams() { return params; }
    public void setParams(String params) { this.params = params; }
    public String getOpenType() { return openType; }
    public void setOpenType(String openType) { this.openType = openType; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getNaviVector() { return naviVector; }
    public void setNaviVector(String naviVector) { this.naviVector = naviVector; }
    public String getShortcutIcon() { return shortcutIcon; }
    public void setShortcutIcon(String shortcutIcon) { this.shortcutIcon = shortcutIcon; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    public LocaleString getFormName() { return formName; }
    public void setFormName(LocaleString formName) { this.formName = formName; }
}
