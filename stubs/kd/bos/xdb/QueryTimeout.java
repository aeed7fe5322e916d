package kd.bos.xdb;

/**
 * Stand-in of the platform's statement timeout scope: while open, statements of this thread run
 * with the given timeout (see DB.timeout); closing restores the previous one.
 */
public class QueryTimeout implements AutoCloseable {
    private static final ThreadLocal<Integer> SECONDS = new ThreadLocal<>();

    private final Integer previous;

    public QueryTimeout(int seconds) {
        this.previous = SECONDS.get();
        SECONDS.set(seconds);
    }

    /** The timeout in seconds of the open scope of this thread, 0 for none. */
    public static int current() {
        Integer s = SECONDS.get();
        return s == null ? 0 : s;
    }

    @Override
    public void close() {
        if (previous == null) {
            SECONDS.remove();
        } else {
            SECONDS.set(previous);
        }
    }
}
