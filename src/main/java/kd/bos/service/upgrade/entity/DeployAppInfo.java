/*
 * Maps one application's row in the deploy entry table to a bean, holds the scripts to run for
 * that application and reports its progress. Only the getters carrying SimplePropertyAttribute map
 * to columns: FENTRYID as the key, then FID, FAPPID, FVER and FRESULT. Package name, path, the
 * owning DeployInfo, both script lists and progress live only in memory. Progress is derived from
 * the scripts unless it was set to exactly one. checkCreateTable creates the table on the meta
 * route when it is absent.
 */
package kd.bos.service.upgrade.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 部署包中一个应用的部署记录（T_BAS_DEPLOYINFOENTRY），及其待执行的脚本
 */
@DataEntityTypeAttribute(tableName = "T_BAS_DEPLOYINFOENTRY", dbRouteKey = "sys.meta")
public class DeployAppInfo {

    private static final String T_BAS_DEPLOYINFOENTRY = "T_BAS_DEPLOYINFOENTRY";

    private long id;

    /**
     * Id of the deploy package row this entry belongs to, stored in the not-null FID column.
     */
    private long pkgId;

    private String pkgName;

    /**
     * 应用编码
     */
    private String name;

    /**
     * 应用在解压后的部署包中的目录
     */
    private String path;

    /**
     * Stored in FVER, whose varchar(10) column defaults to a single blank.
     */
    private String ver;

    /**
     * 2 未执行，1 成功，0 失败
     */
    private int result = 2;

    private DeployInfo deployInfo;

    /**
     * The getter returns this list itself, so callers fill it in place; 10 is only the initial
     * capacity.
     */
    private List<DeployScriptInfo> scriptInfoList = new ArrayList<>(10);

    /**
     * Kept apart from scriptInfoList, so getProgVal does not count these entries.
     */
    private List<DeployScriptInfo> xmlFileList = new ArrayList<>(10);

    /**
     * Starts at zero; getProgVal returns it unchanged once it equals one by compareTo, so 1.00
     * counts as one too.
     */
    private BigDecimal progVal = new BigDecimal(0);

    public DeployAppInfo() {
    }

    public DeployAppInfo(String name, String path) {
        this.name = name;
        this.path = path;
    }

    @SimplePropertyAttribute(isPrimaryKey = true, alias = "FENTRYID", dbType = Types.BIGINT)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FID", dbType = Types.BIGINT)
    public long getPkgId() {
        return pkgId;
    }

    public void setPkgId(long pkgId) {
        this.pkgId = pkgId;
    }

    @SimplePropertyAttribute(alias = "FAPPID", dbType = Types.VARCHAR)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SimplePropertyAttribute(alias = "FVER", dbType = Types.VARCHAR)
    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    /**
     * Written to a one-character CHAR column whose default '2' matches the not-run default of
     * result.
     */
    @SimplePropertyAttribute(alias = "FRESULT", dbType = Types.CHAR)
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getPath() {
        return path;
    }

    public DeployInfo getDeployInfo() {
        return deployInfo;
    }

    public void setDeployInfo(DeployInfo deployInfo) {
        this.deployInfo = deployInfo;
    }

    /**
     * sql 与 xml 脚本，按部署包中的顺序执行
     */
    public List<DeployScriptInfo> getScriptInfoList() {
        return scriptInfoList;
    }

    public List<DeployScriptInfo> getXmlFileList() {
        return xmlFileList;
    }

    /**
     * 未设置完成时，按已执行完的脚本数计算
     */
    public BigDecimal getProgVal() {
        // A finished application, or one with no scripts, reports the stored value, so an
        // application with no scripts stays at 0 until progress is set.
        if (progVal.compareTo(BigDecimal.ONE) == 0 || scriptInfoList.isEmpty()) {
            return progVal;
        }
        // Only scripts whose own progress equals one are counted; a partly run script adds
        // nothing.
        int done = 0;
        for (DeployScriptInfo scriptInfo : scriptInfoList) {
            if (scriptInfo.getProgVal().compareTo(BigDecimal.ONE) == 0) {
                done++;
            }
        }
        // Ten decimal places with half-even rounding: 3 of 4 scripts done gives 0.7500000000, and
        // 1 of 3 gives 0.3333333333.
        return new BigDecimal(done).divide(new BigDecimal(scriptInfoList.size()), 10, RoundingMode.HALF_EVEN);
    }

    public void setProgVal(BigDecimal progVal) {
        this.progVal = progVal;
    }

    /**
     * Returns true only when this call created the table and false when it already existed; any
     * failure while creating it is rethrown as a KDException with a localized message.
     */
    public static boolean checkCreateTable() {
        if (!DB.exitsTable(DBRoute.meta, T_BAS_DEPLOYINFOENTRY)) {
            // The DDL runs under a TX.notSupported handle that try-with-resources closes before
            // the method returns.
            try (TXHandle h = TX.notSupported()) {
                // FVER and FRESULT have defaults, so an insert may leave them out; FRESULT
                // defaults to '2', the not-run value.
                String sqlCreateTable = "create table " + T_BAS_DEPLOYINFOENTRY + " (" +
                        "FENTRYID bigint not null primary key, " +
                        "FID                  bigint               not null, " +
                        "FAPPID               varchar(50)          not null, " +
                        "FVER                 varchar(10)          not null default ' ', " +
                        "FRESULT              char(1)              not null default '2' " +
                        ") ";
                DB.execute(DBRoute.meta, sqlCreateTable, null);
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.bOS,
                        ResManager.loadKDString("建表 T_BAS_DEPLOYINFOENTRY 失败", "DeployAppInfo_0", "bos-mservice-form"));
            }
            return true;
        }
        return false;
    }
}
