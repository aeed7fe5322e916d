/*
 * Deploys a dm package end to end. deployDM gets the package (downloads it or takes it from the
 * file service and unzips it, or uses a directory that is already unpacked) and reads deploy.json.
 * It then makes sure the record tables exist, validates the package and its versions, and saves
 * the package and app records as executing. Next it runs each app through UndoDataModel and then
 * stores the design metadata. Each step writes to DeployLog under the task id, which getLogs pages
 * through. excuteStatus combines a cached progress value with the stored result. A directory
 * unzipped here is removed at the end.
 */
package kd.bos.service.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.upgrade.IUpgradePlugin;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.service.upgrade.after.DeployPackageApp;
import kd.bos.service.upgrade.deploy.UndoDataModel;
import kd.bos.service.upgrade.deploy.extplugin.DefDeployMetaSubPlugin;
import kd.bos.service.upgrade.deploy.extplugin.DeployBeforeArgs;
import kd.bos.service.upgrade.deploy.extplugin.IDeployMetaSubPlugin;
import kd.bos.service.upgrade.deploy.extplugin.PluginProxyImpl;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.service.upgrade.entity.SqlScript;

/**
 * dm包部署：取包、解压、读部署清单（deploy.json），建部署记录表，检查版本，逐个应用执行脚本并记录结果
 */
public class DeployServiceImpl {

    private static final Log log = LogFactory.getLog(DeployServiceImpl.class);

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    /**
     * 部署包根目录下的部署清单
     */
    protected static final String MANIFEST = "deploy.json";

    /**
     * 解压目录，默认为临时目录下的 dmdeploy
     */
    private static final String DEPLOY_DIR = "deploy.dir";

    /**
     * excuteStatus reads a task's progress text from the distributed cache under this key,
     * formatted with the task id.
     */
    private static final String DEPLOY_PROGRESS_KEY = "bos_deploy_cache_%s_deploy_progress";

    /**
     * Result code for a run in progress. deployDM replaces it with '1' unless an app failure has
     * set '0'.
     */
    private static final char RESULT_EXECUTING = '2';

    /**
     * Shortcut that wraps the task id, version and package address in a DeployParam.
     */
    public void deployDM(long taskId, String ver, String dmUrl) {
        deployDM(new DeployParam(taskId, ver, dmUrl));
    }

    public void deployDM(DeployParam param) {
        long taskId = param.getTaskId();
        // This version only labels log rows; the version checks use the manifest's own ver and
        // iteration.
        String ver = param.getFullVer();
        DeployState deployState = new DeployState(taskId);
        deployState.setDeployInstanceId(Instance.getInstanceId());
        DeployInfo info = null;
        File dir = null;
        try {
            DeployLog.info(taskId, ver, DeployCategory.Package, String.format(
                    ResManager.loadKDString("开始部署dm包：%s", "DeployServiceImpl_0", BOS_MSERVICE_FORM), param.getDmUrl()));
            // isUnzip means dmUrl already names an extracted directory. That directory is used in
            // place and is not deleted in the finally block.
            dir = param.isUnzip() ? new File(param.getDmUrl()) : unzip(taskId, param.getDmUrl());
            JSONObject manifest = readManifest(dir);
            // Tables are ensured before the version lookup queries T_BAS_DEPLOYINFO and before any
            // record is saved.
            checkCreateTables(taskId, ver);
            // A failed package check is logged and recorded through fail, and then the method
            // returns normally instead of throwing.
            if (!DmCheckUtils.checkDmParam(param, manifest.getString("uid"))) {
                fail(taskId, ver, ResManager.loadKDString("dm包校验未通过，部署终止。", "DeployServiceImpl_1", BOS_MSERVICE_FORM), null);
                return;
            }

            // Either the request or the manifest can mark the run as undo.
            boolean undo = param.isUndo() || manifest.getBooleanValue("undo");
            Map<String, String> relyOn = new HashMap<>();
            if (manifest.getJSONObject("relyOn") != null) {
                // Dependency values are stringified, so numeric JSON versions are accepted as well
                // as strings.
                for (Map.Entry<String, Object> e : manifest.getJSONObject("relyOn").entrySet()) {
                    relyOn.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            String product = manifest.getString("product");
            // The task id is passed so this run's own record is left out when the highest deployed
            // version is looked up.
            AbsractVersion version = new DeployedVersion(product, manifest.getString("ver"), manifest.getString("iteration"), undo,
                    relyOn, taskId);
            UndoDataModel dataModel = new UndoDataModel();
            // On failure, every message the version checks collected is joined with spaces into
            // one log entry.
            if (!dataModel.checkVer(version)) {
                fail(taskId, ver, String.format(ResManager.loadKDString("版本检查未通过：%s", "DeployServiceImpl_2", BOS_MSERVICE_FORM),
                        String.join(" ", version.getMessages())), null);
                return;
            }

            info = new DeployInfo();
            info.setId(taskId);
            info.setName(product);
            info.setVer(version.getVer());
            // A blank iteration, file name or isv is stored as a single space rather than empty.
            info.setIteration(StringUtils.isBlank(version.getIteration()) ? " " : version.getIteration());
            info.setExecTime(new Date());
            info.setFileName(StringUtils.isBlank(param.getDmUrl()) ? " " : param.getDmUrl());
            info.setIsv(StringUtils.isBlank(manifest.getString("isv")) ? " " : manifest.getString("isv"));
            info.setProductNumber(product);
            info.setDeployPackageId(param.getDeployPackagetId());
            info.setUndo(undo);
            // The package starts as executing. The final save below changes it to '1' only if no
            // app failure has already set '0'.
            info.setResult(RESULT_EXECUTING);
            // readApps applies param.getAppIds, so only the selected apps get records, run and
            // have their metadata stored.
            readApps(info, manifest, dir, param.getAppIds());
            // The package and app records are saved with the executing result before any app runs,
            // and the package is saved again with its final result after the loop.
            DeployPackageInfo.saveDeployPackageInfo(info, DeployInfo.class);
            for (DeployAppInfo app : info.getApp().values()) {
                DeployPackageInfo.saveDeployInfo(app, DeployAppInfo.class);
            }

            dataModel.setDeployState(deployState);
            // Big-table packing is on when either the request or the manifest asks for it.
            dataModel.setBigTablePack(param.isBigTablePack() || manifest.getBooleanValue("bigTablePack"));
            dataModel.setAppGroup(param.getAppGroup());
            dataModel.setLocaleId(param.getLocaleId());
            DeployResult result = new DeployResult();
            boolean stopped = false;
            // Apps run in the order info.getApp() holds them. The first exception ends the loop,
            // so later apps are neither run nor updated.
            for (DeployAppInfo app : info.getApp().values()) {
                try {
                    dataModel.deployByAppId(app, result, param.getCategory());
                } catch (Exception e) {
                    stopped = true;
                    // An exception marks both the app (0) and the package ('0') as failed. It is
                    // logged, not rethrown, so metadata deployment is skipped and the method still
                    // ends normally.
                    app.setResult(0);
                    info.setResult('0');
                    DeployLog.error(taskId, ver, DeployCategory.App, String.format(
                            ResManager.loadKDString("应用%1$s部署失败，部署终止：%2$s", "DeployServiceImpl_3", BOS_MSERVICE_FORM),
                            app.getName(), e.getMessage()), e);
                } finally {
                    // An app still at 2 here finished without being marked otherwise and counts as
                    // a success. Its entry row is updated whether it passed or failed.
                    if (app.getResult() == 2) {
                        app.setResult(1);
                    }
                    DB.execute(DBRoute.meta, "update T_BAS_DEPLOYINFOENTRY set FRESULT = ? where FENTRYID = ?",
                            new Object[] {String.valueOf(app.getResult()), app.getId()});
                }
                if (stopped) {
                    break;
                }
            }
            // Metadata is stored only when every selected app ran without throwing.
            if (!stopped) {
                deployMetadata(taskId, ver, info, dir, manifest);
            }
            // Only the executing code is promoted to '1'; a '0' set by an app failure stays.
            if (info.getResult() == RESULT_EXECUTING) {
                info.setResult('1');
            }
            info.setExecTime(new Date());
            DeployPackageInfo.saveDeployPackageInfo(info, DeployInfo.class);
            DeployLog.info(taskId, ver, DeployCategory.Package, String.format(
                    ResManager.loadKDString("dm包部署结束，结果：%1$s，错误%2$s个，警告%3$s个。", "DeployServiceImpl_4", BOS_MSERVICE_FORM),
                    info.getResult(), result.getError().size(), result.getWarn().size()));
        } catch (Exception e) {
            fail(taskId, ver, String.format(ResManager.loadKDString("dm包部署失败：%s", "DeployServiceImpl_5", BOS_MSERVICE_FORM),
                    e.getMessage()), info);
            // Any other failure is recorded with the current info, which is null if it happened
            // before the records were built. The exception is then rethrown, wrapped in a
            // KDException unless it already is one.
            throw e instanceof KDException ? (KDException) e : new KDException(e, BosErrorCode.bOS, e.getMessage());
        } finally {
            // Runs on every exit, including the early returns after a failed check.
            deployState.finish();
            DmCheckUtils.removeTokenCache();
            // Only a directory this method extracted is deleted; a directory the caller supplied
            // is left as is.
            if (dir != null && !param.isUnzip()) {
                delete(dir);
            }
        }
    }

    /**
     * 部署日志：任务下 logId 之后的日志，按顺序
     */
    public Map<String, Object> getLogs(long taskId, long logId) {
        // Returns taskid, the log rows after logId, and logid set to the last returned id, so a
        // caller can poll by passing that logid back. With no new rows, or no log table, logid
        // echoes the input and logs is empty.
        Map<String, Object> ret = new HashMap<>(4);
        List<Map<String, Object>> logs = new ArrayList<>(10);
        long lastId = logId;
        if (DB.exitsTable(DBRoute.log, "T_LOG_DEPLOY")) {
            logs = DB.query(DBRoute.log, "select FID, FTYPE, FCATEGORY, FVER, FDATETIME, FCONTENT from T_LOG_DEPLOY "
                    + "where FPACKAGEID = ? and FID > ? order by FID", new Object[] {taskId, logId}, rs -> {
                        List<Map<String, Object>> list = new ArrayList<>(10);
                        while (rs.next()) {
                            Map<String, Object> row = new LinkedHashMap<>(8);
                            row.put("id", rs.getLong(1));
                            row.put("type", rs.getString(2));
                            row.put("category", rs.getString(3));
                            row.put("ver", rs.getString(4));
                            row.put("time", rs.getTimestamp(5));
                            row.put("content", rs.getString(6));
                            list.add(row);
                        }
                        return list;
                    });
            if (!logs.isEmpty()) {
                // Rows are ordered by FID, so the last row holds the highest id.
                lastId = (long) logs.get(logs.size() - 1).get("id");
            }
        }
        ret.put("taskid", taskId);
        ret.put("logid", lastId);
        ret.put("logs", logs);
        return ret;
    }

    /**
     * 执行状态：进度（百分数）及结果，1 成功，0 失败，2 执行中；只读进度，不重置
     */
    public Map<String, Object> excuteStatus(long taskId) {
        Map<String, Object> ret = new HashMap<>(4);
        String progress = (String) CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true))
                .get(String.format(DEPLOY_PROGRESS_KEY, taskId));
        // dm包部署的结果在 T_BAS_DEPLOYINFO，部署前/后任务的在 T_BAS_DEPLOYPACKAGE
        String result = null;
        // Once one table yields a row, the later table is not queried, so the dm package record
        // takes precedence.
        for (String table : new String[] {"T_BAS_DEPLOYINFO", "T_BAS_DEPLOYPACKAGE"}) {
            if (result == null && DB.exitsTable(DBRoute.meta, table)) {
                result = DB.query(DBRoute.meta, "select FRESULT from " + table + " where FID = ?", new Object[] {taskId},
                        rs -> rs.next() ? rs.getString(1) : null);
            }
        }
        String status;
        // Order of decision: progress present and other than "100" means executing; otherwise the
        // stored result wins; progress with no result means failed; neither gives a null status.
        // Example: progress "100" with FRESULT '1' yields status 1.
        if (progress != null && !"100".equals(progress)) {
            status = DeployState.DEPLOY_STATUS_EXECUTING;
        } else if (result != null) {
            status = result.trim();
        } else if (progress != null) {
            status = DeployState.DEPLOY_STATUS_FAILED;
        } else {
            status = null;
        }
        ret.put("taskid", taskId);
        // Progress is reported as an integer, and as 0 when nothing is cached.
        ret.put("progress", progress == null ? 0 : Integer.parseInt(progress));
        ret.put("status", status);
        return ret;
    }

    /**
     * 部署包中应用的元数据：先经部署元数据插件（可取消），再登记需在部署后重建的应用
     */
    private void deployMetadata(long taskId, String ver, DeployInfo info, File dir, JSONObject manifest) throws IOException {
        // LinkedHashSet keeps the order in which apps are first seen and drops duplicates when an
        // app has several metadata files.
        Set<String> rebuildApps = new LinkedHashSet<>();
        JSONArray apps = manifest.getJSONArray("apps");
        for (int i = 0; apps != null && i < apps.size(); i++) {
            JSONObject appJson = apps.getJSONObject(i);
            JSONArray files = appJson.getJSONArray("metadata");
            // Apps with no metadata files, or not selected by readApps, are skipped.
            if (files == null || !info.getApp().containsKey(appJson.getString("name"))) {
                continue;
            }
            for (int j = 0; j < files.size(); j++) {
                File file = new File(dir, files.getString(j));
                // Each file is read as UTF-8 and deserialized into a DeployMetadata before any
                // plugin sees it.
                DeployMetadata deployMetadata = (DeployMetadata) new DcxmlSerializer(DeployMetadata.getDCBinder())
                        .deserializeFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), null);
                DeployBeforeArgs args = new DeployBeforeArgs(deployMetadata);
                // A new proxy is built for each file around the default sub-plugin. beforeDeploy
                // receives the args, and a cancel flag set there skips this file.
                PluginProxy<IDeployMetaSubPlugin> proxy = new PluginProxyImpl().create(new DefDeployMetaSubPlugin(),
                        IDeployMetaSubPlugin.class);
                proxy.callAfter(plugin -> plugin.beforeDeploy(args));
                // A cancelled file is logged as a warning and does not mark its app for rebuild.
                if (args.isCancel()) {
                    DeployLog.warn(taskId, ver, DeployCategory.Dym, String.format(
                            ResManager.loadKDString("元数据%1$s的部署被插件取消：%2$s", "DeployServiceImpl_9", BOS_MSERVICE_FORM),
                            files.getString(j), args.getMessage()));
                    continue;
                }
                // Each file's design metadata is saved in its own new transaction, separate from
                // any surrounding one.
                try (TXHandle h = TX.requiresNew()) {
                    for (AbstractDesignMeta designMeta : deployMetadata.getDesignMetas()) {
                        BusinessDataWriter.save(OrmUtils.getDataEntityType(designMeta.getClass()), new Object[] {designMeta});
                    }
                }
                // An app is registered for rebuild only after at least one of its files has been
                // saved.
                rebuildApps.add(appJson.getString("name"));
                DeployLog.info(taskId, ver, DeployCategory.Dym, String.format(
                        ResManager.loadKDString("元数据%1$s部署完成，共%2$s个设计元数据。", "DeployServiceImpl_10", BOS_MSERVICE_FORM),
                        files.getString(j), deployMetadata.getDesignMetas().size()));
            }
        }
        // 部署后（deployPackageAfter）重建这些应用的运行时元数据
        if (!rebuildApps.isEmpty()) {
            DeployPackageApp.addAfterRebuildApps(rebuildApps);
        }
    }

    /**
     * Logs the error with a KDException that carries msg, then records the failure. An error while
     * saving that record is only logged, so the caller's own flow continues.
     */
    private void fail(long taskId, String ver, String msg, DeployInfo info) {
        DeployLog.error(taskId, ver, DeployCategory.Package, msg, new KDException(BosErrorCode.bOS, msg));
        try {
            DeployPackageInfo.saveErrorDeployInfo(taskId, ver, info);
        } catch (Exception e) {
            log.error("save error deploy info failed.", e);
        }
    }

    private void checkCreateTables(long taskId, String ver) {
        // The non-short-circuit |= makes every table check run, even after an earlier one reports
        // that it created a table.
        boolean created = DeployInfo.checkCreateTable();
        created |= DeployAppInfo.checkCreateTable();
        created |= DeployScriptInfo.checkCreateTable();
        if (created) {
            DeployLog.info(taskId, ver, DeployCategory.Package, "deploy info tables created.");
        }
        // 旧的脚本执行记录（T_BAS_SQLVERSION）在部署记录为空时迁入
        if (DeployScriptInfo.checkTableCount() && DB.exitsTable(DBRoute.meta, "T_BAS_SQLVERSION")) {
            DeployInfo.upgradeData10();
            DeployLog.info(taskId, ver, DeployCategory.Package, "T_BAS_SQLVERSION records upgraded.");
        }
    }

    /**
     * 清单中的应用及其脚本；appIds 不为空时只部署其中的应用
     */
    private void readApps(DeployInfo info, JSONObject manifest, File dir, String appIds) {
        // appIds is a comma-separated list and each id is trimmed, so "a, b" selects a and b. A
        // blank value leaves the set empty, which means all apps.
        Set<String> only = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(appIds)) {
            for (String id : appIds.split(",")) {
                only.add(id.trim());
            }
        }
        JSONArray apps = manifest.getJSONArray("apps");
        for (int i = 0; apps != null && i < apps.size(); i++) {
            JSONObject appJson = apps.getJSONObject(i);
            String name = appJson.getString("name");
            if (!only.isEmpty() && !only.contains(name)) {
                continue;
            }
            DeployAppInfo app = new DeployAppInfo(name, appJson.getString("path"));
            // Each app gets a new global id. Its scripts use it as their entry id, and deployDM
            // uses it as the key when it updates the result.
            app.setId(DB.genGlobalLongId());
            app.setPkgId(info.getId());
            app.setPkgName(info.getName());
            app.setVer(info.getVer());
            app.setDeployInfo(info);
            JSONArray scripts = appJson.getJSONArray("scripts");
            for (int j = 0; scripts != null && j < scripts.size(); j++) {
                DeployScriptInfo scriptInfo = readScript(app, scripts.getJSONObject(j), dir);
                app.getScriptInfoList().add(scriptInfo);
                // XML scripts are kept in both lists; all other scripts are kept only in the
                // script list.
                if ("xml".equals(scriptInfo.getSqlScript().getFileType())) {
                    app.getXmlFileList().add(scriptInfo);
                }
            }
            info.addApp(app);
        }
    }

    private DeployScriptInfo readScript(DeployAppInfo app, JSONObject scriptJson, File dir) {
        String path = scriptJson.getString("path");
        String name = path.substring(path.replace('\\', '/').lastIndexOf('/') + 1);
        SqlScript sqlScript = new SqlScript();
        sqlScript.setName(name);
        sqlScript.setFilePath(new File(dir, path).getPath());
        sqlScript.setFileType(name.toLowerCase().endsWith(".xml") ? "xml" : "sql");
        // Missing or blank options fall back to defaults: dbKey all, sqlType KSQL, separator ;,
        // errorLevel error.
        sqlScript.setDbKey(StringUtils.isBlank(scriptJson.getString("dbKey")) ? "all" : scriptJson.getString("dbKey"));
        sqlScript.setSqlType(StringUtils.isBlank(scriptJson.getString("sqlType")) ? "KSQL" : scriptJson.getString("sqlType"));
        sqlScript.setSeparator(StringUtils.isBlank(scriptJson.getString("separator")) ? ";" : scriptJson.getString("separator"));
        sqlScript.setErrorLevel(StringUtils.isBlank(scriptJson.getString("errorLevel")) ? "error" : scriptJson.getString("errorLevel"));
        if (StringUtils.isNotBlank(scriptJson.getString("plugin"))) {
            // The plugin is instantiated while the manifest is read, so any error in creating it
            // surfaces before records are saved or any app runs.
            sqlScript.setPlugin((IUpgradePlugin) TypesContainer.createInstance(scriptJson.getString("plugin")));
        }
        DeployScriptInfo scriptInfo = new DeployScriptInfo();
        scriptInfo.setId(DB.genGlobalLongId());
        scriptInfo.setEntryId(app.getId());
        scriptInfo.setAppId(app.getName());
        scriptInfo.setVer(app.getVer());
        scriptInfo.setFileName(name);
        scriptInfo.setSqlScript(sqlScript);
        scriptInfo.setBigTable(scriptJson.getBooleanValue("bigTable"));
        // An explicit batch flag wins. Otherwise batch mode follows the .json extension: data.JSON
        // is batch and a.sql is not.
        scriptInfo.setBatchSql(scriptJson.containsKey("batch") ? scriptJson.getBooleanValue("batch") : name.toLowerCase().endsWith(".json"));
        return scriptInfo;
    }

    private JSONObject readManifest(File dir) throws IOException {
        File file = new File(dir, MANIFEST);
        // A missing deploy.json stops deployment with a KDException, which deployDM's catch
        // records.
        if (!file.isFile()) {
            throw new KDException(BosErrorCode.bOS, String.format(
                    ResManager.loadKDString("dm包中没有部署清单%s", "DeployServiceImpl_6", BOS_MSERVICE_FORM), MANIFEST));
        }
        return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * 从 URL 或文件服务取包并解压到部署目录
     */
    private File unzip(long taskId, String dmUrl) throws IOException {
        if (StringUtils.isBlank(dmUrl)) {
            throw new KDException(BosErrorCode.bOS, ResManager.loadKDString("dm包地址为空", "DeployServiceImpl_7", BOS_MSERVICE_FORM));
        }
        // The target is the deploy.dir property, or tmpdir/dmdeploy, followed by the task id; task
        // 42 with no property set extracts to tmpdir/dmdeploy/42. Contents left from an earlier
        // run of the same task are deleted first.
        File dir = new File(System.getProperty(DEPLOY_DIR, new File(System.getProperty("java.io.tmpdir"), "dmdeploy").getPath()),
                String.valueOf(taskId));
        delete(dir);
        dir.mkdirs();
        // The trailing separator makes the prefix check exact, so an entry under a sibling such as
        // 420 does not match the root of task 42.
        String root = dir.getCanonicalPath() + File.separator;
        try (InputStream in = open(dmUrl); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // An entry whose canonical path leaves the extraction root, such as ../x, aborts
                // the extraction.
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new KDException(BosErrorCode.bOS, "bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent directories are created because a file entry can come without separate
                // directory entries.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    // ZipInputStream.read returns only the current entry's bytes and -1 at its
                    // end, so each file receives exactly its own data.
                    while ((n = zip.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
        }
        return dir;
    }

    private InputStream open(String dmUrl) throws IOException {
        // http and https addresses are downloaded directly, with a 10 s connect timeout and a 60 s
        // read timeout; any other value is treated as an attachment file service path.
        if (dmUrl.startsWith("http://") || dmUrl.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(dmUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            // Any response other than 200 aborts, and the message carries the status code.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new KDException(BosErrorCode.bOS, String.format(
                        ResManager.loadKDString("下载dm包失败，HTTP %1$s：%2$s", "DeployServiceImpl_8", BOS_MSERVICE_FORM),
                        conn.getResponseCode(), dmUrl));
            }
            return conn.getInputStream();
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(dmUrl);
    }

    /**
     * Removes children depth-first before the file itself. A plain file or a missing path has no
     * children, and failed deletions are only logged.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (file.exists() && !file.delete()) {
            log.warn("cannot delete " + file);
        }
    }

    /**
     * 已部署版本取自部署记录（T_BAS_DEPLOYINFO）中该产品成功的部署，不含本任务
     */
    private static class DeployedVersion extends AbsractVersion {

        /**
         * Left out of lookups so the running task's own record never counts as already deployed.
         */
        private final long taskId;

        DeployedVersion(String productNumber, String ver, String iteration, boolean undo, Map<String, String> relyOn,
                long taskId) {
            super(productNumber, ver, iteration, undo, relyOn);
            this.taskId = taskId;
        }

        @Override
        protected String getDeployedVer(String productNumber) {
            // Only successful records (FRESULT '1') of the product, other than this task's, count.
            // Each becomes ver, or ver.iteration when an iteration is present.
            List<String> vers = DB.query(DBRoute.meta, "select FVER, FITERATION from T_BAS_DEPLOYINFO where FNAME = ? and FRESULT = '1' and FID <> ?",
                    new Object[] {productNumber, taskId}, rs -> {
                        List<String> list = new ArrayList<>(10);
                        while (rs.next()) {
                            String iteration = rs.getString(2);
                            list.add(StringUtils.isBlank(iteration) ? rs.getString(1) : rs.getString(1) + "." + iteration.trim());
                        }
                        return list;
                    });
            // The highest version is chosen with compare rather than SQL ordering, so 5.0.10 beats
            // 5.0.9. No rows gives null, which the checks read as never deployed.
            String max = null;
            for (String v : vers) {
                if (max == null || compare(v, max) > 0) {
                    max = v;
                }
            }
            return max;
        }
    }
}
