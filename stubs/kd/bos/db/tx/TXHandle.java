package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in of a transaction scope. A scope that owns its connection commits it on close, or rolls
 * it back when marked; a joined scope leaves that to its owner.
 */
public class TXHandle implements AutoCloseable {
    final Connection connection;
    final boolean owner;
    private boolean rollback;
    private TXHandle joined;

    TXHandle(Connection connection, boolean owner) {
        this.connection = connection;
        this.owner = owner;
    }

    TXHandle join(TXHandle outer) {
        this.joined = outer;
        return this;
    }

    public void markRollback() {
        rollback = true;
        if (joined != null) {
            joined.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.pop(this);
        if (owner && connection != null) {
            try {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
