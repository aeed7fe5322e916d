package kd.bos.dataentity.serialization.args;

/** Stand-in of the platform's diff event of a collection item removed: the item and the description. */
public class RemoveElementArgs {
    private final Object removeEntity;
    private final StringBuilder desc;

    public RemoveElementArgs(Object removeEntity, StringBuilder desc) {
        this.removeEntity = removeEntity;
        this.desc = desc;
    }

    public Object getRemoveEntity() {
        return removeEntity;
    }

    public StringBuilder getDesc() {
        return desc;
    }
}
