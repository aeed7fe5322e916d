package kd.bos.entity;

/** Stand-in of the platform's entry type: rows in their own table, tied to the parent by a column. */
public class EntryType extends EntityType {
    private String foreignKeyAlias;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** The column of the entry table holding the parent's primary key. */
    public String getForeignKeyAlias() {
        return foreignKeyAlias;
    }

    public void setForeignKeyAlias(String foreignKeyAlias) {
        this.foreignKeyAlias = foreignKeyAlias;
    }

    @Override
    protected EntityType newEmpty() {
        EntryType t = new EntryType(getName());
        t.foreignKeyAlias = foreignKeyAlias;
        return t;
    }
}
