package kd.bos.metadata.domainmodel;

import java.util.Map;

/** Stand-in of a designer property of an element type: its name, linkage action and hide setting. */
public class Property {
    private String propertyName;
    private Map<String, Object> action;
    private Map<String, Object> hide;

    public String getPropertyName() { return propertyName; }
    public void setPropertyName(String propertyName) { this.propertyName = propertyName; }
    public Map<String, Object> getAction() { return action; }
    public void setAction(Map<String, Object> action) { this.action = action; }
    public Map<String, Object> getHide() { return hide; }
    public void setHide(Map<String, Object> hide) { this.hide = hide; }
}
