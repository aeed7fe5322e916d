package kd.bos.metadata.entity;

/** Stand-in of the root entity of entity metadata: sets the metadata's database route. */
public class MainEntity {
    private final EntityMetadata owner;

    MainEntity(EntityMetadata owner) {
        this.owner = owner;
    }

    public void setdbRoute(String dbRoute) {
        owner.setDbRoute(dbRoute);
    }
}
