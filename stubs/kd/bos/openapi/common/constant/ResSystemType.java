package kd.bos.openapi.common.constant;

/** Stand-in of the open platform's resource projects (the project of a text's resource key). */
public enum ResSystemType {
    PUB_FORM_PLUGIN("bos-open-formplugin");

    private final String type;

    ResSystemType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
