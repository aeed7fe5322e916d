package kd.bos.metadata.dao;

/** Stand-in of the platform's metadata category: which design table (and its language table) holds a metadata. */
public enum MetaCategory {
    Form("T_META_FORMDESIGN"),
    Entity("T_META_ENTITYDESIGN");

    private final String designTable;

    MetaCategory(String designTable) {
        this.designTable = designTable;
    }

    public String getDesignTable() {
        return designTable;
    }

    /** The table of the language rows (locale diffs). */
    public String getLangTable() {
        return designTable + "_L";
    }
}
