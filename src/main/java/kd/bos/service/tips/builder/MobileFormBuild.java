/*
 * Runs the FormBuilder build flow against a mobile form, so the output has the same shape. The
 * control tree and client metadata come from mobileFormId rather than formId. Entry detection
 * looks only at entry grids and containers, so report lists add no wrapping.
 */
package kd.bos.service.tips.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

public class MobileFormBuild extends FormBuilder {

    /**
     * Key of the mobile form whose cached root and client metadata drive this builder; only the
     * three-argument constructor sets it.
     */
    private String mobileFormId;

    public MobileFormBuild() {
        super();
    }

    public MobileFormBuild(Map<Object, DynamicObject> tipsMap, String formId, String mobileFormId) {
        super(tipsMap, formId);
        this.mobileFormId = mobileFormId;
    }

    @Override
    protected List<Control> getRootItems() {
        FormRoot formRoot = FormMetadataCache.getRootControl(mobileFormId);
        if (formRoot == null) {
            return new ArrayList<>(0);
        }
        return formRoot.getItems();
    }

    @Override
    protected void buildEntryControl(List<Control> items, Map<String, String> entryControlMap) {
        if (items == null || items.isEmpty()) {
            return;
        }

        for (Control item : items) {
            if (item instanceof EntryGrid) {
                List<Control> entryItems = ((EntryGrid) item).getItems();
                if (entryItems != null) {
                    for (Control entryItem : entryItems) {
                        entryControlMap.put(entryItem.getKey(), item.getKey());
                    }
                }
            }
            else if (item instanceof Container) {
                List<Control> subItems = ((Container) item).getItems();
                buildEntryControl(subItems, entryControlMap);
            }
        }
    }

    @Override
    protected List<Map<String, Object>> getClientItems() {
        List<Map<String, Object>> itemList = new ArrayList<>(10);
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        String metadata = metadataService.loadClientFormMeta(this.mobileFormId);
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
