/*
 * Mapping for one row of T_LOG_METAVERSION on the log database route. The annotations on the
 * getters bind each property to a column, with FENTRYID as the primary key. MetadataServiceImpl
 * reads FDATA back by FMETAID and FVERSION.
 */
package kd.bos.service.metadata.log;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 元数据版本日志（T_LOG_METAVERSION）：操作日志 FID 下一个元数据的一个版本
 */
@DataEntityTypeAttribute(name = "MetaLogData", tableName = "T_LOG_METAVERSION", dbRouteKey = "log")
public class MetaLogData {

    /**
     * Primary key column; the descending sort on it decides which row is read when one version was
     * logged more than once.
     */
    private long entryId;

    /**
     * FID column, the id of the operation log this version belongs to.
     */
    private long id;

    private String metaId;

    private String metaNumber;

    /**
     * Stored as CLOB; MetadataServiceImpl parses it as a deploy metadata document.
     */
    private String data;

    private long version;

    private String bizAppId;

    private int metaType;

    public MetaLogData() {
    }

    /**
     * Arguments follow the field order; entryId and id are both long, so swapping them still
     * compiles.
     */
    public MetaLogData(long entryId, long id, String metaId, String metaNumber, String data, long version, String bizAppId,
            int metaType) {
        this.entryId = entryId;
        this.id = id;
        this.metaId = metaId;
        this.metaNumber = metaNumber;
        this.data = data;
        this.version = version;
        this.bizAppId = bizAppId;
        this.metaType = metaType;
    }

    @SimplePropertyAttribute(alias = "FENTRYID", isPrimaryKey = true, dbType = java.sql.Types.BIGINT)
    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    @SimplePropertyAttribute(alias = "FID", dbType = java.sql.Types.BIGINT)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FMETAID")
    public String getMetaId() {
        return metaId;
    }

    public void setMetaId(String metaId) {
        this.metaId = metaId;
    }

    @SimplePropertyAttribute(alias = "FMETANUMBER")
    public String getMetaNumber() {
        return metaNumber;
    }

    public void setMetaNumber(String metaNumber) {
        this.metaNumber = metaNumber;
    }

    @SimplePropertyAttribute(alias = "FDATA", dbType = java.sql.Types.CLOB)
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @SimplePropertyAttribute(alias = "FVERSION", dbType = java.sql.Types.BIGINT)
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @SimplePropertyAttribute(alias = "FBIZAPPID")
    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    /**
     * Stored as INTEGER, unlike the BIGINT id and version columns.
     */
    @SimplePropertyAttribute(alias = "FMETATYPE", dbType = java.sql.Types.INTEGER)
    public int getMetaType() {
        return metaType;
    }

    public void setMetaType(int metaType) {
        this.metaType = metaType;
    }
}
