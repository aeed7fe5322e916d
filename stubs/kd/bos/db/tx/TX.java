package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

/** Stand-in of the platform's transactions, over JDBC connections of the DB stand-in. */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        TXHandle outer = STACK.get().peek();
        if (outer != null && outer.connection != null) {
            return push(new TXHandle(outer.connection, false).join(outer));
        }
        return requiresNew(name);
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        Connection c = DB.openConnection();
        try {
            c.setAutoCommit(false);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return push(new TXHandle(c, true));
    }

    public static TXHandle notSupported() {
        return notSupported(null);
    }

    public static TXHandle notSupported(String name) {
        return push(new TXHandle(null, false));
    }

    public static void setResponseException(Throwable e) {
    }

    /** The connection of the innermost transaction of this thread, or null outside one. */
    public static Connection currentConnection() {
        TXHandle h = STACK.get().peek();
        return h == null ? null : h.connection;
    }

    /** A statement that failed inside a transaction dooms it: it rolls back on close. */
    public static void markCurrentRollback() {
        TXHandle h = STACK.get().peek();
        if (h != null && h.connection != null) {
            h.markRollback();
        }
    }

    private static TXHandle push(TXHandle h) {
        STACK.get().push(h);
        return h;
    }

    static void pop(TXHandle h) {
        STACK.get().remove(h);
    }
}
