/*
 * Maps one row of the log-routed T_LOG_METAOPERATE table to a plain bean. The class annotation
 * names the table and database route. Each getter's SimplePropertyAttribute binds that property to
 * its column, with FID as the BIGINT primary key. Values move only through the getter/setter
 * pairs, so a new column needs a field, both accessors and the annotation on the getter.
 */
package kd.bos.service.metadata.log;

import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 元数据操作日志（T_LOG_METAOPERATE）：一次操作一行，其元数据版本行见 MetaLogData
 */
@DataEntityTypeAttribute(name = "MetaOperateLog", tableName = "T_LOG_METAOPERATE", dbRouteKey = "log")
public class MetaOperateLog {

    private long id;

    private String isv;

    private int operateType;

    private String dbVersion;

    private long operator;

    private Date operateTime;

    private String content;

    /**
     * Lets the bean be created empty and filled through the setters.
     */
    public MetaOperateLog() {
    }

    /**
     * Fills every column except content, which stays null until setContent is called.
     */
    public MetaOperateLog(long id, String isv, int operateType, String dbVersion, long operator, Date operateTime) {
        this.id = id;
        this.isv = isv;
        this.operateType = operateType;
        this.dbVersion = dbVersion;
        this.operator = operator;
        this.operateTime = operateTime;
    }

    /**
     * The key is a primitive long, so a bean whose id was never set carries 0, not null.
     */
    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true, dbType = java.sql.Types.BIGINT)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FISV")
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    @SimplePropertyAttribute(alias = "FOPERATETYPE", dbType = java.sql.Types.INTEGER)
    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    @SimplePropertyAttribute(alias = "FDBVERSION")
    public String getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    @SimplePropertyAttribute(alias = "FOPERATOR", dbType = java.sql.Types.BIGINT)
    public long getOperator() {
        return operator;
    }

    public void setOperator(long operator) {
        this.operator = operator;
    }

    @SimplePropertyAttribute(alias = "FOPERATETIME", dbType = java.sql.Types.TIMESTAMP)
    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    /**
     * Like FISV and FDBVERSION, FCONTENT declares no dbType, so the attribute's default type
     * applies to this string.
     */
    @SimplePropertyAttribute(alias = "FCONTENT")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
