/*
 * Holds a serializable record of a form's app name, id, name and two lists of callable functions,
 * together with the logic that fills such a list from form layout metadata. findFunctionLists
 * walks a tree of nested maps depth-first. A toolbar node yields an itemClick entry for each of
 * its items and for each item nested one level below them. A button node yields a click entry. Any
 * node with an items list is then descended into. Each entry is a Params holding the control key,
 * the method name, the caption in the current language and an argument list.
 */
package kd.bos.service.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

/**
 * 列表、表单、报表能力数据
 */
class FormFunctionInfo implements Serializable {

    private static Log log = LogFactory.getLog(FormFunctionInfo.class);

    private static final long serialVersionUID = 7224363358936610880L;

    private static final String KEY_ITEMS = "items";

    private static final String ITEMCLICK = "itemClick";

    private static final String OPERATIONKEY = "operationKey";

    private static final String TYPE_TOOLBAR = "toolbar";

    private static final String TYPE_BUTTON = "button";

    private String appName;

    private String formId;

    private String formName;

    @JsonProperty("functionLists")
    private List<Params> functionLists;

    @JsonProperty("functionForms")
    private List<Params> functionForms;


    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public List<Params> getFunctionLists() {
        return functionLists;
    }

    public void setFunctionLists(List<Params> functionLists) {
        this.functionLists = functionLists;
    }

    public List<Params> getFunctionForms() {
        return functionForms;
    }

    public void setFunctionForms(List<Params> functionForms) {
        this.functionForms = functionForms;
    }


    /**
     * Entry built by createParams. key is the control to call, methodName is the method to call on
     * it, name is the localized caption, and args are the call arguments.
     */
    static class Params implements Serializable {
        private static final long serialVersionUID = 7224363358936610881L;
        private String name;

        private String key;

        private String methodName;

        /**
         * Raw list of arguments. Toolbar items have two: the item id and the operation key, each
         * replaced by an empty string when absent. Buttons have none.
         */
        private List args;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public List getArgs() {
            return args;
        }

        public void setArgs(List args) {
            this.args = args;
        }

    }


    /**
     * Appends to resultList instead of returning a list, so one list collects entries from the
     * whole recursion. A null node adds nothing.
     */
    public void findFunctionLists(Map<String, Object> itemMeta, List<Params> resultList) {
        if (itemMeta == null) {
            return;
        }
        // 非该节点特有属性,如果有变量需要优化放循环外面，避免重复生成更多次
        String key = null;
        String methodName = null;
        String name = null;
        List args = null;
        // Only nodes that carry both id and type can produce entries; other nodes are only
        // descended through.
        if (itemMeta.containsKey("id") && itemMeta.containsKey("type")) {
            if (Objects.equals(TYPE_TOOLBAR, itemMeta.get("type"))) {
                // 一级菜单
                List<Map<String, Object>> subitems = (List<Map<String, Object>>)itemMeta.get(KEY_ITEMS);
                for (Map<String, Object> subitem : subitems) {
                    key = (String)itemMeta.get("id");
                    // The id _toolbar_ is reported as toolbarap; any other toolbar id is kept
                    // unchanged.
                    if ("_toolbar_".equals(key)) {
                        key = "toolbarap";
                    }
                    methodName = ITEMCLICK;
                    // Direct items read their caption from text and their operation key from opk.
                    // The nested items below read them from title and operationKey instead.
                    name = findPropertyCaption(subitem, "text");
                    args = new ArrayList(2);
                    args.add(subitem.get("id") == null ? "" : subitem.get("id"));
                    args.add(subitem.get("opk") == null ? "" : subitem.get("opk"));
                    createParams(resultList, key, methodName, name, args);

                    List<Map<String, Object>> moreItems = (List<Map<String, Object>>)subitem.get(KEY_ITEMS);
                    // An item without a nested list adds only its own entry.
                    if (CollectionUtils.isEmpty(moreItems)) {
                        continue;
                    }
                    for (Map<String, Object> moreItem : moreItems) {
                        key = (String)itemMeta.get("id");
                        if ("_toolbar_".equals(key)) {
                            key = "toolbarap";
                        }
                        methodName = ITEMCLICK;
                        name = findPropertyCaption(moreItem, "title");
                        args = new ArrayList(2);
                        args.add(moreItem.get("id") == null ? "" : moreItem.get("id"));
                        args.add(moreItem.get(OPERATIONKEY) == null ? "" : moreItem.get(OPERATIONKEY));
                        createParams(resultList, key, methodName, name, args);
                    }
                }
            } else if (Objects.equals(TYPE_BUTTON, itemMeta.get("type"))) {
                key = (String)itemMeta.get("id");
                methodName = "click";
                name = findPropertyCaption(itemMeta, "text");
                // Buttons get an empty argument list rather than null.
                args = new ArrayList(0);
                createParams(resultList, key, methodName, name, args);
            }
        }
        // The instanceof check keeps the cast below from seeing an items value that is not a list.
        // Leaf nodes end the recursion here. Toolbar nodes continue past this point too, so their
        // items are visited again and can add entries if they carry their own id and a button or
        // toolbar type.
        if (!itemMeta.containsKey(KEY_ITEMS) || itemMeta.get(KEY_ITEMS) instanceof List == false) {
            // 到最后一个元素
            return;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>)itemMeta.get(KEY_ITEMS);
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        for (Map<String, Object> item : items) {
            findFunctionLists(item, resultList);
        }
    }

    private String findPropertyCaption(Map<String, Object> item, String propertyName) {
        // A caption is a map keyed by the current language code from Lang.get(). A missing map or
        // a missing language entry gives an empty string, never null.
        Map map = item.get(propertyName) == null ? null : (Map)item.get(propertyName);
        if (map == null || map.get(Lang.get().toString()) == null) {
            return "";
        }
        return (String)map.get(Lang.get().toString());
    }

    private void createParams(List<Params> resultList, String key, String methodName, String name, List args) {
        Params params = new Params();
        params.setKey(key);
        params.setMethodName(methodName);
        params.setArgs(args);
        params.setName(name);
        resultList.add(params);
    }

}
