package kd.bos.metadata;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Stand-in of the platform's design metadata row base: id, number, the metadata XML (dcxml), its
 * version, app and ISV. Mapped by the ORM stand-in (OrmUtils) through the annotated getters.
 */
public abstract class AbstractDesignMeta {
    private String id;
    private String number;
    private String data;
    private long version;
    private String bizappId;
    private String isv;

    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true)
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    @SimplePropertyAttribute(alias = "FNUMBER")
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    @SimplePropertyAttribute(alias = "FDATA", dbType = java.sql.Types.CLOB)
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    @SimplePropertyAttribute(alias = "FVERSION", dbType = java.sql.Types.BIGINT)
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }

    @SimplePropertyAttribute(alias = "FBIZAPPID")
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }

    @SimplePropertyAttribute(alias = "FISV")
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
}
