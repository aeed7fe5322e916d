package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the platform's domain model type: what a designer offers for one kind of metadata
 * (bill, base data, ...): its element types by id and the toolbox categories that group them.
 */
public class DomainModelType {
    private String id;
    private String name;
    private List<Category> categories = new ArrayList<>();
    private Map<String, ElementType> elementTypes = new LinkedHashMap<>();

    /** The domain model type of the id (DomainModelTypeFactory: a new instance each time; null for a blank or unknown id). */
    public static DomainModelType getDomainModelType(String id, boolean fromCache) {
        return id == null || id.trim().isEmpty() ? null : kd.bos.metadata.domainmodel.define.DomainModelTypeFactory.getDomainModelType(id);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Category> getCategories() { return categories; }
    public void setCategories(List<Category> categories) { this.categories = categories; }
    public Map<String, ElementType> getElementTypes() { return elementTypes; }
    public void setElementTypes(Map<String, ElementType> elementTypes) { this.elementTypes = elementTypes; }
}
