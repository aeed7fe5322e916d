/*
 * Builds the tips list for a PC form. build first maps each field inside an entry grid to its grid
 * key and reads each control's tips settings from the client form metadata. It then converts every
 * tips record, skips controls whose settings are typed "bill", and wraps records for grid fields
 * under the grid key. getRootItems and getClientItems are the metadata hooks that MobileFormBuild
 * overrides.
 */
package kd.bos.service.tips.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

public class FormBuilder extends AbsctractTipsBuilder {
    private static Log logger = LogFactory.getLog(FormBuilder.class);

    public FormBuilder() {
    }

    public FormBuilder(Map<Object, DynamicObject> tipsMap, String formId) {
        this.tipsMap = tipsMap;
        this.formId = formId;
    }

    /** 构建表单、子表上的提示 */
    @Override
    public List<Object> build() {
        // Returns an empty list, not null, when there are no tips records.
        List<Object> tipsList = new ArrayList<>(10);

        if (this.tipsMap == null || this.tipsMap.isEmpty()) {
            return tipsList;
        }

        Map<String, String> entryControlMap = new HashMap<>(16);
        // 获取子表配置信息
        buildEntryControl(getRootItems(), entryControlMap);

        // 获取控件具体配置
        Map<String, Map<String, Object>> ctrlTipsMap = getCtrlTips();

        // Example: a record for field "qty" inside grid "entryentity" yields
        // {entryentity={qty={tips=...}}}, while a header field "name" yields {name={tips=...}}.
        // Each record that is not skipped adds exactly one list element.
        for (Map.Entry<Object, DynamicObject> entry : this.tipsMap.entrySet()) {
            DynamicObject tipsData = entry.getValue();
            String controlKey = tipsData.getString(CONTROL_KEY);

            Map<String, Object> ctrlTips = ctrlTipsMap.get(controlKey);
            if (ctrlTips != null && "bill".equals(ctrlTips.get("type"))) { // 类型为表单的控件直接跳过
                logger.info(String.format("控件%s的类型是表单，跳过。", controlKey));
                continue;
            }

            Map<String, Object> controlMap = createControl(tipsData);

            if (entryControlMap.containsKey(controlKey)) {
                Map<String, Object> entryMap = new HashMap<>(1);
                String entryKey = entryControlMap.get(controlKey);
                entryMap.put(entryKey, controlMap);

                tipsList.add(entryMap);
            } else {
                tipsList.add(controlMap);
            }
        }

        return tipsList;
    }

    /**
     * Top-level controls of the cached form root for formId, or an empty list when no root is
     * found.
     */
    protected List<Control> getRootItems() {
        FormRoot formRoot = FormMetadataCache.getRootControl(this.formId);
        if (formRoot == null) {
            return new ArrayList<>(0);
        }
        return formRoot.getItems();
    }

    protected Map<String, Map<String, Object>> getCtrlTips() {
        Map<String, Map<String, Object>> ctrlTipsMap = new HashMap<>(16);
        List<Map<String, Object>> itemList = getClientItems();
        buildCtrlTips(ctrlTipsMap, itemList);

        return ctrlTipsMap;
    }

    /**
     * 获取控件具体配置信息
     */
    private void buildCtrlTips(Map<String, Map<String, Object>> ctrlTipsMap, List<Map<String, Object>> itemList) {
        if (itemList == null) {
            return;
        }

        for (Map<String, Object> item : itemList) {
            String controlKey = (String) item.get("id");
            if (StringUtils.isEmpty(controlKey)) {
                controlKey = (String) item.get("dataIndex");
            }

            String type = (String) item.get("type");

            Map<String, Object> tips = (Map<String, Object>) item.get("tips");

            if (tips != null) {
                ctrlTipsMap.put(controlKey, tips);
            }

            // 递归查找
            List<Map<String, Object>> items = null;
            if ("grid".equals(type)) {
                items = (List<Map<String, Object>>) item.get("columns");
            } else {
                items = (List<Map<String, Object>>) item.get("items");
            }

            buildCtrlTips(ctrlTipsMap, items);
        }
    }

    /**
     * Parses the client form metadata JSON for formId and returns its top-level "items" in a new
     * list. The list is empty when the metadata is empty or has no items.
     */
    protected List<Map<String, Object>> getClientItems() {
        List<Map<String, Object>> itemList = new ArrayList<>(10);
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        String metadata = metadataService.loadClientFormMeta(this.formId);
        if (StringUtils.isEmpty(metadata)) {
            return itemList;
        }

        Map<String, Object> formMetaMap = (Map<String, Object>) SerializationUtils.fromJsonString(metadata, Map.class);
        List<Map<String, Object>> items = (List<Map<String, Object>>) formMetaMap.get("items");
        if (items != null) {
            itemList.addAll(items);
        }

        return itemList;
    }
}
