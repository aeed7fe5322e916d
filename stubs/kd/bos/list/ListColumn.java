package kd.bos.list;

import kd.bos.entity.Tips;

/** Stand-in of the platform's list column of a field, with its tips. */
public class ListColumn extends AbstractListColumn {
    private Tips ctlTips;

    public Tips getCtlTips() { return ctlTips; }
    public void setCtlTips(Tips ctlTips) { this.ctlTips = ctlTips; }
}
