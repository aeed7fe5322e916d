package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of the platform's control appearance in form metadata. The items of a form are flat and
 * hang together by parentId (blank: top level). type is the client type ("toolbar", "baritem",
 * "menuitem", "button", "field", "entrygrid", "container", ...); operationKey is the operation a
 * bar item or button runs; lock the field's lock bits.
 */
public class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private String type;
    private String operationKey;
    private Integer lock;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public Integer getLock() { return lock; }
    public void setLock(Integer lock) { this.lock = lock; }
}
