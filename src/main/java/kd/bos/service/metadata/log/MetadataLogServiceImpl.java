/*
 * Records metadata change logs in the log database as a header row in T_LOG_METAOPERATE, keyed by
 * the log id, plus data rows in T_LOG_METAVERSION that hold the metadata content. Each public add
 * method gathers id, number, app id, version and content from its own source: design form
 * metadata, extension metadata, a data model loaded by reflection, app deploy files, or
 * caller-supplied text. It packs these into a MetaLogParam and hands it to the private
 * addMetaLog(MetaLogParam), which does the writing. Cleanup deletes headers older than a
 * configured month offset, then the version rows left without a header.
 */
package kd.bos.service.metadata.log;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.DBVersion;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.KDDateUtils;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;

public class MetadataLogServiceImpl implements MetadataLogService{

    private static Log log = LogFactory.getLog(MetadataLogServiceImpl.class);

    /**
     * Month offset read from the meta_log_save_month system property, default -6, and passed to
     * addMonths, so a negative value puts the cleanup cutoff in the past; with -6, headers at or
     * before six months ago are deleted.
     */
    private static final int META_LOG_SAVE_MONTH = Integer.parseInt(System.getProperty("meta_log_save_month","-6"));

    /**
     * Passes a null number, so the number is looked up by id later unless the type is DataModel.
     */
    public void addMetaLog(String metaId, int type, long logId, int metaType) {
        addMetaLog(metaId, null, type, logId, metaType);
    }

    public void addMetaLog(String metaId, String metaNumber, int type, long logId, int metaType) {
        try {
            // Nothing is written unless the id is non-blank and both log tables exist on the log
            // route; otherwise it returns after an info log.
            if (StringUtils.isBlank(metaId)
                    || !DB.exitsTable(DBRoute.log, "T_LOG_METAOPERATE")
                    || !DB.exitsTable(DBRoute.log, "T_LOG_METAVERSION")) {
                log.info("表单ID为空或元数据日志表不存在，退出。");
                return;
            }
            // For the DataModel type a blank number is kept as passed rather than looked up.
            if (StringUtils.isBlank(metaNumber) && MetaLogType.DataModel.getValue() != type) {
                metaNumber = MetadataDao.getNumberById(metaId);
            }

            // The app id defaults to the metadata id itself and is only resolved through the form
            // when metaType is 1.
            String bizAppId = metaId;
            if (metaType == 1){
                bizAppId = MetadataDao.getAppIdByFormId(metaId);
            }

            DeployMetadata deploy;
            // The log type picks the metadata source: extension types read extension metadata,
            // DataModel loads through reflection and takes its app id from the result (empty if
            // null), and all others are built from the design form metadata.
            if (MetaLogType.BizObjExtSave.getValue() == type || MetaLogType.BizObjExtDeploy.getValue() == type) {
                deploy = MetadataDao.getBizObjExtMetadata(metaId);
            } else if (MetaLogType.DataModel.getValue() == type) {
                deploy = getDataModelMetadata(metaId);
                bizAppId = deploy == null ? "" : deploy.getBizappId();
            } else {
                deploy = getDeployMeta(metaId, bizAppId);
            }

            // A null deploy yields empty data and version 0, so a log row is still written without
            // content.
            String data = getDeployMeta(deploy);
            long version = deploy == null ? 0 : deploy.getVersion();

            MetaLogParam param = new MetaLogParam(metaId, metaNumber, type, logId, metaType);
            param.setVersion(version);
            param.setData(data);
            param.setBizAppId(bizAppId);
            addMetaLog(param);
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    public void addBotpMetaLog(String metaId, String metaNumber, String content, int type, long logId, String bizAppId, String remark) {

        if (!StringUtils.isBlank(metaId)
                && DB.exitsTable(DBRoute.log, "T_LOG_METAOPERATE")
                && DB.exitsTable(DBRoute.log, "T_LOG_METAVERSION")) {
            MetaLogParam param = new MetaLogParam(metaId, metaNumber,type, logId, MetaType.Form.getValue());
            param.setData(content);
            param.setBizAppId(bizAppId);
            param.setContent(remark);
            addMetaLog(param);
        } else {
            log.info("表单ID为空或元数据日志表不存在，退出。");
        }
    }


    /**
     * 保存元数据日志
     * @param metaId 元数据Id
     * @param data 元数据对应的xml字符串
     * @param type 操作类型
     * @param logId 关联单据的Id
     */
    public void addMetaLog(String metaId, String metaNumber, String data, int type, long logId, int metaType) {
        // No table existence check is done here; a missing table surfaces as an exception in the
        // write, which the catch below logs.
        try {
            if (StringUtils.isBlank(metaId)) {
                return ;
            }
            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            // The XML is deserialized only to read its multilanguage flag, version and app id; the
            // stored data is the original string.
            DeployMetadata deploy = (DeployMetadata) serializer.deserializeFromString(data, null);
            if (deploy.isMultilanguage()) {
                log.info("Multilanguage 元数据暂不记录");
                return ;
            }

            // Unlike the first overload, a blank number is looked up for every type, DataModel
            // included.
            if (StringUtils.isBlank(metaNumber)) {
                metaNumber = MetadataDao.getNumberById(metaId);
            }

            MetaLogParam param = new MetaLogParam(metaId, metaNumber, type, logId, metaType);
            param.setVersion(deploy.getVersion());
            param.setData(data);
            param.setBizAppId(deploy.getBizappId());
            addMetaLog(param);
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 是否强制添加元数据日志
     */
    private boolean isForceAddLog() {
        // Reads the meta_log_force_add flag from the cached app parameters of this app for the
        // root org and view type 15.
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        long rootOrgId = ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId();
        param.setOrgId(rootOrgId);
        param.setViewType("15");
        Map<String, Object> map = SystemParamServiceHelper.loadAppParameterFromCache(param);
        // An absent key means no forcing; a present value is cast to Boolean.
        if (map.get("meta_log_force_add") == null) {
            return false;
        }
        return (Boolean) map.get("meta_log_force_add");
    }

    /**
     * The single writer behind every add method: it resolves the user, time, database version and
     * app id, then saves the header and data row under the log id.
     */
    private void addMetaLog(MetaLogParam param) {

        if (null == param || StringUtils.isBlank(param.getMetaId())) {
            return;
        }
        ISVInfo isv = ISVServiceHelper.getISVInfo();

        // kingdee和kdtest环境不记录，除非强制记录
        if (isForceAddLog() == false &&
                ("kingdee".equals(isv.getId()) || "kdtest".equals(isv.getId()) ))
            return;

        String formId = param.getMetaId();
        String formNumber = param.getMetaNumber();
        String data = param.getData();
        String dbVer = DBVersion.getVer();
        // A blank user id in the request context is stored as 0; otherwise the id is parsed as a
        // long.
        String userId = RequestContext.get().getUserId();
        long user = 0;
        if (StringUtils.isNotBlank(userId)) {
            user = Long.parseLong(userId);
        }
        Date current = new Date();
        String bizAppId = param.getBizAppId();
        // A blank app id is resolved from the form id, except for DataModel logs, where it stays
        // blank.
        if (StringUtils.isBlank(bizAppId) && MetaLogType.DataModel.getValue() != param.getType()){
            bizAppId = MetadataDao.getAppIdByFormId(formId);
        }

        long version = param.getVersion();
        // The log id becomes the header FID shared by all data rows of one operation, while each
        // data row gets a fresh global entry id.
        long fid = param.getLogId();
        long entryId = DB.genGlobalLongId();

        IDataEntityType operateLogType = OrmUtils.getDataEntityType(MetaOperateLog.class);
        IDataEntityType logDataType = OrmUtils.getDataEntityType(MetaLogData.class);

        MetaOperateLog operateLog = new MetaOperateLog(fid, isv.getId(), param.getType(), dbVer, user, current);
        MetaLogData logData = new MetaLogData(entryId, fid, formId, formNumber, data, version, bizAppId, param.getMetaType());
        operateLog.setContent(param.getContent());
        // If a header with this FID already exists, only a new data row is added; two calls with
        // the same log id therefore give one header and two version rows.
        Object[] logs = BusinessDataReader.load(new Object[] {Long.valueOf(fid)}, operateLogType);
        boolean logExists = (logs != null) && (logs.length > 0);
        if (logExists) {
            // requiresNew runs the save in its own transaction, so the log rows commit or roll
            // back independently of the caller's transaction.
            try (TXHandle h = TX.requiresNew()) {
                BusinessDataWriter.save(logDataType, new Object[]{logData});
            }
        } else {
            // Header and data row are saved together in one new transaction, header first.
            try (TXHandle h = TX.requiresNew()) {
                BusinessDataWriter.save(operateLogType, new Object[]{operateLog});
                BusinessDataWriter.save(logDataType, new Object[]{logData});
            }
        }
    }

    /**
     * 保存元数据日志
     * @param appId 应用Id
     * @param type 操作类型
     * @param logId 关联单据的Id
     */
    public void addAppMetaLog(String appId, int type, long logId, int metaType) {
        // No table existence check is done here; write errors are caught and logged below.
        try {
            if (StringUtils.isBlank(appId)) {
                log.info("表单ID为空，退出。");
                return;
            }
            // The content is the first deploy file of the app, or empty when there is none; the
            // version is always 0 and the app id is the app id itself.
            String appNumber = MetadataDao.getAppNumberByAppId(appId);
            String data = "";
            List<DeployFile> files = MetadataDao.getAppDeployFile(appId);
            if (files != null && files.size() > 0) {
                data = files.get(0).getFileContent();
            }
            long version = 0;

            MetaLogParam param = new MetaLogParam(appId, appNumber, type, logId, metaType);
            param.setVersion(version);
            param.setData(data);
            param.setBizAppId(appId);
            addMetaLog(param);
        } catch (Exception e) {
            log.error("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 获取待序列化的元数据
     */
    private DeployMetadata getDeployMeta(String formId, String bizAppId) {
        // 读取表单设计元数据
        DesignFormMeta designMeta =
                (DesignFormMeta) BusinessDataReader.read(formId, OrmUtils.getDataEntityType(DesignFormMeta.class), false);
        // Builds an in-memory DeployMetadata around the form's design metadata; it is used only to
        // be serialized into the log.
        DeployMetadata deploy = new DeployMetadata();
        // app
        deploy.setBizappId(bizAppId);
        // 组织单元
        deploy.setBizunitId(MetadataDao.getUnitIdFromUnitrel(formId));
        // 不区分多语
        deploy.setMultilanguage(false);
        deploy.getDesignMetas().add(designMeta);

        // 挑出实体
        if (designMeta.getId().equals(designMeta.getEntityId())) {
            // When the form's own id equals its entity id, the entity design metadata is added
            // next to the form metadata.
            DesignEntityMeta designEntity = (DesignEntityMeta) BusinessDataReader.read(formId,
                    OrmUtils.getDataEntityType(DesignEntityMeta.class), Boolean.valueOf(false));
            deploy.getDesignMetas().add(designEntity);
        }
        String masterId = "";
        // For dev type 2 the master id comes from the design metadata; for every other type the
        // form is its own master.
        if ("2".equals(designMeta.getDevType())) {
            masterId = designMeta.getMasterId();
        } else {
            masterId = formId;
        }
        deploy.setMasterId(masterId);
        deploy.setId(formId);
        deploy.setVersion(designMeta.getVersion());

        return deploy;
    }

    /**
     * 获取数据模型的数据
     * @param modelId
     * @return DeployMetadata
     */
    private DeployMetadata getDataModelMetadata(String modelId) {
        // The class is looked up by name at runtime; any failure, such as the class not being on
        // the classpath, is logged and yields null, so the caller logs empty data with version 0.
        try {
            Class<?>  dataModel = Class.forName("kd.bos.datamodel.metadata.pdm.DeployPDMMetadataDao");
            Object object = dataModel.newInstance();//调用无参构造方法
            Method method = dataModel.getDeclaredMethod("getDataModelMetadata", String.class);
            return (DeployMetadata) method.invoke(object, modelId);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Serializes with indentation and newlines; a null deploy gives an empty string.
     */
    private String getDeployMeta(DeployMetadata deploy) {
        if (deploy == null) {
            return "";
        }
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        serializer.setIndent(true);
        serializer.setNewlines(true);
        String fileContent = serializer.serializeToString(deploy, null);

        // 验证xml序列化日志文件
        if (!fileContent.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
            fileContent = serializer.serializeToString(deploy, null);
            if (!fileContent.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
                throw new KDException(BosErrorCode.jSONParsing, ResManager
                        .loadKDString("元数据序列化文件出现异常！", "MetadataLogServiceImpl_0", "bos-mservice-form", new Object[0]));
            }
        }
        return fileContent;
    }

    /**
     * 清理元数据日志
     */
    public void cleanLog() {
        // Only the age-based cleanup runs here.
        cleanHalfYearMeta();
    }

    /**
     * 查询已有日志的元数据Id
     */
    @Override
    public List<String> queryMetaIds(List<String> metaIds) {
        // A null or empty list returns a new empty list without querying.
        if (CollectionUtils.isEmpty(metaIds)) {
            return new ArrayList<>();
        }
        // One placeholder per id; for [a, b, c] the SQL ends in "in (?,?,?)" with parameters
        // :fmetaid0 to :fmetaid2.
        StringBuilder sqlBuilder = new StringBuilder(
                "SELECT fmetaid  FROM T_LOG_METAVERSION where fmetaid in (?");
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter(":fmetaid" + 0, Types.VARCHAR, metaIds.get(0)));
        for (int i = 1; i < metaIds.size(); i++) {
            sqlBuilder.append(",?");
            params.add(
                    new SqlParameter(":fmetaid" + String.valueOf(i), Types.VARCHAR, metaIds.get(i)));
        }
        sqlBuilder.append(")");
        return DB.query(DBRoute.log, sqlBuilder.toString(),
                params.toArray(new SqlParameter[params.size()]), new ResultSetHandler<List<String>>() {
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> idList = new ArrayList<>(10);
                // One entry per matching row, so an id with several version rows appears several
                // times.
                while (rs.next()) {
                    String fmetaid = rs.getString(1);
                    idList.add(fmetaid);
                }
                return idList;
            }
        });
    }

    @Override
    public void addScheduleDeployMetaLog(String metaId, String metaNumber, String content, int type, long logId,
            String bizAppId, String remark) {
        // Same steps as addBotpMetaLog: the content is stored verbatim as data, no version is set,
        // and errors are not caught.
        if (!StringUtils.isBlank(metaId)
                && DB.exitsTable(DBRoute.log, "T_LOG_METAOPERATE")
                && DB.exitsTable(DBRoute.log, "T_LOG_METAVERSION")) {
            MetaLogParam param = new MetaLogParam(metaId, metaNumber,type, logId, MetaType.Form.getValue());
            param.setData(content);
            param.setBizAppId(bizAppId);
            param.setContent(remark);
            addMetaLog(param);
        } else {
            log.info("表单ID为空或元数据日志表不存在，退出。");
        }
    }

    private void cleanHalfYearMeta() {
        // Both deletes share one new transaction, and their order matters: the second removes
        // version rows whose header the first just deleted.
        try (TXHandle tx = TX.requiresNew()) {
            Date now = KDDateUtils.now();
            Date cutoffDate = KDDateUtils.addMonths(now, META_LOG_SAVE_MONTH);//取负数
            String operatLogDelete = "delete from t_log_metaoperate where foperatetime <= ? ";
            DB.execute(DBRoute.log, operatLogDelete, new SqlParameter[] { new SqlParameter(":foperatetime", Types.DATE, cutoffDate) });
            String metaVersionDelete =
                    "delete FROM t_log_metaversion a WHERE NOT EXISTS (SELECT 1 FROM t_log_metaoperate b WHERE b.FID = a.FID)";
            DB.execute(DBRoute.log, metaVersionDelete);
        } catch (Exception e) {
            log.error("元数据日志清理出错，err:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            // Unlike the add methods, cleanup failures are rethrown to the caller after logging.
            throw e;
        }
    }

    /**
     * 每个元数据保留最新的3条日志，删除更早的日志
     * （fentryid小于第三大fentryid的数据均可删除）
     */
    @Deprecated
    private void cleanMeta() {
        try {
            // The map gives each metadata id its entry ids in descending order, so index 2 is the
            // third newest.
            Map<String, List<Long>> metaIds = getNeedClearMeta();
            if (metaIds.isEmpty()) {
                log.info("未找到需要清理的元数据日志，退出。");
                return;
            }
            List<SqlObject> sqlList = new ArrayList<>(10);
            for (Map.Entry<String, List<Long>> entry : metaIds.entrySet()) {
                String metaId = entry.getKey();
                List<Long> ids = entry.getValue();
                // Metadata with three or fewer rows is left alone.
                if (ids == null || ids.isEmpty() || ids.size() <= 3) {
                    continue;
                }
                // For ids [50, 40, 30, 20, 10] the third is 30, so rows below 30 are deleted and
                // 50, 40 and 30 remain.
                Long thirdId = ids.get(2);
                String sql = "DELETE FROM T_LOG_METAVERSION WHERE fmetaid = ? and fentryid < ?";
                sqlList.add(new SqlObject(sql, new SqlParameter[] {
                        new SqlParameter(":fmetaid", Types.VARCHAR, metaId),
                        new SqlParameter(":fentryid", Types.BIGINT, thirdId) }));
            }
            if (sqlList.isEmpty()) {
                log.info("未找到匹配的元数据日志，退出清理。");
                return;
            }
            for (SqlObject sql : sqlList) {
                // Each delete runs in its own required transaction scope, one statement at a time.
                try (TXHandle tx = TX.required()) {
                    DB.execute(DBRoute.log, sql.getSql(), sql.getParams());
                }
            }

            log.info("元数据日志清理成功");
        }catch(Exception e){
            log.error("元数据日志清理出错，err:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 获取日志超过3条的元数据Id，以及按fentryid降序排列的最多5个fentryid
     */
    @Deprecated
    private Map<String/*metaid*/, List<Long>/*fentryid*/> getNeedClearMeta() {
        //根据fentryid逆序遍历
        String sql = "SELECT fmetaid,fentryid from T_LOG_METAVERSION WHERE fmetaid in (SELECT fmetaid FROM T_LOG_METAVERSION GROUP BY fmetaid HAVING COUNT(fmetaid) > 3)  ORDER BY fentryid desc ";
        //保存每个元数据最多5条数据
        return DB.query(DBRoute.log, sql, new ResultSetHandler<Map<String, List<Long>>>() {
            @Override
            public Map<String, List<Long>> handle(ResultSet rs) throws Exception {
                // Because rows arrive in descending entry id order, the first ids kept for each
                // metadata id are its newest.
                Map<String, List<Long>> metaIds = new HashMap<>(16);
                while (rs.next()) {
                    String metaId = rs.getString(1);
                    long fentryId = rs.getLong(2);
                    List<Long> ids = metaIds.get(metaId);
                    // A list is created on the first row of a metadata id and put back on every
                    // row.
                    if (metaIds.get(metaId) == null) {
                        ids = new LinkedList<>();
                    }
                    // Further rows are dropped once a list holds five ids.
                    if (ids.size() > 4) {
                        continue;
                    }
                    ids.add(fentryId);
                    metaIds.put(metaId, ids);
                }
                return metaIds;
            }
        });
    }

    private void cleanOperateLog() {

        try {
            // The headers found have no version rows left; they are all deleted in one batch
            // inside a named new transaction.
            List<Long> logIds = getNeedClearLogIds();
            if (logIds == null || logIds.isEmpty()) {
                log.info("未找到冗余的操作日志，退出清理");
                return;
            }
            try (TXHandle h = TX.requiresNew("delMetaOperateLog")) {
                String deleteSql = "DELETE FROM T_LOG_METAOPERATE WHERE FID =?";
                List<Object[]> list = new ArrayList<>(10);
                for (int i = 0; i < logIds.size(); i++) {
                    Object[] param = { logIds.get(i) };
                    list.add(param);
                }
                DB.executeBatch(DBRoute.log, deleteSql, list);
                log.info(String.format("找到%s条需清理的操作日志，清除成功！", logIds.size()));
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown.
            log.error("清理冗余操作日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private List<Long> getNeedClearLogIds() {

        // Selects header FIDs that no row in T_LOG_METAVERSION references.
        String sql = "SELECT a.FID FROM T_LOG_METAOPERATE a WHERE NOT EXISTS (SELECT 1 FROM T_LOG_METAVERSION b WHERE b.FID = a.FID)";
        return DB.query(DBRoute.log, sql, new ResultSetHandler<List<Long>>() {
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> logIds = new ArrayList<>(10);
                while (rs.next()) {
                    Long fid = Long.valueOf(rs.getLong(1));
                    logIds.add(fid);
                }
                return logIds;
            }
        });
    }
}
