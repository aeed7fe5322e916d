/*
 * Runs the database scripts of one deploy app package and records how each one ended. The
 * protected deployScript logs the script count and passes the list to the private loop. That loop
 * filters each script by big-table mode, by the updateType bits and by the existSqlFile list. It
 * then runs the plugin's before hook, then the SQL or XML file, then the after hook, and saves the
 * script info when everything succeeded. SQL files are split into statements by
 * readerSqlStatement, and each statement runs on one or all database routes in its own new
 * transaction. Three static settings are read from system properties: no-route error level, query
 * timeout and rebuild-fail error level.
 */
package kd.bos.service.upgrade.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.upgrade.IUpgradePlugin;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.service.upgrade.entity.SqlScript;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.QueryTimeout;

/**
 * @Description 部署基类
 **/
public class DeplayDataModelBase {
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String ERROR = "error";
    private static final String FAILED = "failed";
    /**
     * Must be set before any script runs, because setProgress calls setProgress on it after every
     * processed script.
     */
    private DeployState deployState;
    /**
     * When true, the script loop runs only scripts whose DeployScriptInfo reports isBigTable and
     * skips the rest with an info log.
     */
    private boolean isBigTablePack;
    private String appGroup;
    private String localeId;

    private static final String DEPLOY_NO_DBROUTE_ERROR = "deploy.error.nodbroute";
    /**
     * Decides whether failing to resolve a route's DBType is recorded as an error (true) or only
     * as a warning (false).
     */
    private static boolean dbrouteErrorLevel = false;
    private static final String DEPLOY_QUERY_TIMEOUT = "deploy.query.timeout";
    /**
     * Query timeout passed to DB.timeout around each statement; 0 or a negative value means no
     * timeout is applied.
     */
    private static int queryTimeout = 0;
    private static final String DEPLOY_ERROR_REBUILD_FAILE = "deploy.error.rebuildfail";
    /**
     * Read from its system property here and shared with subclasses through protected access; this
     * class does not read it anywhere else.
     */
    protected static boolean rebuildFailErrorLevel = false;

    static {
        // Boolean.parseBoolean returns false for a missing or non-"true" property, so every flag
        // defaults to off.
        dbrouteErrorLevel = Boolean.parseBoolean(System.getProperty(DEPLOY_NO_DBROUTE_ERROR));

        rebuildFailErrorLevel = Boolean.parseBoolean(System.getProperty(DEPLOY_ERROR_REBUILD_FAILE));

        // On a change the listener ignores newValue and reads the system property again, so the
        // flag follows whatever System.getProperty returns at that moment.
        ConfigurationUtil.observeChange(DEPLOY_NO_DBROUTE_ERROR, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                dbrouteErrorLevel = Boolean.parseBoolean(System.getProperty(DEPLOY_NO_DBROUTE_ERROR));

            }
        });

        // Defaults to "0" when the property is absent; a value that is not an integer makes
        // Integer.parseInt throw during class initialization.
        queryTimeout = Integer.parseInt(System.getProperty(DEPLOY_QUERY_TIMEOUT, "0"));

        ConfigurationUtil.observeChange(DEPLOY_QUERY_TIMEOUT, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                queryTimeout = Integer.parseInt(System.getProperty(DEPLOY_QUERY_TIMEOUT, "0"));
            }
        });
    }

    public void setDeployState(DeployState deployState) {
        this.deployState = deployState;
    }

    public DeployState getDeployState() {
        return deployState;
    }

    public boolean isBigTablePack() {
        return isBigTablePack;
    }

    public void setBigTablePack(boolean bigTablePack) {
        isBigTablePack = bigTablePack;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    /**
     * In this class the method always throws, so a caller gets a KDException unless the runtime
     * class provides its own version.
     */
    public boolean checkVer(AbsractVersion ver) {
        throw new KDException("not implement");
    }

    /**
     * 重装或者部分部署具体实现
     */
    public void deployByAppId(DeployAppInfo deployApp, DeployResult result,
        int updateType) throws IOException {
        // Always throws in this class; the reinstall or partial-deploy logic is not given here.
        throw new KDException("not implement");
    }

    protected void deployScript(DeployAppInfo deployApp, int updateType, DeployResult result, List<String> existSqlFile)
            throws IOException {
        // Version label used in every log line, the version followed by the iteration; for example
        // ver "1.0" and iteration 3 give "1.0.3".
        String fullVer = String.format("%s.%s", deployApp.getVer(), deployApp.getDeployInfo().getIteration());

        List<DeployScriptInfo> scriptList = deployApp.getScriptInfoList();

        String scriptmsg = String.format(ResManager.loadKDString("即将执行脚本%1$s脚本，共%2$s个文件 ... ", "DeplayDataModelBase_0", BOS_MSERVICE_FORM, new Object[0]),
            deployApp.getName(), scriptList.size());
        DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script, scriptmsg);

        // The loop reads the same list that was just counted, so the logged total matches the
        // number of scripts visited.
        deployScript(deployApp, scriptList, updateType, result, existSqlFile);
    }

    private void deployScript(DeployAppInfo deployApp, List<DeployScriptInfo> scriptList,
        int updateType, DeployResult result, List<String> existSqlFile) throws IOException {
        String fullVer = String.format("%s.%s", deployApp.getVer(), deployApp.getDeployInfo().getIteration());

        // A 1-based position used only for the "(i/size)" progress log; it counts skipped scripts
        // too.
        int i = 1;
        int size = scriptList.size();
        for (DeployScriptInfo scriptInfo : scriptList) {

            SqlScript sqlScript = scriptInfo.getSqlScript();

            DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                String.format(ResManager.loadKDString("正在执行脚本(%1$s/%2$s)：%3$s", "DeplayDataModelBase_1", BOS_MSERVICE_FORM, new Object[0]), i, size,
                    sqlScript.getName()));
            i++;

            // The position is logged and advanced before this filter, so a skipped script still
            // uses up a slot in the counter.
            if (isBigTablePack()) {
                if (!scriptInfo.isBigTable()) {
                    DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("脚本：%s，非大表脚本,跳过", "DeplayDataModelBase_2", BOS_MSERVICE_FORM, new Object[0]),
                            sqlScript.getName()));
                    continue;
                }
            }

            String filepath = sqlScript.getFilePath();
            // Backslashes are changed to slashes so the "/dbschema/" and "/preinsdata/" checks
            // below match on Windows-style paths as well.
            filepath = filepath.replace("\\", "/");
            if ("sql".equals(sqlScript.getFileType())) {
                // Bit 0x8 asks for schema scripts and bit 0x10 for preset-data scripts. With both
                // bits set, every SQL file runs. For example, updateType 0x18 runs a file under
                // /preinsdata/, and updateType 0x8 skips it. With neither bit set, SQL files run
                // with no log line.
                if ((updateType & 0x8) == 0x8 && (updateType & 0x10) == 0x10) {
                    DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，执行类型sql", "DeplayDataModelBase_5", BOS_MSERVICE_FORM, new Object[0]),
                            updateType, filepath));
                }
                else if ((updateType & 0x8) == 0x8 && filepath.indexOf("/dbschema/") == -1) {
                    // 非dbschema 文件skip
                    DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，不包含dbschema,跳过", "DeplayDataModelBase_3", BOS_MSERVICE_FORM, new Object[0]),
                            updateType, filepath));
                    // A file outside any /dbschema/ folder is skipped here; it gets no plugin
                    // call, no finish, no progress update and no saved info.
                    continue;
                } else if ((updateType & 0x10) == 0x10 && filepath.indexOf("/preinsdata/") == -1) {
                    // 非preinsdata 文件skip
                    DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，不包含preinsdata,跳过", "DeplayDataModelBase_4", BOS_MSERVICE_FORM, new Object[0]),
                            updateType, filepath));
                    // Only reached when 0x10 is set without 0x8, because the case with both bits
                    // was handled first.
                    continue;
                }
            } else {
                // Every file type other than "sql" is handled by deploySingleXml, whatever the
                // updateType bits are.
                DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，执行类型xml", "DeplayDataModelBase_6", BOS_MSERVICE_FORM, new Object[0]),
                        updateType, filepath));
            }

            // A script whose name is already in existSqlFile is reported as done and skipped,
            // without running it again or saving its info.
            if (existSqlFile.contains(sqlScript.getName())) {
                String msg = String.format(ResManager.loadKDString("脚本%s已执行，不再重复执行！", "DeplayDataModelBase_7", BOS_MSERVICE_FORM, new Object[0]),
                    sqlScript.getName());
                result.addInfo(msg);
                DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script, msg);
                continue;
            }

            // Success flag for this script; a failure in either plugin hook keeps it false even if
            // the file itself ran.
            boolean bsucess = true;
            try {
                // The plugin hooks surround the file execution: beforeExecuteSql runs first, then
                // the file, then afterExecuteSql.
                IUpgradePlugin plugin = sqlScript.getPlugin();
                if (plugin != null) {
                    // 前置处理
                    DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("脚本:%1$s  deploy puglin: %2$s beforeExecuteSql begin...", "DeplayDataModelBase_8",
                            BOS_MSERVICE_FORM, new Object[0]), filepath, plugin.getClassQualifiedName()));
                    // 执行该sql文件所在DB插件的前置方法
                    UpgradeResult upGradeResult = plugin
                            .beforeExecuteSql(deployApp.getVer(), deployApp.getDeployInfo().getIteration(),
                                    sqlScript.getDbKey(), sqlScript.getName());
                    DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script, upGradeResult.getLog());
                    // A failed hook marks the deploy info result as '0' and records an error, but
                    // the script still runs unless the hook's error level is "error".
                    if (!upGradeResult.isSuccess()) {
                        bsucess = false;
                        deployApp.getDeployInfo().setResult('0');
                        String msg = String
                                .format(ResManager.loadKDString("%1$s插件执行错误，错误信息：%2$s", "DeplayDataModelBase_9", BOS_MSERVICE_FORM, new Object[0]),
                                        "beforeExecuteSql", upGradeResult.getErrorInfo());
                        result.addError(msg);
                        DeployLog.error(deployApp.getPkgId(), fullVer, DeployCategory.Script, msg,
                            new KDException(BosErrorCode.bOS, msg));
                        // This exception is caught by the catch below. The whole deployment stops
                        // only if the script's own error level is also "error"; otherwise the loop
                        // goes on to the next script.
                        if (ERROR.equals(upGradeResult.getEl())) {
                            throw new KDException(BosErrorCode.bOS, msg);
                        }
                    }
                    DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("deploy puglin: %s beforeExecuteSql 完成.", "DeplayDataModelBase_10",
                            BOS_MSERVICE_FORM, new Object[0]), plugin.getClassQualifiedName()));

                }

                // 为KSQL、不跨库脚本、对应当前数据库类型的sql文件时，执行sql文件
                DBRoute route;
                DBType type;
                // A dialect script with a single dbKey runs only when the route's database type
                // matches its sqlType. KSQL scripts and dbKey "all" skip this check here and are
                // checked per route in deploySingleSql.
                if ((!"KSQL".equalsIgnoreCase(sqlScript.getSqlType())) && (
                    !"all".equalsIgnoreCase(sqlScript.getDbKey()))) {
                    route = new DBRoute(sqlScript.getDbKey());
                    type = DB.getDBType(route);
                    if (!type.toString().equalsIgnoreCase(sqlScript.getSqlType())) {
                        // This continue skips finish, the progress update and saving, so a dialect
                        // script for another database type leaves no record for this run.
                        continue;
                    }
                }

                // The exec time is set only after the plugin's before hook and the database type
                // filter have passed.
                scriptInfo.setExecTime(new Date());

                boolean execSucess = true;

                // is sql
                if ("sql".equals(sqlScript.getFileType())) {
                    // Scripts flagged as batch SQL go to DeployBatchSql with the current no-route
                    // error level; the others are split and run one statement at a time.
                    boolean hasBatchSql = scriptInfo.isBatchSql();
                    if (hasBatchSql) {
                        DeployBatchSql deployBatchSql = new DeployBatchSql(dbrouteErrorLevel);
                        execSucess = deployBatchSql.execute(deployApp, sqlScript, fullVer, result);
                    } else {
                        //普通sql执行
                        execSucess = deploySingleSql(deployApp, sqlScript, fullVer, result);
                    }
                } else {
                    // deploySingleXml either returns true or throws, so an XML failure always goes
                    // through the catch below.
                    execSucess = deploySingleXml(deployApp, sqlScript, fullVer, result);
                }

                // A successful run cannot clear a failure already recorded by the before hook.
                if (bsucess) {
                    bsucess = execSucess;
                }

                // The after hook runs only when the execution above did not throw; an exception
                // jumps straight to the catch and the hook is skipped.
                if (plugin != null) {
                    // 后置处理
                    DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                            String.format("deploy puglin: %s afterExecuteSql begin...", plugin.getClassQualifiedName()));
                    // 执行该sql文件所在DB插件的后置方法
                    UpgradeResult upGradeResult = plugin
                            .afterExecuteSql(deployApp.getVer(), deployApp.getDeployInfo().getIteration(),
                                    sqlScript.getDbKey(), sqlScript.getName());
                    DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script, upGradeResult.getLog());
                    if (!upGradeResult.isSuccess()) {
                        bsucess = false;
                        deployApp.getDeployInfo().setResult('0');
                        String msg = String
                                .format(ResManager.loadKDString("%1$s插件执行错误，错误信息：%2$s", "DeplayDataModelBase_9", BOS_MSERVICE_FORM, new Object[0]),
                                        "afterExecuteSql", upGradeResult.getErrorInfo());
                        result.addError(msg);
                        DeployLog.error(deployApp.getPkgId(), fullVer, DeployCategory.Script, msg,
                            new KDException(BosErrorCode.bOS, msg));
                        if (ERROR.equals(upGradeResult.getEl())) {
                            throw new KDException(BosErrorCode.bOS, msg);
                        }
                    }
                    DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("deploy puglin: %s afterExecuteSql 插件执行完成.", "DeplayDataModelBase_11", BOS_MSERVICE_FORM, new Object[0]),
                            plugin.getClassQualifiedName()));

                }
            } catch (Exception e) {
                // Any exception from a hook or from execution ends up here. It is recorded with
                // its full stack trace, then either ends the whole deployment or lets the loop
                // continue, depending on the script's error level.
                bsucess = false;
                deployApp.getDeployInfo().setResult('0');
                String msgTemplate = ResManager.loadKDString("sql执行错误，错误信息：%1$s ---- %2$s堆栈：%3$s", "DeplayDataModelBase_12", BOS_MSERVICE_FORM, new Object[0]);
                String stackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                result.addError(String.format(msgTemplate, e.getMessage(), System.lineSeparator(), stackTraceMessage));
                DeployLog.error(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                        String.format(msgTemplate, e.getMessage(), System.lineSeparator(), stackTraceMessage), e);
                //抛出异常，结束部署
                if (ERROR.equals(sqlScript.getErrorLevel())) {
                    // The original exception is kept as the cause, so the caller of deployScript
                    // sees the root failure.
                    throw new KDException(e, BosErrorCode.bOS,
                            ResManager.loadKDString("sql执行错误，部署终止！", "DeplayDataModelBase_13", BOS_MSERVICE_FORM, new Object[0]));
                }
            }
            // Reached after success and after a tolerated failure alike, so the script is finished
            // and progress moves forward either way.
            scriptInfo.finish();
            setProgress(deployApp.getDeployInfo().getProgVal());
            if (bsucess) {
                // An app result of 2 becomes 1 on the first successful script. A failed script
                // sets it to 0 in the else branch, and a later success does not change 0 back.
                if (deployApp.getResult() == 2) {
                    deployApp.setResult(1);
                }
                // Only successful scripts are saved. A failed script therefore has no saved info
                // and is not in existSqlFile on a later run.
                DeployPackageInfo.saveDeployInfo(scriptInfo, scriptInfo.getClass());
                DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script, "save deploy script info " +
                        "finish!");
            } else {
                // A failed script is not saved, so the deployment record shows it as not executed.
                deployApp.setResult(0);
            }
        }
    }

    /**
     * 按行读取sql执行
     *
     */
    private boolean deploySingleSql(DeployAppInfo deployApp, SqlScript sqlScript, String fullVer, DeployResult result)
            throws IOException {
        // A missing file runs nothing and fails.
        boolean success = new File(sqlScript.getFilePath()).isFile();

        // An unreadable or missing file gives an empty list, so the loop below runs nothing.
        List<String> sqllist = readSqlFile(deployApp.getPkgId(), fullVer, sqlScript, result);
        DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                String.format(ResManager.loadKDString("begin deploy script: %1$s -- DBKey:%2$s  -- sqlcount:%3$s  .", "DeplayDataModelBase_23",
                BOS_MSERVICE_FORM, new Object[0]), sqlScript.getName(), sqlScript.getDbKey(), sqllist.size()));
        Map<String, DBRoute> dbRouteMap = new HashMap<String, DBRoute>();
        // dbKey 为 all 时在所有库执行，否则只在指定库执行
        boolean isAll = false;
        // For "all", the script runs on every route in the deploy info. For any other key, one
        // route is built from the key, even if that route cannot be resolved.
        if ("all".equalsIgnoreCase(sqlScript.getDbKey())) {
            dbRouteMap = deployApp.getDeployInfo().getAllDBRoutes();
            isAll = true;
        } else {
            dbRouteMap.put(sqlScript.getDbKey(), new DBRoute(sqlScript.getDbKey()));
        }

        DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                String.format(ResManager.loadKDString("deploy script: %1$s  即将在%2$s个库执行 .", "DeplayDataModelBase_14", BOS_MSERVICE_FORM, new Object[0]),
                sqlScript.getName(), dbRouteMap.size()));
        // Used with i to report how many statements were left when one fails.
        int sqlCount = sqllist.size();
        // Starts at 1 and goes up only after a successful execute. With one route and 10
        // statements where the 3rd fails, the error reports statement 3 with 7 remaining. With
        // several routes it counts executions across all routes.
        int i = 1;
        for (String sql : sqllist) {
            // 为KSQL时，不需要对sql进行处理。
            if (!"KSQL".equals(sqlScript.getSqlType())) {
                sql = sql.trim();
                // An Oracle statement loses its trailing ";" only when the separator is ";" and
                // the text does not begin with "DECLARE ". A PL/SQL block keeps its semicolon.
                if ("oracle".equalsIgnoreCase(sqlScript.getSqlType()) && sql.endsWith(";")) {
                    // Only the first eight characters are compared, so "DECLARE" followed by a tab
                    // or a line break is not seen as a block.
                    String str = sql.length() >= 8 ? sql.substring(0, 8) : sql;
                    boolean isDeclare = str.equalsIgnoreCase("DECLARE ");
                    //去掉结尾的 “;”
                    if (!isDeclare && (sqlScript.getSeparator().equals(";"))) {
                        sql = sql.substring(0, sql.length() - 1);
                    }
                }
                // Marks the text as native SQL for the current dialect rather than KSQL.
                sql = "/*dialect*/" + sql;
            }
            // The inner loop runs each statement on every route before the next statement, so with
            // "all" a single statement is applied to all databases in turn.
            for (DBRoute dbRoute : dbRouteMap.values()) {
                // sql转为非ksql时，可能是多库rk
                // 若是多库rk，需要遍历不同的dbType执行对应的部分sql, 即sqlScript.getSqlType()==dbType
                DBType dbType = null;
                // A route that cannot be resolved is logged as an error or a warning depending on
                // dbrouteErrorLevel. In both cases dbType stays null and the route is skipped by
                // the check below.
                try {
                    // route可能不存在。
                    dbType = DB.getDBType(dbRoute);
                } catch (Exception ex) {
                    String msgTemplate = ResManager.loadKDString("获取DBType出错，DBRouteKey: %1$s , script: %2$s, 错误信息：%3$s ----，%4$s堆栈：%5$s",
                            "DeplayDataModelBase_15", BOS_MSERVICE_FORM, new Object[0]);
                    String stackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                    String msg = String.format(msgTemplate, dbRoute.getRouteKey(), sqlScript.getName(), ex.getMessage(), System.lineSeparator(), stackTraceMessage);
                    if (dbrouteErrorLevel) {
                        result.addError(msg);
                        DeployLog.error(deployApp.getPkgId(), fullVer, DeployCategory.Script, msg, ex);
                    } else {
                        result.addWarn(msg);
                        DeployLog.warn(deployApp.getPkgId(), fullVer, DeployCategory.Script, msg);
                    }
                }
                // Routes without a type are skipped with a warning and make the method return
                // false, but the remaining routes and statements still run.
                if (dbType == null) {
                    // 多库rds时，dbRoute可能会没有DbType，导致空指针异常
                    String sqlStr = (sql.length() > 30) ? sql.substring(0, 29) : sql;
                    DeployLog.warn(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("获取DBType为空，DBRouteKey: %1$s , script: %2$s , sql: %3$s", "DeplayDataModelBase_16",
                            BOS_MSERVICE_FORM, new Object[0]), dbRoute.getRouteKey(), sqlScript.getName(),
                            sqlStr));
                    success = false;
                    continue;
                }
                // On a multi-database "all" route map, a dialect statement runs only on routes
                // whose type matches sqlType. Routes of other types are skipped silently and still
                // count as success.
                if (("KSQL".equalsIgnoreCase(sqlScript.getSqlType()) || dbType.toString()
                        .equalsIgnoreCase(sqlScript.getSqlType()))) {
                    long begindate = new Date().getTime();
                    // Each statement commits in its own new transaction, so statements that
                    // already ran are not rolled back when a later one fails.
                    try (TXHandle tx = TX.requiresNew()) {
                        // The timeout is read for every statement, so a change picked up by the
                        // config listener applies from the next statement on.
                        if (queryTimeout > 0) {
                            try (QueryTimeout t = DB.timeout(queryTimeout)) {
                                DB.execute(dbRoute, sql, null);
                            }
                        } else {
                            DB.execute(dbRoute, sql, null);
                        }
                        // Only reached when execute returns normally.
                        i++;
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        String traceId = RequestContext.get().getTraceId();
                        String stackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                        // On TiDB, errors whose message carries either primary-key marker are
                        // downgraded to warnings and execution continues. Any other failure throws
                        // and stops the rest of the file.
                        if (dbType != DBType.TiDB || (!msg.contains("[DO_NOT_DROP_PRIMARY_KEY]") && !msg.contains("[DO_NOT_ALTER_PRIMARY_KEY]"))) {
                            String msgTemplate = ResManager.loadKDString("deploy script error--traceId:%1$s --isAll:%2$s--DBRouteKey:%3$s -- error:%4$s, 错误sql:%5$s，-- Stack:%6$s ",
                                    "DeplayDataModelBase_18", BOS_MSERVICE_FORM, new Object[0]);
                            String errorInfom = String.format(msgTemplate, traceId, isAll, dbRoute.getRouteKey(), e.getMessage(), sql, stackTraceMessage);
                            DeployLog.error(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                                    String.format(ResManager.loadKDString(
                                            "脚本文件：%1$s中，第%2$s条SQL执行出错，脚本文件内还有%3$s条sql未执行",
                                            "DeplayDataModelBase_19", BOS_MSERVICE_FORM, new Object[0]),
                                            sqlScript.getFilePath(), i, sqlCount - i), e);
                            // The thrown message includes the trace id, route key and full
                            // statement; the script loop's catch then decides whether the whole
                            // deployment stops.
                            throw new KDException(e, BosErrorCode.bOS, errorInfom, e);
                        } else {
                            // After this warning the statement counter is not advanced, but the
                            // next statement still runs.
                            String msgTemplate = ResManager.loadKDString("当前版本TiDB不支持修改或删除主键，建议人工迁移处理 source sql is : %1$s, stack:%2$s", "DeplayDataModelBase_24",
                                    BOS_MSERVICE_FORM, new Object[0]);
                            String warn = String.format(msgTemplate, sql, stackTraceMessage);
                            result.addWarn(warn);
                            DeployLog.warn(deployApp.getPkgId(), fullVer, DeployCategory.Script, warn);
                        }
                    }

                    // Per-route completion is logged only for "all" scripts, showing just the
                    // first 29 characters of statements longer than 30.
                    if (isAll) {
                        if (sql.length() > 30) {
                            DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                                    String.format("execute finish! -- dbKey"
                                    + ":%s,dbType:%s,sql:%s ... ", dbRoute.getRouteKey(), dbType.toString(), sql.substring(0, 29)));
                        } else {
                            DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                                    String.format("execute finish! -- dbKey:%s,dbType:%s,sql:%s ... ", dbRoute.getRouteKey(),
                                    dbType.toString(), sql));
                        }
                    }
                    long enddata = new Date().getTime();
                    long dtime = enddata - begindate;
                    // The time is measured around the execution and its logging, so a statement
                    // downgraded to a warning can also be reported as slow when it takes more than
                    // one second.
                    if (dtime > 1000) {
                        DeployLog.warn(deployApp.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("超长执行sql，耗时%1$s 脚本%2$s sql %3$s", "DeplayDataModelBase_20", BOS_MSERVICE_FORM, new Object[0]),
                                dtime, sqlScript.getName(), sql));
                    }
                }
            }

        }

        // False only when the file was missing or some route had no type; execution errors throw
        // instead of returning false.
        return success;
    }

    /**
     * 执行单个xml文件
     */
    protected boolean deploySingleXml(DeployAppInfo deployApp, SqlScript sqlScript, String fullVer, DeployResult result) {
        // The file at this path is opened directly and handed to PreInsDataScriptWriter, which
        // inserts its preset data.
        String fullPath = sqlScript.getFilePath();
        DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Xml,
                String.format("begin deploy xml file : %s", fullPath));
        try (InputStream inputStream = new FileInputStream(fullPath)) {
            PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();
            preInsDataScriptWriter.insertPreInsData(inputStream);

            String msg = String.format("xml file : %s finish! ", fullPath);
            DeployLog.info(deployApp.getPkgId(), fullVer, DeployCategory.Xml, msg);
            result.addInfo(msg);
            return true;
        } catch (Exception e) {
            // Marks the deploy info as failed before rethrowing, so the failure is recorded even
            // when a caller catches the exception.
            deployApp.getDeployInfo().setResult('0');
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            DeployLog.error(deployApp.getPkgId(), fullVer, DeployCategory.Xml, msg, e);
            result.addError(msg);
            // The message and the cause both carry the stack trace; the script loop's catch
            // records it again and applies the script's error level.
            throw new KDException(e, BosErrorCode.bOS, msg, e);
        }
    }

    /**
     * Fails with a NullPointerException if setDeployState was not called first.
     */
    protected void setProgress(BigDecimal value) {
        this.getDeployState().setProgress(value);
    }

    private List<String> readSqlFile(long pkgid, String fullVer, SqlScript sqlScript, DeployResult result) throws IOException {
        File sqlFile = new File(sqlScript.getFilePath());
        // The file is read as UTF-8 and split by the script's separator; any other encoding is not
        // detected.
        if (sqlFile.isFile() && sqlFile.exists()) {
            try (InputStream is = new FileInputStream(sqlFile);
                 InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                 BufferedReader reader = new BufferedReader(isr)) {
                // The try-with-resources closes the stream, reader and buffered reader even when
                // readerSqlStatement throws, including on a "use" line.
                return readerSqlStatement(reader, sqlScript.getSeparator());
            }
        } else {
            // A missing file is recorded as an error; deploySingleSql then runs nothing and
            // returns false.
            String msg = String.format(ResManager.loadKDString("文件%s不存在！", "DeplayDataModelBase_21", BOS_MSERVICE_FORM, new Object[0]), sqlScript.getFilePath());
            result.addError(msg);
            DeployLog.error(pkgid, fullVer, DeployCategory.Script, msg, null);
        }
        return new ArrayList<>();
    }

    // 按行读取sql脚本，根据分隔符进行分割
    private List<String> readerSqlStatement(BufferedReader reader, String separator) throws IOException {
        // Returns statements in file order. Each one is the joined lines with a space on both
        // sides of each line, and the separator is left in the text.
        List<String> sqllist = new ArrayList<String>();
        String line = null;
        // Stays true until a BOM is removed, so a leading U+FEFF is stripped from the first
        // non-empty line that has one.
        boolean isTheFirstSQL = true;
        StringBuilder sqlbuf = new StringBuilder();
        // True while inside a block comment that started on an earlier line.
        boolean commentSql = false;

        while ((line = reader.readLine()) != null) {
            if (line.length() > 0) {
                // Removes the byte-order mark that some editors put at the start of UTF-8 files,
                // so the first statement does not begin with it.
                if (isTheFirstSQL && (line.charAt(0)) == '\uFEFF') {
                    line = line.substring(1);
                    isTheFirstSQL = false;
                }
                String trimmedLine = line.trim();
                if (commentSql) {
                    if (trimmedLine.endsWith("*/")) {
                        commentSql = false;
                    }
                    continue;
                }
                if (trimmedLine.startsWith("/*") && (!trimmedLine.startsWith("/*dialect*/"))) {
                    if (!trimmedLine.endsWith("*/")) {
                        commentSql = true;
                    }
                    continue;
                }
                // Only whole-line "--" comments are removed; a "--" after SQL on the same line
                // stays in the statement.
                if (trimmedLine.startsWith("--")) {
                    continue;
                }
                // 兼容mssql GO的写法
                if (trimmedLine.endsWith(separator) && separator.equals("GO")) {

                } else if (StringUtils.isEmpty(trimmedLine)) {

                } else {
                    // The raw line is kept with its own spacing. For example, with separator ";"
                    // the lines "CREATE TABLE t (" and "id INT);" become the single statement "
                    // CREATE TABLE t (  id INT); ".
                    sqlbuf.append(" ").append(line).append(" ");
                }

                // The comparison is case-sensitive and made on the trimmed line, so a separator
                // closes a statement only at line end. Text after the last separator is the last
                // statement.
                if (trimmedLine.endsWith(separator)) {
                    // A separator line ends the current statement. With separator "GO", a line
                    // "GO" is not appended but does flush the statement collected so far.
                    sqllist.add(sqlbuf.toString());
                    sqlbuf = new StringBuilder();
                }

                // This check runs after the line has been added, and it stops the whole read with
                // an exception, so a file containing "use <db>" yields no statements at all.
                if (trimmedLine.toLowerCase(Locale.ENGLISH).startsWith("use ")) {
                    throw new KDException(ResManager.loadKDString("不支持use database语句，请检查脚本", "DeplayDataModelBase_22", BOS_MSERVICE_FORM, new Object[0]));
                }
            }
        }
        // Trailing text with no closing separator becomes the last statement; a buffer holding
        // only whitespace is dropped.
        if (sqlbuf.toString().trim().length() > 0) {
            sqllist.add(sqlbuf.toString());
        }
        return sqllist;
    }
}
