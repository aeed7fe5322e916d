package kd.bos.dataentity.serialization.args;

/** Stand-in of the platform's diff event of an element being edited: the object and the description. */
public class EditElementArgs {
    private final Object baseEntity;
    private final StringBuilder desc;

    public EditElementArgs(Object baseEntity, StringBuilder desc) {
        this.baseEntity = baseEntity;
        this.desc = desc;
    }

    public Object getBaseEntity() {
        return baseEntity;
    }

    public StringBuilder getDesc() {
        return desc;
    }
}
