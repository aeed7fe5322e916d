package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.report.ReportList;

/**
 * Stand-in of the platform's control type registry: a control tree from its JSON, each node
 * {"type": ..., "key": ..., "items": [...]} (a report list has "columns"), the other properties
 * set by name.
 */
public class ControlTypes {
    private static final Map<String, Class<? extends Control>> TYPES = new HashMap<>();

    static {
        TYPES.put("FormRoot", FormRoot.class);
        TYPES.put("Container", Container.class);
        TYPES.put("EntryGrid", EntryGrid.class);
        TYPES.put("FieldEdit", FieldEdit.class);
        TYPES.put("Button", Button.class);
        TYPES.put("BillList", BillList.class);
        TYPES.put("ListColumn", ListColumn.class);
        TYPES.put("ListColumnGroup", ListColumnGroup.class);
        TYPES.put("ReportList", ReportList.class);
    }

    public static Control fromJsonString(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return fromJson(JSON.parseObject(json));
    }

    public static Control fromJson(JSONObject node) {
        String type = node.getString("type");
        Class<? extends Control> cls = TYPES.get(type);
        if (cls == null) {
            throw new IllegalArgumentException("unknown control type " + type);
        }
        JSONObject props = new JSONObject(new java.util.LinkedHashMap<>(node));
        props.remove("type");
        JSONArray items = (JSONArray) props.remove("items");
        JSONArray columns = (JSONArray) props.remove("columns");
        Control control = props.toJavaObject(cls);
        if (control instanceof Container) {
            List<Control> children = new ArrayList<>();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    children.add(fromJson(items.getJSONObject(i)));
                }
            }
            ((Container) control).setItems(children);
        } else if (control instanceof ReportList) {
            List<AbstractReportColumn> cols = new ArrayList<>();
            if (columns != null) {
                for (int i = 0; i < columns.size(); i++) {
                    cols.add(columns.getJSONObject(i).toJavaObject(ReportColumn.class));
                }
            }
            ((ReportList) control).setColumns(cols);
        }
        return control;
    }
}
