/*
 * Serializable bean describing one list query. It names the list form, the bill form behind it, an
 * optional parent form, the app and a filter scheme, and carries two flags and free-form custom
 * parameters.
 */
package kd.bos.mservice.list;

import java.io.Serializable;
import java.util.Map;

/**
 * 列表查询参数：列表表单、单据、应用、过滤方案及自定义参数
 */
public class ListQueryParameter implements Serializable {

    private static final long serialVersionUID = -4105127532218395874L;

    /**
     * ResultCodeEnum has failure codes for a missing billFormId, formId and appId (1002, 1003 and
     * 1004).
     */
    private String formId;

    private String billFormId;

    private String parentFormId;

    private String appId;

    private String filterSchemeId;

    /**
     * Both boolean flags default to false when not set.
     */
    private boolean hasRight;

    private boolean isolationOrg;

    /**
     * Held by reference: the setter stores the caller's map and the getter returns that same map,
     * so later changes show through. It may be null.
     */
    private Map<String, Object> customParams;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFilterSchemeId() {
        return filterSchemeId;
    }

    public void setFilterSchemeId(String filterSchemeId) {
        this.filterSchemeId = filterSchemeId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isIsolationOrg() {
        return isolationOrg;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
