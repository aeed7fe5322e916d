package kd.bos.entity.property;

/**
 * Stand-in of the platform's item-class (multi-class basedata) field property: the referenced
 * entity of a row is the value of the row's type property (getTypePropName, an ItemClassTypeProp).
 */
public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
