package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.EntityMetadata;

/** Stand-in of the platform's form metadata: its entity, its controls (flat, by parentId) and its plug-ins. */
public class FormMetadata extends AbstractMetadata {
    private String entityId;
    private List<ControlAp> items = new ArrayList<>();
    private List<Plugin> plugins = new ArrayList<>();
    private transient EntityMetadata entityMetadata;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public List<ControlAp> getItems() { return items; }
    public void setItems(List<ControlAp> items) { this.items = items; }
    public List<Plugin> getPlugins() { return plugins; }
    public void setPlugins(List<Plugin> plugins) { this.plugins = plugins; }

    /** The entity metadata read with the form (not part of the form's XML). */
    public EntityMetadata getEntityMetadata() { return entityMetadata; }
    public void bindEntityMetadata(EntityMetadata entityMetadata) { this.entityMetadata = entityMetadata; }
}
