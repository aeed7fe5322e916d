/*
 * Adjusts a designer DomainModelType in place. It marks or hides certain element properties and
 * moves chosen controls into a hidden category. rewriteDomainModelType is the entry point. It
 * loads two system parameters once from the cache and passes that map to the two parameter-driven
 * property rewrites. It then applies the language-based voucher rule, the ISV control rule and, in
 * OEM environments, the OEM control rule. Every change mutates the passed model, its Property
 * objects and its Category element lists, so the caller sees the edits directly.
 */
package kd.bos.service.metadata.design;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.form.spread.SpreadAp;
import kd.bos.service.CoreLicenseService;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class DomainModelTypeRewriteHandler {

    private static final String SHOW_HIDDEN_PROPERTY_KEY = "bos_domainmodel_showhiddenproperty";
    private static final String SHOW_TABLAYOUT_PROPERTY_KEY = "bos_tablayout_enable";

    /**
     * Fetches both keys from the parameter cache in one call. A key absent from the result reads
     * as null, and the two getters below treat null as false.
     */
    private static Map<String, String> getCustomParameterMap() {
        CustomParam customParam = new CustomParam();
        Set<String> keys = new HashSet<>();
        keys.add(SHOW_HIDDEN_PROPERTY_KEY);
        keys.add(SHOW_TABLAYOUT_PROPERTY_KEY);
        customParam.setSearchKeySet(keys);
        return SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
    }

    /**
     * Only the exact lowercase text true turns the option on. A missing value, or the text TRUE,
     * yields false.
     */
    private static boolean getShowHiddenPropertyConfig(Map<String, String> parameterMap) {
        return Boolean.TRUE.toString().equals(parameterMap.get(SHOW_HIDDEN_PROPERTY_KEY));
    }

    private static boolean getTablayoutPropertyConfig(Map<String, String> parameterMap) {
        return Boolean.TRUE.toString().equals(parameterMap.get(SHOW_TABLAYOUT_PROPERTY_KEY));
    }

    /**
     * rewrite domainModelType
     */
    static void rewriteDomainModelType(DomainModelType modelType) {
        // Every property loop below walks the element-type map, so a null map skips the whole
        // rewrite.
        if (modelType == null || modelType.getElementTypes() == null) {
            return;
        }
        Map<String, String> parameterMap = getCustomParameterMap();
        //hidden property
        rewriteHiddenProperty(modelType, parameterMap);

        //tablayout property
        rewriteTablayoutProperty(modelType, parameterMap);

        //voucher editor property
        rewriteVoucherEditorProperty(modelType);

        //hidden the isv unsupported contrl
        rewriteHiddenIsvUnsupportedControl(modelType);
        //hidden the unsupported control
        if (DevVerifyServiceHelper.isOEMEnv()) {
            // Runs after the ISV step. When both steps hide SpreadAp, this call finds it already
            // in HideElements, which is never scanned, so no duplicate is added.
            rewriteOEMHideControl(modelType);
        }
    }

    private static void rewriteHiddenIsvUnsupportedControl(DomainModelType modelType) {
        String currentIsv = ISVService.getISVInfo().getId();
        // For the three listed ISV ids nothing is hidden. Every other id, including a null one,
        // gets the unsupported controls moved out of sight.
        if (!("kingdee".equals(currentIsv) || "kdxk".equals(currentIsv) || "kdtest".equals(currentIsv))) {
            Set<String> isvUnSupportedControl = getIsvUnSupportedControl();
            hideElement(modelType, isvUnSupportedControl);
        }
    }

    /**
     * 隐藏控件清单
     */
    private static void hideElement(DomainModelType modelType, Set<String> needHideElementIds) {
        // Finds elements by id in every category except the one with id HideElements. It removes
        // them through the iterator so each list can change while being looped, then appends them
        // all to HideElements after the loop. If no such category exists, the matched elements are
        // still removed and end up in no category.
        Category hideCateGory = null;
        List<ElementType> hideElements = new ArrayList<>(8);
        for (Category category : modelType.getCategories()) {
            //1、隐藏控件清单位于隐藏组
            if ("HideElements".equals(category.getId())) {
                hideCateGory = category;
                continue;
            }

            //2、从需要隐藏的控件从当前分组中删除
            Iterator<ElementType> elementTypeIterator = category.getElementTypes().iterator();
            while (elementTypeIterator.hasNext()) {
                ElementType elementType = elementTypeIterator.next();
                String elementId = elementType.getId();
                if (needHideElementIds.contains(elementId)) {
                    hideElements.add(elementType);
                    elementTypeIterator.remove();
                }
            }
        }
        if (hideCateGory != null && !hideElements.isEmpty()) {
            hideCateGory.getElementTypes().addAll(hideElements);
        }
    }

    /**
     * 获取isv不支持的控件清单
     */
    private static Set<String> getIsvUnSupportedControl() {
        Set<String> isvUnSupportedControl = new HashSet<>(8);
        // Needed ids are compared with element type ids, so the control is named by its class's
        // simple name.
        isvUnSupportedControl.add(SpreadAp.class.getSimpleName());
        return isvUnSupportedControl;
    }

    /**
     * 移除OEM环境不支持的控件，隐藏/屏蔽
     */
    private static void rewriteOEMHideControl(DomainModelType modelType) {
        Set<String> oemHideControls = getOEMHideControls();
        hideElement(modelType, oemHideControls);
    }

    /**
     * Holds only SpreadAp, and any id added here is hidden in OEM environments whatever the ISV.
     */
    private static Set<String> getOEMHideControls() {
        Set<String> oemHideControls = new HashSet<>(8);
        oemHideControls.add(SpreadAp.class.getSimpleName());
        //增加需要的移除的控件
        return oemHideControls;
    }

    /**
     * 根据控制台配置，为隐藏属性设置联动：隐藏为真时在设计器中隐藏宽、高、锁定、可见、样式属性
     */
    private static void rewriteHiddenProperty(DomainModelType modelType,
                                              Map<String, String> parameterMap) {
        if (!getShowHiddenPropertyConfig(parameterMap)) {
            return;
        }

        // Null entries are skipped. Every element type whose property is named Hidden, in any
        // letter case, gets the linkage action.
        for (Map.Entry<String, ElementType> elementTypeEntry : modelType.getElementTypes().entrySet()) {
            if (elementTypeEntry.getValue() == null) {
                continue;
            }

            for (Property property : elementTypeEntry.getValue().getProperties()) {
                if ("Hidden".equalsIgnoreCase(property.getPropertyName())) {
                    // When Hidden is true, the designer hides Width, Height, Lock, Visible and
                    // Style. The JSON is parsed again for each match, so no two properties share
                    // one action map.
                    String actionConfig = "{\"items\":[{\"condition\":\"is('Hidden',true)\",\"action\":{\"name\":\"hideproperty\",\"args\":[\"Width\",\"Height\",\"Lock\",\"Visible\",\"Style\"]}}]}";
                    Map<String, Object> action = SerializationUtils.fromJsonString(actionConfig, Map.class);
                    property.setAction(action);
                }
            }
        }
    }

    /**
     * 根据控制台配置，将“标签集属性”在设计器中进行隐藏/屏蔽
     */
    private static void rewriteTablayoutProperty(DomainModelType modelType,
                                                 Map<String, String> parameterMap) {
        // Any failure while reading or changing properties is swallowed, so the voucher and
        // control rewrites that follow still run.
        try {
            // This switch works the opposite way to the hidden-property one. When the parameter is
            // true, tab layout stays visible; otherwise every TabLayout property is hidden.
            if (getTablayoutPropertyConfig(parameterMap)) {
                return;
            }

            if (isXK()) {

            }

            for (Map.Entry<String, ElementType> elementTypeEntry : modelType.getElementTypes().entrySet()) {
                if (elementTypeEntry.getValue() == null) {
                    continue;
                }

                for (Property property : elementTypeEntry.getValue().getProperties()) {
                    if ("TabLayout".equalsIgnoreCase(property.getPropertyName())) {
                        // The hide flag is a map whose key hide is set to true, the same form the
                        // voucher rule uses.
                        Map<String, Object> map = new HashMap<>(10);
                        map.put("hide", true);
                        property.setHide(map);
                    }
                }
            }
        } catch (Throwable exp) {
            // ignore exception
        }
    }

    /**
     * 隐藏凭证属性
     */
    private static void rewriteVoucherEditorProperty(DomainModelType modelType) {
        // Only simplified and traditional Chinese keep the voucher editor property. Any other
        // current language, English for example, hides it on every element type.
        if (Lang.zh_CN == Lang.get() || Lang.zh_TW == Lang.get()) {
            //简体和繁体环境，呈现凭证属性
            return;
        }
        for (Map.Entry<String, ElementType> elementTypeEntry : modelType.getElementTypes().entrySet()) {
            if (elementTypeEntry.getValue() == null) {
                continue;
            }
            for (Property property : elementTypeEntry.getValue().getProperties()) {
                if ("VoucherEditor".equalsIgnoreCase(property.getPropertyName())) {
                    //非简体和繁体环境，隐藏凭证属性
                    Map<String, Object> map = new HashMap<>(1);
                    map.put("hide", true);
                    property.setHide(map);
                }
            }
        }
    }

    /**
     * Reads the license model type and returns true only when it equals 2 or 4.
     */
    private static boolean isXK() {
        int modelType = CoreLicenseService.getModelType();
        return 2 == modelType || 4 == modelType;
    }
}
