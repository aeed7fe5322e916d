package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in: reads a JDBC result set into a value. */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
