package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of an entity metadata item: a field (type "text", "integer", "decimal", "date",
 * "basedata", ...) stored in column fieldName, or an entry (type "entryentity", table tableName);
 * parentId is the entry a field belongs to (blank: the main entity).
 */
public class EntityItem {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private String type;
    private String fieldName;
    private String tableName;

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
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
}
