package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in of the platform's query filter: property (a field name, or a dotted path through
 * basedata fields and entries), compare operator ("=", "!=", "<>", ">", ">=", "<", "<=", "in",
 * "not in", "like", "not like", "is null", "is not null") and value, with and/or nested filters.
 * The ORM stand-in turns it into SQL over the entity's tables.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String AND = "AND";
    public static final String OR = "OR";

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** With isExpressValue, the value is another property path compared with this one. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expressValue = isExpressValue;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(AND, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(OR, filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    /** The nested filters; with includeChildren, also those nested in them. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> list = new ArrayList<>(nests);
        if (includeChildren) {
            for (QFilterNest n : nests) {
                list.addAll(n.getFilter().getNests(true));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!nests.isEmpty()) {
            sb.append('(');
        }
        sb.append(property).append(' ').append(cp).append(' ');
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            sb.append(list);
        } else if (value instanceof String) {
            sb.append('\'').append(value).append('\'');
        } else if (value instanceof Collection) {
            sb.append(new ArrayList<>((Collection<?>) value));
        } else {
            sb.append(value);
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(' ').append(n.getFilter());
        }
        if (!nests.isEmpty()) {
            sb.append(')');
        }
        return sb.toString();
    }

    /** One nested filter and how it joins ("AND" or "OR"). */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + ' ' + filter;
        }
    }
}
