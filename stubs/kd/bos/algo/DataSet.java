package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in of the platform's data set: the rows of a query, read once. */
public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    static DataSet of(ResultSet rs) throws SQLException {
        List<Row> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof java.sql.Clob) {
                    v = rs.getString(i);
                }
                values.put(md.getColumnLabel(i), v);
            }
            rows.add(values::get);
        }
        return of(rows);
    }

    static DataSet of(List<Row> rows) {
        Iterator<Row> it = rows.iterator();
        return new DataSet() {
            public boolean hasNext() { return it.hasNext(); }
            public Row next() { return it.next(); }
            public void close() { }
        };
    }
}
