package kd.bos.list;

import kd.bos.entity.Tips;
import kd.bos.form.container.Container;

/** Stand-in of the platform's list column group: columns under a header, with its tips. */
public class ListColumnGroup extends Container {
    private String listFieldKey;
    private Tips ctlTips;

    public String getListFieldKey() { return listFieldKey == null ? getKey() : listFieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
    public Tips getCtlTips() { return ctlTips; }
    public void setCtlTips(Tips ctlTips) { this.ctlTips = ctlTips; }
}
