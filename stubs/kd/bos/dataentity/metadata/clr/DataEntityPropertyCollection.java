package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in of the platform's property collection: properties in order, found by name in any case. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The collection properties; with includeChildren, also those of the item types below. */
    public List<ICollectionProperty> getCollectionProperties(boolean includeChildren) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty) {
                ICollectionProperty cp = (ICollectionProperty) p;
                list.add(cp);
                if (includeChildren && cp.getItemType() != null) {
                    list.addAll(cp.getItemType().getProperties().getCollectionProperties(true));
                }
            }
        }
        return list;
    }

    public List<IComplexProperty> getComplexProperties() {
        List<IComplexProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof IComplexProperty) {
                list.add((IComplexProperty) p);
            }
        }
        return list;
    }
}
