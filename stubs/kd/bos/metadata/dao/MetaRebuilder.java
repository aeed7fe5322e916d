package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.Operation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * Stand-in of the platform's runtime metadata rebuild: compiles a form's or entity's design row
 * (T_META_FORMDESIGN / T_META_ENTITYDESIGN of the app group, FDATA the dcxml of FormMetadata /
 * EntityMetadata; in the default group with its language rows) into its runtime rows (T_META_FORM / T_META_ENTITY of the group), replacing the
 * old ones, and drops the number's cached runtime entries. A number with no design row in the group
 * throws metaNotFound.
 * <p>
 * Form rows, each FKEY the form number: Version (the design version), Config (id, number, name,
 * modelType, entityId, bizappId), Form (the control tree ControlTypes reads), Client (the client
 * control tree under "items") and List (the BillList of the form's fields). Entity rows: Entity
 * (FKEY the number: name, displayName, tableName, properties, entries) and one Operate row per
 * operation (FKEY the operation key).
 */
public class MetaRebuilder {
    private static final String SELECT = "select FID, FNUMBER, FENTITYID, FBIZAPPID, FMODELTYPE, FVERSION, FDATA from %s where %s = ?";
    private static final String SELECT_ENTITY = "select FID, FNUMBER, '' FENTITYID, FBIZAPPID, FMODELTYPE, FVERSION, FDATA from %s where %s = ?";

    private final String appGroup;

    public MetaRebuilder(String appGroup) {
        this.appGroup = appGroup == null ? AppGroupUtils.getCurrentAppGroup() : appGroup;
    }

    /** Every form design row of the group, as the deploy rebuild sees it (merge version: the design version). */
    public List<kd.bos.metadata.BuildFormDesignMeta> getAllRebuildFormDesignMeta() {
        String table = AppGroupUtils.getAppGroupTableName(appGroup, "T_META_FORMDESIGN");
        List<kd.bos.metadata.BuildFormDesignMeta> metas = new ArrayList<>();
        if (!DB.exitsTable(DBRoute.meta, table)) {
            return metas;
        }
        return DB.query(DBRoute.meta, "select FID, FNUMBER, FMODELTYPE, FDEVTYPE, FMASTERID, FPARENTID, FVERSION from " + table
                + " order by FNUMBER", rs -> {
                    while (rs.next()) {
                        kd.bos.metadata.BuildFormDesignMeta meta = new kd.bos.metadata.BuildFormDesignMeta();
                        meta.setId(rs.getString(1));
                        meta.setNumber(rs.getString(2));
                        meta.setModelType(rs.getString(3));
                        meta.setDevType(rs.getString(4));
                        meta.setMasterId(rs.getString(5));
                        meta.setParentId(rs.getString(6));
                        meta.setMergeVersion(String.valueOf(rs.getLong(7)));
                        metas.add(meta);
                    }
                    return metas;
                });
    }

    /** Rebuilds the form of a design row id (see rebuildRuntimeMetaByNumber). */
    public void rebuildRuntimeMetaById(String formId) {
        String table = AppGroupUtils.getAppGroupTableName(appGroup, "T_META_FORMDESIGN");
        String number = DB.exitsTable(DBRoute.meta, table) ? DB.query(DBRoute.meta, "select FNUMBER from " + table + " where FID = ?",
                new Object[] {formId}, rs -> rs.next() ? rs.getString(1) : null) : null;
        if (number == null) {
            throw new KDException(BosErrorCode.metaNotFound, String.format("form %s has no design row in app group %s", formId, appGroup));
        }
        rebuildRuntimeMetaByNumber(number);
    }

    public void rebuildRuntimeMetaByNumber(String number) {
        Map<String, Object> form = designRow(SELECT, "T_META_FORMDESIGN", "FNUMBER", number);
        Map<String, Object> entity;
        if (form != null) {
            String entityId = (String) form.get("FENTITYID");
            entity = entityId == null || entityId.isEmpty() ? null : designRow(SELECT_ENTITY, "T_META_ENTITYDESIGN", "FID", entityId);
        } else {
            entity = designRow(SELECT_ENTITY, "T_META_ENTITYDESIGN", "FNUMBER", number);
        }
        if (form == null && entity == null) {
            throw new KDException(BosErrorCode.metaNotFound,
                    String.format("metadata %s has no design row in app group %s", number, appGroup));
        }
        TXHandle tx = TX.required("MetaRebuilder.rebuild");
        try {
            if (form != null) {
                rebuildForm(form);
            }
            if (entity != null) {
                rebuildEntity(entity);
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        MetaCacheUtils.removeCache(number);
        if (entity != null) {
            MetaCacheUtils.removeCache((String) entity.get("FNUMBER"));
        }
    }

    private Map<String, Object> designRow(String select, String table, String column, String value) {
        String name = AppGroupUtils.getAppGroupTableName(appGroup, table);
        if (!DB.exitsTable(DBRoute.meta, name)) {
            return null;
        }
        return DB.query(DBRoute.meta, String.format(select, name, column), new Object[] {value}, rs -> {
            if (!rs.next()) {
                return null;
            }
            Map<String, Object> row = new HashMap<>();
            for (String c : new String[] {"FID", "FNUMBER", "FENTITYID", "FBIZAPPID", "FMODELTYPE", "FDATA"}) {
                row.put(c, rs.getString(c));
            }
            row.put("FVERSION", rs.getLong("FVERSION"));
            return row;
        });
    }

    /** The design metadata of the row; in the default group read with its language rows (MetadataReader). */
    private Object deserialize(Map<String, Object> row, MetaCategory category) {
        String data = (String) row.get("FDATA");
        if (data == null || data.trim().isEmpty()) {
            throw new KDException(BosErrorCode.metaNotFound, String.format("metadata %s has no design data", row.get("FNUMBER")));
        }
        if (AppGroupUtils.DEFAULT_GROUP.equals(appGroup)) {
            return new MetadataReader().readMeta((String) row.get("FID"), category);
        }
        return new DcxmlSerializer(new DomainModelBinder()).deserializeFromString(data, null);
    }

    private void rebuildForm(Map<String, Object> row) {
        FormMetadata fm = (FormMetadata) deserialize(row, MetaCategory.Form);
        String number = (String) row.get("FNUMBER");
        String table = AppGroupUtils.getAppGroupTableName(appGroup, "T_META_FORM");
        RuntimeMetaType[] types = {RuntimeMetaType.Version, RuntimeMetaType.Config, RuntimeMetaType.Form,
                RuntimeMetaType.Client, RuntimeMetaType.List};
        for (RuntimeMetaType type : types) {
            DB.execute(DBRoute.meta, "delete from " + table + " where FNUMBER = ? and FTYPE = ?", new Object[] {number, type.getValue()});
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("id", row.get("FID"));
        config.put("number", number);
        config.put("name", fm.getName());
        config.put("modelType", row.get("FMODELTYPE") != null ? row.get("FMODELTYPE") : fm.getModelType());
        config.put("entityId", row.get("FENTITYID"));
        config.put("bizappId", row.get("FBIZAPPID"));
        Map<String, List<ControlAp>> children = new HashMap<>();
        for (ControlAp ap : fm.getItems()) {
            String parent = ap.getParentId() == null ? "" : ap.getParentId();
            children.computeIfAbsent(parent, k -> new ArrayList<>()).add(ap);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("type", "FormRoot");
        root.put("key", number);
        root.put("items", formNodes(children, ""));
        Map<String, Object> client = new LinkedHashMap<>();
        client.put("id", number);
        client.put("items", clientNodes(children, ""));
        List<Object> columns = new ArrayList<>();
        for (ControlAp ap : fm.getItems()) {
            if ("field".equals(ap.getType())) {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("type", "ListColumn");
                column.put("key", ap.getKey());
                column.put("listFieldKey", ap.getKey());
                columns.add(column);
            }
        }
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("type", "BillList");
        list.put("key", "billlistap");
        list.put("items", columns);
        insert(table, number, number, RuntimeMetaType.Version, String.valueOf(row.get("FVERSION")));
        insert(table, number, number, RuntimeMetaType.Config, JSON.toJSONString(config));
        insert(table, number, number, RuntimeMetaType.Form, JSON.toJSONString(root));
        insert(table, number, number, RuntimeMetaType.Client, JSON.toJSONString(client));
        insert(table, number, number, RuntimeMetaType.List, JSON.toJSONString(list));
    }

    private List<Object> formNodes(Map<String, List<ControlAp>> children, String parentId) {
        List<Object> nodes = new ArrayList<>();
        for (ControlAp ap : children.getOrDefault(parentId, new ArrayList<>())) {
            Map<String, Object> node = new LinkedHashMap<>();
            String type = ap.getType() == null ? "" : ap.getType();
            node.put("key", ap.getKey());
            if ("field".equals(type)) {
                node.put("type", "FieldEdit");
                node.put("fieldKey", ap.getKey());
                node.put("lock", ap.getLock());
            } else if ("button".equals(type) || "baritem".equals(type) || "menuitem".equals(type)) {
                node.put("type", "Button");
                node.put("operationKey", ap.getOperationKey());
            } else {
                node.put("type", "entrygrid".equals(type) ? "EntryGrid" : "Container");
                if ("entrygrid".equals(type)) {
                    node.put("entryKey", ap.getKey());
                }
                node.put("items", formNodes(children, ap.getId()));
            }
            nodes.add(node);
        }
        return nodes;
    }

    private List<Object> clientNodes(Map<String, List<ControlAp>> children, String parentId) {
        List<Object> nodes = new ArrayList<>();
        for (ControlAp ap : children.getOrDefault(parentId, new ArrayList<>())) {
            Map<String, Object> node = new LinkedHashMap<>();
            boolean menuItem = "menuitem".equals(ap.getType());
            node.put("id", ap.getKey());
            node.put("type", ap.getType());
            if (ap.getName() != null) {
                node.put(menuItem ? "title" : "text", ap.getName());
            }
            if (ap.getOperationKey() != null) {
                node.put(menuItem ? "operationKey" : "opk", ap.getOperationKey());
            }
            if (ap.getLock() != null) {
                node.put("lock", ap.getLock());
            }
            List<Object> items = clientNodes(children, ap.getId());
            if (!items.isEmpty()) {
                node.put("items", items);
            }
            nodes.add(node);
        }
        return nodes;
    }

    private void rebuildEntity(Map<String, Object> row) {
        EntityMetadata em = (EntityMetadata) deserialize(row, MetaCategory.Entity);
        String number = (String) row.get("FNUMBER");
        String table = AppGroupUtils.getAppGroupTableName(appGroup, "T_META_ENTITY");
        for (RuntimeMetaType type : new RuntimeMetaType[] {RuntimeMetaType.Entity, RuntimeMetaType.Operate}) {
            DB.execute(DBRoute.meta, "delete from " + table + " where FNUMBER = ? and FTYPE = ?", new Object[] {number, type.getValue()});
        }
        Map<String, String> entryKeys = new HashMap<>();
        List<Object> entries = new ArrayList<>();
        for (EntityItem item : em.getItems()) {
            if ("entryentity".equals(item.getType())) {
                entryKeys.put(item.getId(), item.getKey());
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", item.getKey());
                entry.put("tableName", item.getTableName());
                entries.add(entry);
            }
        }
        List<Object> properties = new ArrayList<>();
        for (EntityItem item : em.getItems()) {
            if (!"entryentity".equals(item.getType())) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("name", item.getKey());
                p.put("alias", item.getFieldName());
                p.put("type", item.getType());
                p.put("entry", entryKeys.get(item.getParentId()));
                properties.add(p);
            }
        }
        Map<String, Object> type = new LinkedHashMap<>();
        type.put("name", number);
        type.put("displayName", em.getName());
        type.put("tableName", em.getTableName());
        type.put("properties", properties);
        type.put("entries", entries);
        insert(table, number, number, RuntimeMetaType.Entity, JSON.toJSONString(type));
        for (Operation op : em.getOperations()) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("key", op.getKey());
            o.put("operationType", op.getOperationType());
            o.put("name", op.getName());
            insert(table, number, op.getKey(), RuntimeMetaType.Operate, JSON.toJSONString(o));
        }
    }

    private static void insert(String table, String number, String key, RuntimeMetaType type, String data) {
        DB.execute(DBRoute.meta, "insert into " + table + " (FNUMBER, FKEY, FTYPE, FDATA) values (?, ?, ?, ?)",
                new Object[] {number, key, type.getValue(), data});
    }
}
