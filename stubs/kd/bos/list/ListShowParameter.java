package kd.bos.list;

import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.form.FormShowParameter;

/** Stand-in of the platform's show parameter of a list page: the bill it lists and how. */
@JSONType(typeName = "list")
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private String filterSchemeId;
    private boolean hasRight;
    private boolean isolationOrg;
    private boolean loadData = true;

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public String getFilterSchemeId() { return filterSchemeId; }
    public void setFilterSchemeId(String filterSchemeId) { this.filterSchemeId = filterSchemeId; }
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public boolean isIsolationOrg() { return isolationOrg; }
    public void setIsolationOrg(boolean isolationOrg) { this.isolationOrg = isolationOrg; }
    public boolean isLoadData() { return loadData; }
    public void setLoadData(boolean loadData) { this.loadData = loadData; }
}
