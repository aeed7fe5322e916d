package kd.bos.db;

/** Stand-in of the DB package's SQL parameter; binds like the dataentity one. */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }

    public SqlParameter(int dbType, Object value) {
        super(dbType, value);
    }

    /** A text value (VARCHAR). */
    public SqlParameter(String value) {
        super(java.sql.Types.VARCHAR, value);
    }
}
