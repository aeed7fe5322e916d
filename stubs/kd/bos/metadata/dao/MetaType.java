package kd.bos.metadata.dao;

/** Stand-in of the platform's metadata kinds, as stored in the change log (FMETATYPE). */
public enum MetaType {
    Form(1), Entity(2), App(3), Cloud(4);

    private final int value;

    MetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
