package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of a toolbox category of a domain model type: the element types it shows. */
public class Category {
    private String id;
    private String name;
    private List<ElementType> elementTypes = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<ElementType> getElementTypes() { return elementTypes; }
    public void setElementTypes(List<ElementType> elementTypes) { this.elementTypes = elementTypes; }
}
