package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;

/**
 * Stand-in of the platform's show parameter of a page: the form, the page id, the app and custom
 * parameters. In JSON, "showType" picks the kind: "list", "mobile" or "mobilelist" (none: a form).
 */
@JSONType(typeKey = "showType", seeAlso = {ListShowParameter.class, MobileFormShowParameter.class,
        MobileListShowParameter.class})
public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentFormId;
    private String appId;
    private String serviceAppId;
    private Map<String, Object> customParams = new HashMap<>();

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getParentFormId() { return parentFormId; }
    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    /** The app that serves the page: set explicitly, else the page's app, else the app of the form's definition. */
    public String getServiceAppId() {
        if (serviceAppId != null && !serviceAppId.isEmpty()) {
            return serviceAppId;
        }
        if (appId != null && !appId.isEmpty()) {
            return appId;
        }
        FormConfig config = formId == null ? null : FormMetadataCache.getFormConfig(formId);
        return config == null ? null : config.getAppId();
    }

    public void setServiceAppId(String serviceAppId) { this.serviceAppId = serviceAppId; }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : new HashMap<>(customParams);
    }

    public Object getCustomParam(String key) { return customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
}
