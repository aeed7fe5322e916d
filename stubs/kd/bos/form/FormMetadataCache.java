package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.FormRoot;
import kd.bos.list.BillList;

/**
 * Stand-in of the platform's runtime form metadata cache, from the form definitions file
 * {@code /forms.json}: form number -> {"caption", "type" (bill, form, list, mobile, mobilelist),
 * "entity", "appId", "modelType", "root" (control tree, see ControlTypes), "list" and "mobileList"
 * (the BillList of the bill's list pages)}. A bill without a list definition is listed with one
 * column per field of its entity's main table.
 */
public class FormMetadataCache {
    public static final String DEFINITIONS = "/forms.json";
    private static volatile JSONObject forms;

    private static JSONObject definition(String formId) {
        if (forms == null) {
            synchronized (FormMetadataCache.class) {
                if (forms == null) {
                    forms = read();
                }
            }
        }
        return formId == null ? null : forms.getJSONObject(formId);
    }

    private static JSONObject read() {
        try (InputStream in = FormMetadataCache.class.getResourceAsStream(DEFINITIONS)) {
            if (in == null) {
                return new JSONObject();
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(DEFINITIONS + ": " + e.getMessage(), e);
        }
    }

    /**
     * The form's configuration, or null when no form of that number is defined: in the definitions,
     * else by its runtime Config row (T_META_FORM of the current app group, written by a rebuild).
     */
    public static FormConfig getFormConfig(String formId) {
        JSONObject def = definition(formId);
        if (def == null) {
            return runtimeConfig(formId);
        }
        FormConfig config = new FormConfig();
        config.setFormId(formId);
        config.setCaption(def.getString("caption"));
        config.setType(def.getString("type"));
        config.setEntityTypeId(def.getString("entity"));
        config.setAppId(def.getString("appId"));
        config.setModelType(def.getString("modelType"));
        return config;
    }

    /** The FDATA of the form's runtime row of the type (T_META_FORM of the current app group), or null. */
    private static String runtimeData(String formId, kd.bos.entity.RuntimeMetaType type) {
        String table = kd.bos.entity.gray.AppGroupUtils.getAppGroupTableName(kd.bos.entity.gray.AppGroupUtils.getCurrentAppGroup(), "T_META_FORM");
        if (formId == null || !kd.bos.db.DB.exitsTable(kd.bos.db.DBRoute.meta, table)) {
            return null;
        }
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select FDATA from " + table + " where FNUMBER = ? and FTYPE = ?",
                new Object[] {formId, type.getValue()}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static FormConfig runtimeConfig(String formId) {
        String data = runtimeData(formId, kd.bos.entity.RuntimeMetaType.Config);
        if (data == null) {
            return null;
        }
        JSONObject row = JSON.parseObject(data);
        Object name = row.get("name");
        if (name instanceof JSONObject) {
            JSONObject names = (JSONObject) name;
            name = names.containsKey(kd.bos.lang.Lang.get().toString()) ? names.get(kd.bos.lang.Lang.get().toString())
                    : names.values().stream().findFirst().orElse(null);
        }
        FormConfig config = new FormConfig();
        config.setFormId(formId);
        config.setCaption(name == null ? null : name.toString());
        config.setEntityTypeId(row.getString("entityId"));
        config.setAppId(row.getString("bizappId"));
        config.setModelType(row.getString("modelType"));
        return config;
    }

    /**
     * The form's control tree, or null when the form is not defined: in the definitions, else by its
     * runtime Form row, rebuilt from the form's design row when it has none yet.
     */
    public static FormRoot getRootControl(String formId) {
        JSONObject def = definition(formId);
        if (def == null) {
            String data = runtimeData(formId, kd.bos.entity.RuntimeMetaType.Form);
            if (data == null && formId != null) {
                try {
                    new kd.bos.metadata.dao.MetaRebuilder(null).rebuildRuntimeMetaByNumber(formId);
                    data = runtimeData(formId, kd.bos.entity.RuntimeMetaType.Form);
                } catch (kd.bos.exception.KDException e) {
                    if (!kd.bos.exception.BosErrorCode.metaNotFound.getCode().equals(e.getErrorCode().getCode())) {
                        throw e;
                    }
                }
            }
            return (FormRoot) ControlTypes.fromJsonString(data);
        }
        JSONObject root = def.getJSONObject("root");
        if (root == null) {
            FormRoot empty = new FormRoot();
            empty.setKey(formId);
            return empty;
        }
        return (FormRoot) ControlTypes.fromJson(root);
    }

    /** The bill's list metadata: {"BillList": the list control's JSON}; empty when the form is not defined. */
    public static Map<String, Object> getListMeta(String formId) {
        return listMeta(formId, "list");
    }

    public static Map<String, Object> getMobListMeta(String formId) {
        return listMeta(formId, "mobileList");
    }

    private static Map<String, Object> listMeta(String formId, String kind) {
        Map<String, Object> meta = new HashMap<>();
        JSONObject def = definition(formId);
        if (def == null) {
            return meta;
        }
        JSONObject list = def.getJSONObject(kind);
        if (list == null) {
            list = defaultList(def.getString("entity"));
        }
        if (list != null) {
            meta.put(BillList.class.getSimpleName(), list.toJSONString());
        }
        return meta;
    }

    private static JSONObject defaultList(String entityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        if (type == null) {
            return null;
        }
        JSONArray columns = new JSONArray();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!p.isDbIgnore() && p instanceof ISimpleProperty && !((ISimpleProperty) p).isPrimaryKey()) {
                JSONObject column = new JSONObject();
                column.put("type", "ListColumn");
                column.put("key", p.getName());
                column.put("listFieldKey", p.getName());
                columns.add(column);
            }
        }
        JSONObject list = new JSONObject();
        list.put("type", "BillList");
        list.put("key", "billlistap");
        list.put("items", columns);
        return list;
    }
}
