package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in of an operation in entity metadata: key, operation type ("save", "submit", "audit", ...) and name. */
public class Operation {
    private String id;
    private String key;
    private String operationType;
    private LocaleString name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getOperationType() { return operationType; }
    public void setOperationType(String operationType) { this.operationType = operationType; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
}
