package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Stand-in of the platform's function type: the name a formula calls it by (id), its group,
 * multi-language name and description, and the BOSUDFunction class implementing it (none for the
 * engine's own IF, AND, OR, NOT).
 */
public class FunctionType {
    private String id;
    private String groupId;
    private String className;
    private LocaleString name = new LocaleString();
    private LocaleString desc = new LocaleString();

    @SimplePropertyAttribute
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @SimplePropertyAttribute
    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @SimplePropertyAttribute
    public LocaleString getDesc() {
        return desc;
    }

    public void setDesc(LocaleString desc) {
        this.desc = desc;
    }
}
