package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormController;

/**
 * Stand-in of the platform's list controller: queries the listed bill's table with SQL. The list's
 * filter is its filter scheme (row of t_bas_filterscheme, fdata a JSON list of
 * {"field", "op" (=, <>, >, >=, <, <=, like, in), "value"}). When the list's columns or filter use a
 * field of an entry, each entry row is a list row (the entry table joined); a bill is counted once
 * by queryBillDataCount. Sums of a main field count each bill once.
 */
public class ListController extends FormController {
    private static final int PAGE_SIZE = 20;
    private final ListView listView;
    private MainEntityType type;
    private EntryType entry;
    private String where;
    private List<Object> params;
    private List<Map<String, Object>> rows = new ArrayList<>();

    public ListController(ListView view) {
        super(view);
        this.listView = view;
    }

    /** "refresh" of the list control reloads the rows and answers them; else as a form. */
    @Override
    public void invokeAction(String key, String methodName, Object[] args) {
        if ("billlistap".equals(key) && "refresh".equals(methodName)) {
            loadData();
            view.addAction("loadData", rows);
        } else {
            super.invokeAction(key, methodName, args);
        }
    }

    /** Builds the list's filter and loads the first page of rows. */
    public void loadData() {
        type = entityType();
        entry = null;
        List<String> columns = new ArrayList<>();
        columns.add("m." + type.getPrimaryKey().getAlias() + " id");
        for (String field : columnFields()) {
            columns.add(column(field) + " " + field);
        }
        buildFilter();
        String sql = "select " + String.join(", ", columns) + from() + where + " order by m." + type.getPrimaryKey().getAlias();
        rows = DB.query(route(), sql, params.toArray(), rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next() && list.size() < PAGE_SIZE) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public Integer queryListRealCount() {
        ensureLoaded();
        return count("select count(*)" + from() + where);
    }

    public Integer queryBillDataCount() {
        ensureLoaded();
        return count("select count(distinct m." + type.getPrimaryKey().getAlias() + ")" + from() + where);
    }

    public List<SummaryResult> querySummaryResults(String[] fields) {
        ensureLoaded();
        List<SummaryResult> results = new ArrayList<>();
        String pk = "m." + type.getPrimaryKey().getAlias();
        for (String field : fields) {
            String col = column(field);
            String sql = col.startsWith("m.")
                    ? "select sum(" + col + ")" + " from " + type.getAlias() + " m where " + pk + " in (select " + pk + from() + where + ")"
                    : "select sum(" + col + ")" + from() + where;
            BigDecimal sum = DB.query(route(), sql, params.toArray(), rs -> rs.next() ? rs.getBigDecimal(1) : null);
            results.add(new SummaryResult(field, sum == null ? BigDecimal.ZERO : sum));
        }
        return results;
    }

    /** Releases the page: it leaves the session. */
    public void release(Object releaseInfo) {
        listView.close();
    }

    private void ensureLoaded() {
        if (where == null) {
            loadData();
        }
    }

    private Integer count(String sql) {
        return DB.query(route(), sql, params.toArray(), rs -> rs.next() ? rs.getInt(1) : 0);
    }

    private DBRoute route() {
        return DBRoute.of(type.getDBRouteKey());
    }

    private String from() {
        String from = " from " + type.getAlias() + " m";
        if (entry != null) {
            from += " left join " + entry.getAlias() + " e on e." + entry.getForeignKeyAlias() + " = m." + type.getPrimaryKey().getAlias();
        }
        return from;
    }

    /** The column of a field (the first part of a dotted name) as m.col or e.col; an entry field joins its entry. */
    private String column(String field) {
        String name = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null && !(p instanceof EntryProp) && !p.isDbIgnore()) {
            return "m." + p.getAlias();
        }
        for (IDataEntityProperty c : type.getProperties()) {
            if (c instanceof EntryProp && ((EntryProp) c).getItemType() instanceof EntryType) {
                EntryType e = (EntryType) ((EntryProp) c).getItemType();
                IDataEntityProperty ep = ((EntityType) e).getProperties().get(name);
                if (ep != null && !ep.isDbIgnore()) {
                    if (entry != null && entry != e) {
                        throw new KDBizException(new ErrorCode("bos.list.twoEntries", "the list cannot show fields of two entries: %s"), field);
                    }
                    entry = e;
                    return "e." + ep.getAlias();
                }
            }
        }
        throw new KDBizException(new ErrorCode("bos.list.noField", "field %s is not in entity %s"), field, type.getName());
    }

    private List<String> columnFields() {
        List<String> fields = new ArrayList<>();
        Object billList = (listView instanceof MobileListView ? FormMetadataCache.getMobListMeta(listView.getBillFormId())
                : FormMetadataCache.getListMeta(listView.getBillFormId())).get("BillList");
        if (billList != null) {
            addColumns(ControlTypes.fromJsonString((String) billList), fields);
        }
        return fields;
    }

    private static void addColumns(Control control, List<String> fields) {
        if (control instanceof AbstractListColumn) {
            fields.add(((AbstractListColumn) control).getListFieldKey());
        } else if (control instanceof Container) {
            for (Control c : ((Container) control).getItems()) {
                addColumns(c, fields);
            }
        }
    }

    private void buildFilter() {
        StringBuilder sb = new StringBuilder();
        params = new ArrayList<>();
        String schemeId = ((ListShowParameter) view.getFormShowParameter()).getFilterSchemeId();
        if (schemeId != null && !schemeId.isEmpty()) {
            String data = DB.query(DBRoute.base, "select fdata from t_bas_filterscheme where fid = ? and fformid = ?",
                    new Object[] {schemeId, listView.getBillFormId()}, rs -> rs.next() ? rs.getString(1) : null);
            if (data == null) {
                throw new KDBizException(new ErrorCode("bos.list.noScheme", "filter scheme %s of %s does not exist"),
                        schemeId, listView.getBillFormId());
            }
            JSONArray conditions = JSON.parseArray(data);
            for (int i = 0; i < conditions.size(); i++) {
                JSONObject c = conditions.getJSONObject(i);
                sb.append(sb.length() == 0 ? " where " : " and ").append(condition(c));
            }
        }
        where = sb.toString();
    }

    private String condition(JSONObject c) {
        String col = column(c.getString("field"));
        String op = c.getString("op");
        Object value = c.get("value");
        switch (op == null ? "" : op.toLowerCase()) {
            case "=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
                params.add(value);
                return col + " " + op + " ?";
            case "in":
                JSONArray values = (JSONArray) value;
                StringBuilder marks = new StringBuilder();
                for (Object v : values) {
                    params.add(v);
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                }
                return values.isEmpty() ? "1 = 0" : col + " in (" + marks + ")";
            default:
                throw new KDBizException(new ErrorCode("bos.list.badOp", "filter operator %s is not supported"), op);
        }
    }
}
