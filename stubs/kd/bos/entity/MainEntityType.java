package kd.bos.entity;

/** Stand-in of the platform's main entity type (a bill or other top-level entity). */
public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    @Override
    protected EntityType newEmpty() {
        return new MainEntityType(getName());
    }
}
