package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in of the platform's DB access: runs the given SQL through JDBC on the one database of the
 * setting "db.url" (default an H2 file database under target/), inside the thread's transaction
 * where there is one (a failing statement marks it for rollback). Parameters bind by position; a
 * SqlParameter binds its value.
 */
public class DB {
    public static final String DEFAULT_URL = "jdbc:h2:file:./target/hostdb;MODE=MSSQLServer;AUTO_SERVER=TRUE";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    public static String url() {
        return System.getProperty("db.url", DEFAULT_URL);
    }

    public static Connection openConnection() {
        try {
            return DriverManager.getConnection(url(), System.getProperty("db.user", "sa"), System.getProperty("db.password", ""));
        } catch (SQLException e) {
            throw dbError(e, "connect");
        }
    }

    /** The platform's dialect marks, read as the database's own SQL. */
    public static String translate(String sql) {
        return translateKsql(sql.replace("/*dialect*/", "").trim());
    }

    private static final java.util.regex.Pattern KSQL_ADD_COLUMN = java.util.regex.Pattern.compile(
            "(?is)IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERCOLUMNS\\s+WHERE\\s+.*?\\)"
            + "\\s*ALTER\\s+TABLE\\s+(\\w+)\\s+ADD\\s*(?:\\((.*)\\)|(.*?))\\s*;?");
    private static final java.util.regex.Pattern KSQL_CREATE_TABLE = java.util.regex.Pattern.compile(
            "(?is)IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+.*?\\)"
            + "\\s*CREATE\\s+TABLE\\s+(.*?)\\s*;?");

    /**
     * The platform's KSQL conditional DDL, as the platform translates it for the database: a column
     * added when KSQL_USERCOLUMNS lacks it, a table created when KSQL_USERTABLES lacks it.
     */
    private static String translateKsql(String sql) {
        java.util.regex.Matcher m = KSQL_ADD_COLUMN.matcher(sql);
        if (m.matches()) {
            return "ALTER TABLE " + m.group(1) + " ADD COLUMN IF NOT EXISTS " + (m.group(2) != null ? m.group(2) : m.group(3)).trim();
        }
        m = KSQL_CREATE_TABLE.matcher(sql);
        if (m.matches()) {
            return "CREATE TABLE IF NOT EXISTS " + m.group(1);
        }
        return sql;
    }

    /** The type of the database behind a route, from the connection URL (H2 by its compatibility mode); null when it is none of them. */
    public static DBType getDBType(DBRoute route) {
        String url = url().toLowerCase(java.util.Locale.ENGLISH);
        String[][] kinds = {{"mssqlserver", "sqlserver"}, {"oracle", "oracle"}, {"mysql", "mysql"}, {"postgresql", "postgresql"}};
        for (String[] kind : kinds) {
            if (url.startsWith("jdbc:h2:") ? url.contains("mode=" + kind[0]) : url.startsWith("jdbc:" + kind[1])) {
                for (DBType t : DBType.values()) {
                    if (t.name().equalsIgnoreCase(kind[1])) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    private static final ThreadLocal<Boolean> IGNORE_CONNECTION_COUNT = ThreadLocal.withInitial(() -> false);

    /**
     * The platform caps the connections a thread holds at once; parallel rebuilds turn the check off
     * for their thread. This stand-in opens one connection per statement, so there is no cap: only the flag is kept.
     */
    public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean ignore) {
        IGNORE_CONNECTION_COUNT.set(ignore);
    }

    /** A scope in which the statements of this thread run with the given timeout in seconds. */
    public static kd.bos.xdb.QueryTimeout timeout(int seconds) {
        return new kd.bos.xdb.QueryTimeout(seconds);
    }

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T withConnection(String sql, Work<T> work) {
        Connection tx = TX.currentConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = openConnection()) {
                return work.run(c);
            }
        } catch (Exception e) {
            if (tx != null) {
                TX.markCurrentRollback();
            }
            throw e instanceof KDException ? (KDException) e : dbError(e, sql);
        }
    }

    private static KDException dbError(Exception e, String sql) {
        return new KDException(e, new ErrorCode("db.sqlError", "%s: %s"), e.getMessage(), sql);
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (kd.bos.xdb.QueryTimeout.current() > 0) {
            ps.setQueryTimeout(kd.bos.xdb.QueryTimeout.current());
        }
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof kd.bos.dataentity.SqlParameter) {
                v = ((kd.bos.dataentity.SqlParameter) v).getValue();
            }
            if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String text = translate(sql);
        return withConnection(text, c -> {
            try (PreparedStatement ps = c.prepareStatement(text)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSQL(), builder.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::of);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        String text = translate(sql);
        return withConnection(text, c -> {
            try (PreparedStatement ps = c.prepareStatement(text)) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        String text = translate(sql);
        return withConnection(text, c -> {
            try (PreparedStatement ps = c.prepareStatement(text)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return withConnection(tableName, c -> {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, null, tableName.toUpperCase(), null)) {
                return rs.next();
            }
        });
    }

    public static boolean existColumn(DBRoute route, String tableName, String columnName) {
        return withConnection(tableName, c -> {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, tableName.toUpperCase(), columnName.toUpperCase())) {
                return rs.next();
            }
        });
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
