package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of an element type of a domain model (a control or field kind, id e.g. "SpreadAp"): its designer properties. */
public class ElementType {
    private String id;
    private String name;
    private List<Property> properties = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Property> getProperties() { return properties; }
    public void setProperties(List<Property> properties) { this.properties = properties; }
}
