/*
 * Carries the parameters of a package deployment: taskId, ver, isv, pkName, type, appGroup, the
 * isAllAppGray and diffVer flags, an app list and a rebuild type. It is Serializable because
 * DeployPublisher.sendDeployPackageMessage publishes it as a queue message body. Apart from the
 * app list, it is a plain bean with no checks on any value.
 */
package kd.bos.service.upgrade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.service.upgrade.after.RebuildType;

/**
 * 
 * @Description升级包发布相关参数
 */
public class DeployPackageParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public DeployPackageParam() {}

    /**
     * Leaves pkName and appGroup null, type 0, both flags false, rebuildType null and appList
     * empty.
     */
    public DeployPackageParam(long taskId, String ver, String isv) {
        this.taskId = taskId;
        this.ver = ver;
        this.isv = isv;

    }

    public DeployPackageParam(long taskId, String ver, String isv, String pkName) {
        this(taskId, ver, isv);
        this.pkName = pkName;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public boolean isAllAppGray() {
        return isAllAppGray;
    }

    public void setAllAppGray(boolean isAllAppGray) {
        this.isAllAppGray = isAllAppGray;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up in this object.
     */
    public List<String> getAppList() {
        return appList;
    }

    /**
     * Appends to the existing list instead of replacing it. Repeated calls accumulate entries and
     * keep duplicates, and a null argument is ignored.
     */
    public void addAppList(List<String> appList) {
        if (appList != null) {
            this.appList.addAll(appList);
        }
    }

    public boolean isDiffVer() {
        return diffVer;
    }

    public void setDiffVer(boolean diffVer) {
        this.diffVer = diffVer;
    }

    public RebuildType getRebuildType() {
        return rebuildType;
    }

    public void setRebuildType(RebuildType rebuildType) {
        this.rebuildType = rebuildType;
    }
   
    private long taskId;
    private String pkName;
    private String ver;
    private String isv;
    private int type;
    private String appGroup;
    private boolean isAllAppGray;
    /**
     * Starts empty and is never null. It has no setter; entries arrive only through addAppList.
     */
    private List<String> appList = new ArrayList<String>(10);
    private boolean diffVer;
    private RebuildType rebuildType;


}
