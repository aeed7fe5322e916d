package kd.bos.entity.botp.runtime;

/** Stand-in of the platform's table define: the table id of an entity's (entry) key. */
public class TableDefine {
    private String entityNumber;
    private String entityKey;
    private Long tableId;

    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public Long getTableId() { return tableId; }
    public void setTableId(Long tableId) { this.tableId = tableId; }
}
