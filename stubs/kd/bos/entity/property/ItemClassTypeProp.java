package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the platform's item-class type field property: holds an entity number out of getBaseEntityIds. */
public class ItemClassTypeProp extends FieldProp {
    private List<String> baseEntityIds = new ArrayList<>();

    public ItemClassTypeProp() {
        setPropertyType(String.class);
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
