package kd.bos.metadata.print.control;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in of the platform's print template control: id, key and name. */
public class BaseControl {
    private String id;
    private String key;
    private LocaleString name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
}
