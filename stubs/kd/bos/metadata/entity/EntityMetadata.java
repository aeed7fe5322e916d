package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

/** Stand-in of the platform's entity metadata: main table, items (fields and entries) and operations. */
public class EntityMetadata extends AbstractMetadata {
    private String tableName;
    private List<EntityItem> items = new ArrayList<>();
    private List<Operation> operations = new ArrayList<>();

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public List<EntityItem> getItems() { return items; }
    public void setItems(List<EntityItem> items) { this.items = items; }
    public List<Operation> getOperations() { return operations; }
    public void setOperations(List<Operation> operations) { this.operations = operations; }
}
