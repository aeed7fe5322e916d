/*
 * Records deployment-upgrade messages at info, warn and error level. Each public method labels the
 * current OperationContext with the deploy app, form and category, builds a timestamped line and
 * writes it to the application log. When the package id is nonzero, it also inserts the line into
 * T_LOG_DEPLOY through writeLog. writeLog first calls createTable, which checks under the class
 * lock whether the table exists and creates it if needed, once per package id, remembering the
 * result in packageMap. Failures in writeLog, including a KDException from table creation, are
 * caught and logged rather than passed to the caller.
 */
package kd.bos.service.upgrade.entity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DeployLog {
    private static final String YYYY_MM_DD_HH_MM_SS_SSS = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String DEPLOY_ERROR = "deploy log writing DB error";
    private static final String T_LOG_DEPLOY = "T_LOG_DEPLOY";
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    /**
     * Package ids whose table check has already passed; read and written only inside the
     * synchronized createTable, and entries are never removed, so the existence query runs at most
     * once per package id.
     */
    private static Map<Long, Boolean> packageMap = new HashMap<>();
    private static final Log log = LogFactory.getLog(DeployLog.class);

    public static void info(long packageId, String ver, DeployCategory category, final String content){
        // Falls back to a new context when none is returned, so the settings below always have an
        // object to act on.
        OperationContext oc = OperationContext.get();
        if (oc == null){
            oc = new OperationContext();
        }
        oc.setAppId("bos");
        oc.setFormId("deploy");
        oc.setFormName(ResManager.loadKDString("部署升级", "DeployLog_1", BOS_MSERVICE_FORM, new Object[0]));
        // The operation method becomes "DeployCategory_" followed by the category's string form,
        // which ties the context to the category being logged.
        oc.setOpMethod("DeployCategory_" + category);
        // SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one
        // formatter between concurrent loggers.
        SimpleDateFormat dateFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS_SSS);
        // For packageId 123 and content "done" the message is the formatted time followed by "
        // INFO - 123 : done"; this same string is both logged and stored.
        String msg = String.format("%s INFO - %s : %s", dateFormat.format(new Date()), packageId, content);
        log.info(msg);
        // A zero package id means the message goes only to the application log and no row is
        // written.
        if (packageId != 0){
            try{
                // "1" is the FTYPE code stored for info messages; warn and error both pass "2".
                writeLog(packageId, ver, category, msg, "1");
            } catch (Exception e){
                log.error(DEPLOY_ERROR, e);
            }

        }
    }

    public static void warn(long packageId, String ver, DeployCategory category, final String content){
        OperationContext oc = OperationContext.get();
        if (oc == null){
            oc = new OperationContext();
        }
        oc.setAppId("bos");
        oc.setFormId("deploy");
        oc.setFormName(ResManager.loadKDString("部署升级", "DeployLog_1", BOS_MSERVICE_FORM, new Object[0]));
        oc.setOpMethod("DeployCategory_" + category);
        SimpleDateFormat dateFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS_SSS);
        String msg = String.format("%s WARN - %s : %s", dateFormat.format(new Date()), packageId, content);
        log.warn(msg);
        if (packageId != 0){
            try{
                writeLog(packageId, ver, category, msg, "2");
            } catch (Exception e){
                log.error(DEPLOY_ERROR, e);
            }
        }
    }

    public static void error(long packageId, String ver, DeployCategory category, final String content, final Throwable ex){
        OperationContext oc = OperationContext.get();
        if (oc == null){
            oc = new OperationContext();
        }
        oc.setAppId("bos");
        oc.setFormId("deploy");
        oc.setFormName(ResManager.loadKDString("部署升级", "DeployLog_1", BOS_MSERVICE_FORM, new Object[0]));
        oc.setOpMethod("DeployCategory_" + category);

        SimpleDateFormat dateFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS_SSS);
        // The trace id is embedded in the stored text so a database row can be matched to the
        // request that produced it.
        String traceId = RequestContext.get().getTraceId();
        String msg = String.format("%s ERRORINFO - %s : traceId:%s, %s", dateFormat.format(new Date()), packageId, traceId, content);
        // The throwable reaches only the application log; the database row gets msg alone, so a
        // stack trace appears in T_LOG_DEPLOY only if the caller puts it into content, for example
        // through getExceptionStackTraceMessage.
        log.error(msg, ex);
        if (packageId != 0){
            try{
                writeLog(packageId, ver, category, msg, "2");
            } catch (Exception e){
                log.error(DEPLOY_ERROR, e);
            }

        }
    }

    private static void writeLog(final long packageId, final String ver, final DeployCategory category, String content, final String type) {
        // Ensures the table exists before the insert; a KDException from table creation is not
        // caught here and propagates to the public method's catch block.
        createTable(packageId);
        if (0 == packageId){
            return;
        }
        // Content is cut to its first 2000 characters for every category except Dym, which is
        // stored whole; a 2500-character message of another category keeps characters 0 to 1999.
        if (category != DeployCategory.Dym && StringUtils.isNotBlank(content) && content.length() > 2000){
            content = content.substring(0, 2000);
        }
        final String sql = "insert into T_LOG_DEPLOY(FID, FPACKAGEID, FTYPE, FCATEGORY, FVER, FCONTENT) values (?, ?, ?, ?, ?, ?)";
        // FID comes from DB.genGlobalLongId, and FDATETIME is not listed, so the column default
        // from the create statement fills it at insert time.
        final Object[] params = { DB.genGlobalLongId(), packageId, type, category.getValue(), ver, content };
        // The insert runs in a TX.requiresNew scope, kept apart from any transaction the caller
        // may have open.
        try (final TXHandle handle = TX.requiresNew()) {
            DB.execute(DBRoute.log, sql, params);
        }
        catch (Exception e) {
            log.error(DEPLOY_ERROR, e);
        }
    }

    /**
     * Synchronized so that two threads cannot both see the table missing and both issue the create
     * statement from this process.
     */
    private static synchronized void createTable(final long packageId) {
        // A missing entry counts as not yet checked.
        final Boolean isExist = (packageMap.get(packageId) == null) ? false : packageMap.get(packageId);
        if (isExist) {
            return;
        }
        if (!DB.exitsTable(DBRoute.log, DeployLog.T_LOG_DEPLOY)) {
            // The DDL runs under TX.notSupported, outside any surrounding transaction.
            try (final TXHandle handle = TX.notSupported()) {
                final String sqlCreateTable = "create table " + DeployLog.T_LOG_DEPLOY + " (FID BIGINT NOT NULL primary key, FPACKAGEID BIGINT NOT NULL, FTYPE CHAR(1) NOT NULL, FCATEGORY CHAR(1) NOT NULL, FVER VARCHAR(10) NOT NULL, FCONTENT NCLOB, FDATETIME DATETIME DEFAULT GETDATE() NOT NULL ) ";
                DB.execute(DBRoute.log, sqlCreateTable, (Object[])null);
                DeployLog.log.info(packageId + "创建log表 " + DeployLog.T_LOG_DEPLOY + " 完成");
            }
            catch (Exception e) {
                throw new KDException(e, BosErrorCode.bOS, new Object[] { ResManager.loadKDString("建表 T_LOG_DEPLOY 失败", "DeployLog_0", BOS_MSERVICE_FORM, new Object[0]) });
            }
        }
        // Marks the id as checked whether the table already existed or was just created; if
        // creation throws, this line is skipped and the next call checks again.
        packageMap.put(packageId, true);
    }

    /**
     * Renders the full stack trace of ex, including causes, into a string. The IOException branch
     * must be handled because StringWriter.close declares it.
     */
    public static String getExceptionStackTraceMessage(Throwable ex){
        try(StringWriter stringWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(stringWriter)){
            ex.printStackTrace(writer);
            writer.flush();
            return stringWriter.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
