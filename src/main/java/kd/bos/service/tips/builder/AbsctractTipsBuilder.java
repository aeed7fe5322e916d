/*
 * Base for the tips builders, holding the tips records and form id that subclass constructors fill
 * in. createControl turns one record into a {controlKey: {tips: ...}} map. buildEntryControl walks
 * a control tree to find which grid or report list owns each field. build itself is left to the
 * interface default.
 */
package kd.bos.service.tips.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.report.ReportList;

public class AbsctractTipsBuilder implements IHottipsBuilder {

    /**
     * Tips records, whose values are read through CONTROL_KEY and TIPSDATA_KEY; the map keys
     * themselves are not read here.
     */
    protected Map<Object, DynamicObject> tipsMap;

    protected String formId;

    protected Map<String, Object> createControl(DynamicObject tipsData) {
        Map<String, Object> controlMap = new HashMap<>(16);
        if (tipsData == null) {
            return controlMap;
        }

        String controlKey = tipsData.getString(CONTROL_KEY);
        return createControl(tipsData, controlKey);
    }

    /**
     * For tipsdata "{\"a\":1}" and key "name" the result is {name={tips={a=1}}}. Blank tipsdata
     * gives tips as an empty string, and null data gives an empty map.
     */
    protected Map<String, Object> createControl(DynamicObject tipsData, String controlKey) {
        Map<String, Object> controlMap = new HashMap<>(16);
        if (tipsData == null) {
            return controlMap;
        }

        String tipsStr = tipsData.getString(TIPSDATA_KEY);

        Map<String, Object> tips = new HashMap<>();
        tips.put(TIPS, StringUtils.isBlank(tipsStr) ? "" : SerializationUtils.fromJsonString(tipsStr, Map.class));
        controlMap.put(controlKey, tips);
        return controlMap;
    }

    /**
     * Fills entryControlMap with field key to owning control key. Grid and report list contents
     * are not recursed, only containers. A field key found twice keeps the last owner, and report
     * columns that are not ReportColumn are ignored.
     */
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
            } else if (item instanceof ReportList) {
                List<AbstractReportColumn> columns = ((ReportList) item).getColumns();
                if (columns != null) {
                    for (AbstractReportColumn column : columns) {
                        if (column instanceof ReportColumn) {
                            entryControlMap.put(((ReportColumn) column).getFieldKey(), item.getKey());
                        }
                    }
                }
            } else if (item instanceof Container) {
                List<Control> subItems = ((Container) item).getItems();
                buildEntryControl(subItems, entryControlMap);
            }
        }
    }
}
