/*
 * Builds the tips list for a PC list page. build reads the BillList from the list metadata and
 * collects every list column by list field key, along with any column tips settings. It then
 * converts each tips record, skipping "bill" typed tips and wrapping records for known columns
 * under getListApKey. getListMeta and getListApKey are the hooks subclasses override.
 */
package kd.bos.service.tips.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.Tips;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ListBuilder extends AbsctractTipsBuilder {

    private static Log log = LogFactory.getLog(ListBuilder.class);

    public ListBuilder() {
    }

    public ListBuilder(Map<Object, DynamicObject> tipsMap, String formId) {
        this.tipsMap = tipsMap;
        this.formId = formId;
    }

    @Override
    public List<Object> build() {
        List<Object> tipsList = new ArrayList<>(10);
        if (this.tipsMap == null || this.tipsMap.isEmpty()) {
            return tipsList;
        }

        Map<String, Tips> ctrlTipsMap = new HashMap<>(16);
        Map<String, Control> listColumMap = buildListColum(ctrlTipsMap);
        for (Map.Entry<Object, DynamicObject> entry : this.tipsMap.entrySet()) {
            DynamicObject tipsData = entry.getValue();
            String controlKey = tipsData.getString(CONTROL_KEY);

            // Settings and columns are both keyed by list field key but are looked up here with
            // the raw controlKey.
            Tips ctrlTips = ctrlTipsMap.get(controlKey);
            if(ctrlTips != null && "bill".equals(ctrlTips.getType())) {
                log.info(String.format("控件%s的类型是表单，跳过。", controlKey));
                continue;
            }

            // List field keys use underscores where the record key has dots, so "org.name" becomes
            // "org_name" in the output.
            String listFieldKey = controlKey.replace('.', '_');
            Map<String, Object> controlMap = createControl(tipsData, listFieldKey);

            // Example: a column record "org.name" gives {billlistap={org_name={tips=...}}}, while
            // a key with no matching column gives an unwrapped {org_name={tips=...}}.
            if (listColumMap.containsKey(controlKey)) {
                Map<String, Object> billListMap = new HashMap<>(1);
                billListMap.put(getListApKey(), controlMap);
                tipsList.add(billListMap);
            } else {
                tipsList.add(controlMap);
            }
        }

        return tipsList;
    }

    /**
     * 获取PC列表控件
     */
    protected Map<String, Control> buildListColum(Map<String, Tips> ctrlTipsMap) {
        Map<String, Control> listColumMap = new HashMap<>(16);

        Map<String, Object> listMeta = getListMeta();
        if(listMeta == null || listMeta.isEmpty()) {
            log.warn(String.format("表单标识：%s的列表元数据为空,listMeta:%s", this.formId, listMeta));
            return listColumMap;
        }

        String strBillList = (String) listMeta.get(BillList.class.getSimpleName());
        BillList billList = (BillList) ControlTypes.fromJsonString(strBillList);

        List<Control> items = billList.getItems();

        builListColums(items, listColumMap, ctrlTipsMap);

        return listColumMap;
    }

    /**
     * PC端列表的AP的Key
     */
    protected String getListApKey() {
        return "billlistap";
    }

    /**
     * 获取PC端列表控件元数据
     */
    protected Map<String, Object> getListMeta() {
        return FormMetadataCache.getListMeta(this.formId);
    }

    /**
     * Every AbstractListColumn is recorded by list field key, and containers are recursed.
     * Separately, tips from ListColumn and ListColumnGroup are recorded, so one control can land
     * in both maps. Later duplicates overwrite earlier ones.
     */
    private void builListColums(List<Control> items, Map<String, Control> listColumMap, Map<String, Tips> ctrlTipsMap) {
        if (items == null || items.isEmpty()) {
            return;
        }

        for (Control control : items) {
            if (control instanceof AbstractListColumn) {
                listColumMap.put(((AbstractListColumn) control).getListFieldKey(), control);

            } else if (control instanceof Container) {
                List<Control> subItems = ((Container) control).getItems();
                builListColums(subItems, listColumMap, ctrlTipsMap);
            }

            if(control instanceof ListColumn && ((ListColumn) control).getCtlTips() != null) {
                ctrlTipsMap.put(((ListColumn) control).getListFieldKey(), ((ListColumn) control).getCtlTips());

            } else if(control instanceof ListColumnGroup && ((ListColumnGroup) control).getCtlTips() != null) {
                ctrlTipsMap.put(((ListColumnGroup) control).getListFieldKey(), ((ListColumnGroup) control).getCtlTips());
            }
        }
    }
}
