package kd.bos.orm.query;

/** Stand-in of the platform's distinct option: rows repeated by entry joins come once. */
public class WithEntityEntryDistinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
