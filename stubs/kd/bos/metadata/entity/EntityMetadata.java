package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;

/** Stand-in of the platform's entity metadata: main table, items (fields and entries) and operations. */
public class EntityMetadata extends AbstractMetadata {
    private String tableName;
    private List<EntityItem> items = new ArrayList<>();
    private List<Operation> operations = new ArrayList<>();
    private String dbRoute;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public List<EntityItem> getItems() { return items; }
    public void setItems(List<EntityItem> items) { this.items = items; }
    public List<Operation> getOperations() { return operations; }
    public void setOperations(List<Operation> operations) { this.operations = operations; }
    public String getDbRoute() { return dbRoute; }
    public void setDbRoute(String dbRoute) { this.dbRoute = dbRoute; }

    /** The route key of the entity's database. */
    public String getDBRouteKey() { return dbRoute; }

    /**
     * Gives a new wrapper on each call, whose only effect is to set dbRoute on this metadata. In
     * the platform, the root entity is the first of the metadata's items.
     */
    public MainEntity getRootEntity() { return new MainEntity(this); }

    @Override
    public DesignMeta convertToDesignMeta(String xml) {
        return fillDesignMeta(new DesignEntityMeta(), xml);
    }

    @Override
    public DesignMetaL convertToDesignMetaL(String localeId, String xml) {
        return fillDesignMetaL(new DesignEntityMetaL(), localeId, xml);
    }
}
