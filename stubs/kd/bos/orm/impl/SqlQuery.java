package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in part of the ORM engine: the SQL of one entity query. Property paths resolve to columns;
 * a path through a basedata field joins the referenced entity's table, through an entry its table.
 */
final class SqlQuery {
    static final class Column {
        final String expr;
        final IDataEntityProperty property;

        Column(String expr, IDataEntityProperty property) {
            this.expr = expr;
            this.property = property;
        }
    }

    private final MainEntityType root;
    private final StringBuilder from = new StringBuilder();
    private final Map<String, String> joins = new HashMap<>();
    private final List<Object> params = new ArrayList<>();

    SqlQuery(MainEntityType root) {
        this.root = root;
        from.append(root.getAlias()).append(" T0");
        joins.put("", "T0");
    }

    String from() {
        return from.toString();
    }

    List<Object> params() {
        return params;
    }

    private String join(String path, String table, String column, String onExpr) {
        return joins.computeIfAbsent(path.toLowerCase(), k -> {
            String alias = "T" + joins.size();
            from.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
                    .append(column).append(" = ").append(onExpr);
            return alias;
        });
    }

    Column resolve(String path) {
        String[] parts = path.trim().split("\\.");
        EntityType type = root;
        String alias = "T0";
        String prefix = "";
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            boolean last = i == parts.length - 1;
            IDataEntityProperty p = type.getProperties().get(part);
            if (p == null) {
                // a field of an entry, named without its entry
                for (IDataEntityProperty c : type.getProperties()) {
                    if (c instanceof EntryProp && ((EntryProp) c).getItemType().getProperties().get(part) != null) {
                        EntryType item = (EntryType) ((EntryProp) c).getItemType();
                        alias = join(prefix + c.getName(), item.getAlias(), item.getForeignKeyAlias(),
                                alias + '.' + type.getPrimaryKey().getAlias());
                        prefix = prefix + c.getName() + '.';
                        type = item;
                        p = item.getProperties().get(part);
                        break;
                    }
                }
            }
            if (p == null) {
                throw OrmEngine.error("property %s of %s (path %s) is not defined", part, type.getName(), path);
            }
            if (p instanceof EntryProp) {
                if (last) {
                    throw OrmEngine.error("entry %s cannot be selected as a value (path %s)", part, path);
                }
                EntryType item = (EntryType) ((EntryProp) p).getItemType();
                alias = join(prefix + p.getName(), item.getAlias(), item.getForeignKeyAlias(),
                        alias + '.' + type.getPrimaryKey().getAlias());
                prefix = prefix + p.getName() + '.';
                type = item;
                continue;
            }
            if (p instanceof BasedataProp && !(p instanceof ItemClassProp) && !last) {
                MainEntityType ref = OrmEngine.entity(((BasedataProp) p).getBaseEntityId());
                String next = parts[i + 1].trim();
                if (i + 1 == parts.length - 1 && next.equalsIgnoreCase(ref.getPrimaryKey().getName())) {
                    return new Column(alias + '.' + p.getAlias(), ref.getPrimaryKey());
                }
                alias = join(prefix + p.getName(), ref.getAlias(), ref.getPrimaryKey().getAlias(), alias + '.' + p.getAlias());
                prefix = prefix + p.getName() + '.';
                type = ref;
                continue;
            }
            if (!last || p.isDbIgnore()) {
                throw OrmEngine.error("property %s of %s cannot be queried (path %s)", part, type.getName(), path);
            }
            return new Column(alias + '.' + p.getAlias(), p);
        }
        throw OrmEngine.error("empty property path");
    }

    /** The filters joined by AND; empty when there are none. */
    String where(QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? "" : " AND ").append(filter(f));
                }
            }
        }
        return sb.toString();
    }

    private String filter(QFilter f) {
        List<QFilter.QFilterNest> nests = f.getNests(false);
        if (nests.isEmpty()) {
            return compare(f);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nests.size(); i++) {
            sb.append('(');
        }
        sb.append(compare(f));
        for (QFilter.QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(' ').append(filter(n.getFilter())).append(')');
        }
        return sb.toString();
    }

    private String compare(QFilter f) {
        Column c = resolve(f.getProperty());
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Object value = f.getValue();
        String rhs;
        if (f.isExpressValue() && value instanceof String) {
            rhs = resolve((String) value).expr;
        } else {
            rhs = "?";
        }
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                if (value == null) {
                    return c.expr + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                bind(value, rhs);
                return c.expr + ("=".equals(cp) ? " = " : " <> ") + rhs;
            case ">":
            case ">=":
            case "<":
            case "<=":
                bind(value, rhs);
                return c.expr + ' ' + cp + ' ' + rhs;
            case "like":
            case "not like":
                bind(value, rhs);
                return c.expr + ("like".equals(cp) ? " LIKE " : " NOT LIKE ") + rhs;
            case "in":
            case "not in":
                List<Object> values = OrmEngine.values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(c.expr).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(OrmEngine.toDb(values.get(i)));
                }
                return sb.append(')').toString();
            case "is null":
                return c.expr + " IS NULL";
            case "is not null":
                return c.expr + " IS NOT NULL";
            default:
                throw OrmEngine.error("compare operator %s is not supported", f.getCP());
        }
    }

    private void bind(Object value, String rhs) {
        if ("?".equals(rhs)) {
            params.add(OrmEngine.toDb(value));
        }
    }

    /** " ORDER BY ..." of comma-separated "path [asc|desc]", or empty. */
    String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(resolve(words[0]).expr);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                sb.append(" DESC");
            }
        }
        return sb.toString();
    }
}
