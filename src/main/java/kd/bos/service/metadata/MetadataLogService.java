/*
 * Contract for metadata change logging. The addMetaLog overloads carry more detail as they go: a
 * number, then data, each with a log type, an operation log id and a meta type. Separate calls log
 * BOTP, schedule-deploy and app changes with content, app id and remark.
 */
package kd.bos.service.metadata;

import java.util.List;

/**
 * 元数据日志服务：记录元数据的变更（操作日志与版本数据），查询、清理日志
 */
public interface MetadataLogService {

    void addMetaLog(String metaId, int type, long logId, int metaType);

    void addMetaLog(String metaId, String metaNumber, int type, long logId, int metaType);

    void addMetaLog(String metaId, String metaNumber, String data, int type, long logId, int metaType);

    void addBotpMetaLog(String metaId, String metaNumber, String content, int type, long logId, String bizAppId, String remark);

    void addScheduleDeployMetaLog(String metaId, String metaNumber, String content, int type, long logId, String bizAppId, String remark);

    void addAppMetaLog(String appId, int type, long logId, int metaType);

    List<String> queryMetaIds(List<String> metaIds);

    void cleanLog();
}
