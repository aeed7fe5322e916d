package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/** Stand-in of the platform's entity type: a dynamic object type of the entity definitions (entities.txt). */
public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The property of this name, also among the entries' fields. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty c : getProperties()) {
            if (c instanceof EntryProp && ((EntryProp) c).getItemType() instanceof EntityType) {
                p = ((EntityType) ((EntryProp) c).getItemType()).findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    protected EntityType newEmpty() {
        return new EntityType(getName());
    }

    /**
     * A type with only the given properties (the first part of dotted names), always the primary
     * key, and of entries the named fields.
     */
    public EntityType getSubEntityType(Collection<String> properties) {
        EntityType sub = newEmpty();
        sub.setAlias(getAlias());
        sub.setDBRouteKey(getDBRouteKey());
        sub.setParent(getParent());
        for (IDataEntityProperty p : getProperties()) {
            boolean pk = getPrimaryKey() == p;
            if (pk || contains(properties, p.getName())) {
                sub.addProperty(((DynamicProperty) p).copy());
            } else if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p).getItemType();
                boolean any = false;
                for (IDataEntityProperty ip : item.getProperties()) {
                    any |= contains(properties, ip.getName());
                }
                if (any) {
                    EntryProp copy = (EntryProp) ((DynamicProperty) p).copy();
                    EntityType subItem = item.getSubEntityType(properties);
                    subItem.setParent(sub);
                    copy.setItemType(subItem);
                    sub.addProperty(copy);
                }
            }
        }
        return sub;
    }

    private static boolean contains(Collection<String> properties, String name) {
        for (String s : properties) {
            String first = s.trim();
            int dot = first.indexOf('.');
            if (dot > 0) {
                first = first.substring(0, dot);
            }
            if (first.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
