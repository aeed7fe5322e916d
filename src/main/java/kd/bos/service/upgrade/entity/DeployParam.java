/*
 * Serializable carrier for the parameters of one deployment-upgrade task: task id, version,
 * DataManager address and secret, app and product details, and flags such as unzip, undo,
 * big-table and local. Both argument constructors set taskId, fullVer and dmUrl; the nine-argument
 * one also fills the app and product fields, and everything else is filled through setters.
 * toString concatenates every field into one bracketed line.
 */
package kd.bos.service.upgrade.entity;

import java.io.Serializable;
import java.util.Map;

public class DeployParam implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 2839535686256724275L;

    /**
     * 部署升级主单ID
     */
    private long taskId;

    /**
     * Set by both argument constructors; most other fields stay null, zero or false until their
     * setters are called.
     */
    private String fullVer;

    /**
     * DataManger Url
     */
    private String dmUrl;

    /**
     * 应用列表
     */
    private String appIds;

    /**
     * 产品编号
     */
    private String productNumber;

    /**
     * 产品名称
     */
    private String productName;

    /**
     * 证书Isv
     */
    private String isv;

    /**
     * 产品体系列表
     */
    private Map<String, String> relyOn;

    /**
     * 远程升级的形态
     */
    private String productType;

    /**
     * Kept as a plain int, set only through the nine-argument constructor or setCategory; this
     * class does not map it to DeployCategory.
     */
    private int category;

    /**
     * 包是否解压完成
     */
    private boolean unzip;

    /**
     * DataManger解密key
     */
    private String dmSecret;

    /**
     * Held as given; nothing in this class links it to taskId.
     */
    private long deployPackagetId;

    /**
     * 是否是回退部署包
     */
    private boolean isUndo;

    /**
     * 是否大表部署包
     */
    private boolean isBigTablePack;

    /**
     * 应用组
     */
    private String appGroup;

    /**
     * 大表部署显示用的版本号信息
     */
    private Map<String, String> verCaption;

    /**
     * 本地化id
     */
    private String localeId;

    /**
     * Defaults to false.
     */
    private boolean isLocal;

    /**
     * Leaves every field at its default of 0, false or null, so the object is filled entirely
     * through setters.
     */
    public DeployParam() {

    }

    public DeployParam(final long taskId, final String fullVer, final String dmUrl) {
        this.taskId = taskId;
        this.fullVer = fullVer;
        this.dmUrl = dmUrl;
    }

    /**
     * Delegates to the three-argument constructor first. relyOn is stored by reference, so later
     * changes the caller makes to that map are visible through getRelyOn.
     */
    public DeployParam(final long taskId, final String fullVer, final String dmUrl, final String appIds, final String productNumber, final String productName,
                       final String isv, final Map<String, String> relyOn, final int category) {
        this(taskId, fullVer, dmUrl);
        this.appIds = appIds;
        this.productNumber = productNumber;
        this.productName = productName;
        this.isv = isv;
        this.relyOn = relyOn;
        this.category = category;
    }

    public long getTaskId() {
        return this.taskId;
    }

    public void setTaskId(final long taskId) {
        this.taskId = taskId;
    }

    public String getFullVer() {
        return this.fullVer;
    }

    public void setFullVer(final String fullVer) {
        this.fullVer = fullVer;
    }

    public String getDmUrl() {
        return this.dmUrl;
    }

    public void setDmUrl(final String dmUrl) {
        this.dmUrl = dmUrl;
    }

    public String getAppIds() {
        return this.appIds;
    }

    public void setAppIds(final String appIds) {
        this.appIds = appIds;
    }

    public String getProductNumber() {
        return this.productNumber;
    }

    public void setProductNumber(final String productNumber) {
        this.productNumber = productNumber;
    }

    public String getIsv() {
        return this.isv;
    }

    public void setIsv(final String isv) {
        this.isv = isv;
    }

    public int getCategory() {
        return this.category;
    }

    public void setCategory(final int category) {
        this.category = category;
    }

    public String getProductName() {
        return this.productName;
    }

    public void setProductName(final String productName) {
        this.productName = productName;
    }

    /**
     * Returns the stored map itself, not a copy, so callers can modify this object's state through
     * it.
     */
    public Map<String, String> getRelyOn() {
        return this.relyOn;
    }

    public void setRelyOn(final Map<String, String> relyOn) {
        this.relyOn = relyOn;
    }

    public String getProductType() {
        return this.productType;
    }

    public void setProductType(final String productType) {
        this.productType = productType;
    }

    public boolean isUnzip() {
        return this.unzip;
    }

    /**
     * Writes the unzip field; under JavaBeans naming the property is "unzip" for both this setter
     * and isUnzip.
     */
    public void setUnzip(final boolean isUnzip) {
        this.unzip = isUnzip;
    }

    public String getDmSecret() {
        return this.dmSecret;
    }

    public void setDmSecret(final String dmSecret) {
        this.dmSecret = dmSecret;
    }

    public long getDeployPackagetId() {
        return this.deployPackagetId;
    }

    public void setDeployPackagetId(final long deployPackagetId) {
        this.deployPackagetId = deployPackagetId;
    }

    /**
     * Because the field is named isUndo and the accessor is isUndo, bean-style tools see a
     * property called "undo". The same holds for bigTablePack and local.
     */
    public boolean isUndo() {
        return this.isUndo;
    }

    public void setUndo(final boolean isUndo) {
        this.isUndo = isUndo;
    }

    public boolean isBigTablePack() {
        return this.isBigTablePack;
    }

    public void setBigTablePack(final boolean isBigTablePack) {
        this.isBigTablePack = isBigTablePack;
    }

    public String getAppGroup() {
        return this.appGroup;
    }

    public void setAppGroup(final String appGroup) {
        this.appGroup = appGroup;
    }

    /**
     * Returns the stored map itself, like getRelyOn.
     */
    public Map<String, String> getVerCaption() {
        return this.verCaption;
    }

    public void setVerCaption(final Map<String, String> verCaption) {
        this.verCaption = verCaption;
    }

    public String getLocaleId() {
        return this.localeId;
    }

    public void setLocaleId(final String localeId) {
        this.localeId = localeId;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    /**
     * Lists every field, dmSecret included, in declaration-like order. Maps are printed through
     * their own toString, and null fields appear as "null".
     */
    @Override
    public String toString() {
        return "[taskId:" + taskId + ", fullVer:" + fullVer + ", dmUrl:" + dmUrl + ", appIds:" + appIds + ", productNumber:" + productNumber + ", productName:"
                + productName + ", isv:" + isv + ", category:" + category + ", relyOn" + relyOn + ", productType:" + productType + ", isUnzip:" + unzip
                + ", dmSecret:" + dmSecret + ",deployPackagetId:" + deployPackagetId + ",isUndo:" + isUndo + ",isBigTablePack:" + isBigTablePack + ",appGroup:"
                + appGroup + ",verCaption:" + verCaption + ",localeId:" + localeId + ",isLocal:"+isLocal+"]";
    }
}
