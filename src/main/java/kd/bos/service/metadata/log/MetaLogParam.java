/*
 * Holds the arguments of one metadata log call. The constructor fixes the identity fields, which
 * have no setters: meta id and number, log type, log id and meta type. Version, data, app id and
 * content are optional and set afterwards.
 */
package kd.bos.service.metadata.log;

/**
 * 元数据日志参数
 */
public class MetaLogParam {

    private String metaId;

    private String metaNumber;

    private int type;

    private long logId;

    private int metaType;

    /**
     * Stays 0 until setVersion is called.
     */
    private long version;

    private String data;

    private String bizAppId;

    private String content;

    /**
     * Leaves version at 0 and data, bizAppId and content null until their setters run.
     */
    public MetaLogParam(String metaId, String metaNumber, int type, long logId, int metaType) {
        this.metaId = metaId;
        this.metaNumber = metaNumber;
        this.type = type;
        this.logId = logId;
        this.metaType = metaType;
    }

    public String getMetaId() {
        return metaId;
    }

    public String getMetaNumber() {
        return metaNumber;
    }

    public int getType() {
        return type;
    }

    public long getLogId() {
        return logId;
    }

    public int getMetaType() {
        return metaType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
