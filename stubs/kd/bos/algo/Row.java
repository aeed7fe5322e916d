package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** Stand-in of a data set row: values by column name, in any case. */
public interface Row {
    Object get(String name);

    /** The value of the column at the index (from 0); rows of ORM queries answer it. */
    default Object get(int index) {
        throw new UnsupportedOperationException("row values by index");
    }

    default String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    default Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : ((Number) v).longValue();
    }

    default Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : ((Number) v).intValue();
    }

    default Boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v);
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    default BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : new BigDecimal(String.valueOf(v));
    }

    default Date getDate(String name) {
        return (Date) get(name);
    }
}
