package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in of the platform's cloud information (runtime). */
public class CloudInfo {
    private String id;
    private int order;
    private String number;
    private LocaleString name;
    private LocaleString description;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
}
