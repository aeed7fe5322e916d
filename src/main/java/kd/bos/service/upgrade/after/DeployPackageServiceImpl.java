/*
 * Runs the steps before and after a deploy package is installed. Before, it makes sure the package
 * info table exists, prepares gray tables when asked, and saves a success record. After, it clears
 * metadata caches, rebuilds all metadata and then all apps for one app group, clears BOTP rule
 * caches, saves the merged result and refreshes the schedule wheel. Both public methods catch any
 * Exception, save a record with state 0 holding the stack trace, and log it instead of rethrowing.
 * Rebuild results travel as maps holding success and failed BuildResult lists plus a count;
 * rebuildAllDiffVer merges them, and costLog and parseResult turn them into totals, averages and
 * top lists.
 */
package kd.bos.service.upgrade.after;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.instance.Instance;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.gray.GrayMetaTableCreator;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.service.botp.BOTPServiceFactory;
import kd.bos.service.botp.metadata.IBOTPMetadataReaderProxy;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.entity.BuildResult;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployState;

public class DeployPackageServiceImpl {

    /**
     * Keys shared by every rebuild result map: FAILED and SUCCESS map to List<BuildResult>, and
     * COUNT to an Integer that is unboxed with an (int) cast.
     */
    private static final String FAILED = "failed";
    private static final String SUCCESS = "success";
    private static final String COUNT = "count";

    /**
     * 拆分独立日志，默认开启
     */
    private static boolean isSplit = Boolean.parseBoolean(System.getProperty("deploy.after.rebuild.split", "true"));

    /**
     * 重建所有app
     * @param dpParam    dpParam
     * @param buildAppGroup    buildAppGroup
     * @param deployState deployState
     * @return Map<String, Object>
     */
    protected Map<String, Object> rebuildAllAppMeta(DeployPackageParam dpParam, String buildAppGroup, DeployState deployState) {
        // Delegates to a new DeployPackageApp with RebuildType.Deploy. The returned map uses the
        // same SUCCESS, FAILED and COUNT keys that rebuildAllDiffVer reads.
        DeployPackageApp deployPackageApp = new DeployPackageApp();
        return deployPackageApp.rebuildAllAppMeta(dpParam, buildAppGroup, deployState, RebuildType.Deploy);
    }

    /**
     * 重建所有元数据
     * @param dpParam    dpParam
     * @param buildAppGroup    buildAppGroup
     * @param deployState   deployState
     * @return Map<String, Object>
     */
    protected Map<String, Object> rebuildAllMeta(DeployPackageParam dpParam, String buildAppGroup, DeployState deployState) {
        DeployPackageMeta deployPackageMeta = new DeployPackageMeta();
        // These setters change the caller's dpParam object, so diff-version mode, the Deploy
        // rebuild type and the chosen app group stay set on it after this call returns.
        dpParam.setDiffVer(true);
        dpParam.setRebuildType(RebuildType.Deploy);
        dpParam.setAppGroup(buildAppGroup);
        return deployPackageMeta.rebuildAllMeta(dpParam, deployState);
    }

    /**
     * 部署前执行：创建部署包信息表及灰度表，并记录包名、版本号
     */
    public void deployPackageBefore(DeployPackageParam dpParam){
        // Any failure below skips the remaining steps and goes to the catch, which saves a state-0
        // record.
        try {
            long start = System.currentTimeMillis();
            DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package, "deployPackageBefore begin exec");
            // 创建表
            if(DeployPackageInfo.checkCreateTable()){
                DeployLog.info(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Package,"deploy package table create success.");
            }
            // 如果升级任务指定了灰度组，则提前灰度表
            if (StringUtils.isNotBlank(dpParam.getAppGroup())) {
                // Gray tables are created only for a non-blank app group named by the task.
                GrayMetaTableCreator creator = new GrayMetaTableCreator(dpParam.getAppGroup());
                creator.createTable();
            }
            // Checked separately from the group check above, with a new creator built from the
            // same group value.
            if(dpParam.isAllAppGray()){
                GrayMetaTableCreator creator = new GrayMetaTableCreator(dpParam.getAppGroup());
                creator.initAllAppGrayMeta();
            }
            // 记录主流程日志
            DeployPackageInfo dpInfo = new DeployPackageInfo(dpParam.getTaskId(), dpParam.getPkName(), dpParam.getType(), dpParam.getVer(), 1);
            dpInfo.setIsv(dpParam.getIsv());
            dpInfo.setContent(ResManager.loadKDString("deployPackageBefore 执行成功","DeployPackageServiceImpl_0","bos-mservice-form",new Object[0]));
            DeployPackageInfo.saveDeployInfo(dpInfo, dpInfo.getClass());
            long end = System.currentTimeMillis();
            DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package, String.format(ResManager.loadKDString("deployPackageBefore end exec 执行耗时：%s","DeployPackageServiceImpl_15","bos-mservice-form",new Object[0]), end - start));
        } catch (Exception e) {
            // The stack trace text is saved as the record content before it is logged, and the
            // exception is not rethrown, so the caller returns normally.
            String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
            saveErrorDeployPackage(dpParam, null, stackMsg);
            DeployLog.error(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Package,stackMsg,e);
        }
    }

    /**
     * 部署后执行：重建元数据及应用，记录重建结果并刷新调度服务
     */
    public void deployPackageAfter(DeployPackageParam dpParam){
        try {
            // Progress of this task is tracked in a new DeployState, which also records the id of
            // the instance running the rebuild.
            DeployState deployState = new DeployState(dpParam.getTaskId());
            String instanceId = Instance.getInstanceId();
            deployState.setDeployInstanceId(instanceId);
            DeployLog.info(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Package,String.format("deployPackageAfter in instance: %s begin exec",instanceId));
            long start = System.currentTimeMillis();

            // Does the whole cache clear and rebuild; an exception from it skips the success
            // record and goes to the outer catch.
            Map<String, Object> rebuildResult = rebuildAllDiffVer(dpParam, deployState);
            // The second argument asks fastjson for pretty-printed output. The same text is both
            // logged and stored as the record content.
            String rebuildMsg = JSON.toJSONString(rebuildResult, true);
            // With splitting turned off, the full rebuild result is also written to the Dym log
            // category.
            if(!isSplit){
                DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, rebuildMsg);
            }
            DeployPackageInfo dpInfo = new DeployPackageInfo(dpParam.getTaskId(), dpParam.getPkName(), dpParam.getType(), dpParam.getVer(), 1);
            dpInfo.setIsv(dpParam.getIsv());
            dpInfo.setContent(String.format(ResManager.loadKDString("deployPackageAfter 执行成功!元数据重建结果为：%s","DeployPackageServiceImpl_16","bos-mservice-form",new Object[0]), rebuildMsg));
            // Only the save call is timed here; the schedule timing below starts at saveEnd.
            long saveStart = System.currentTimeMillis();
            DeployPackageInfo.saveDeployInfo(dpInfo,dpInfo.getClass());
            long saveEnd = System.currentTimeMillis();
            DeployLog.info(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Package,"deployPackageAfter schedule service start。");
            // Runs in its own try, so a failed schedule refresh only logs a warning and does not
            // turn the saved success record into a failure.
            try {
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.refreshScheduleWheel();
            }catch (Exception e){
                String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
                DeployLog.warn(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Package,String.format("deployPackageAfter schedule service execute error,err:%s",stackMsg));
            }
            // The schedule cost, scheduleEnd - saveEnd, also includes the log line written before
            // the refresh.
            long scheduleEnd = System.currentTimeMillis();
            DeployLog.info(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Package,String.format("deployPackageAfter schedule service end。 cost:%s",scheduleEnd - saveEnd));
            long end = System.currentTimeMillis();
            DeployLog.info(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Package, String.format(ResManager.loadKDString("deployPackageAfter exec 执行耗时：%1$s，save：%2$s ,schedule:%3$s","DeployPackageServiceImpl_22","bos-mservice-form",new Object[0]), (end - start), (saveEnd - saveStart), (scheduleEnd - saveEnd)));
        }catch (Exception e){
            // Reached when the rebuild or the save of the success record throws; a state-0 record
            // with the stack trace is saved instead.
            String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
            saveErrorDeployPackage(dpParam, null, stackMsg);
            DeployLog.error(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package, stackMsg, e);
        }
    }

    /**
     * 执行动态库重建
     * @param dpParam    dpParam
     * @param deployState   deployState
     * @return Map<String, Object>
     */
    protected Map<String, Object> rebuildAllDiffVer(DeployPackageParam dpParam, DeployState deployState){
        // Total cost runs from here to the end, and includes cache clearing, metadata rebuild, the
        // BOTP cache clear and the app rebuild.
        long start = System.currentTimeMillis();
        Map<String, Object> rebuildResult = new HashMap<>(16);
        List<BuildResult> successResult = Collections.synchronizedList(new ArrayList<>());
        List<BuildResult> failedResult = Collections.synchronizedList(new ArrayList<>());
        // App metadata and preset data caches are cleared before any rebuild starts; the time
        // taken is reported as clearCacheCost.
        MetadataDao.cleanAllAppMetadataCache();
        MetadataDao.cleanPreinsdataCache();
        long clearCacheCost = System.currentTimeMillis() - start;
        long rebuildStart = System.currentTimeMillis();
        // The group of the current node is used unless the task names a group. For example, a
        // blank dpParam group keeps the current group, while "g1" replaces it.
        String buildAppGroup = AppGroupUtils.getCurrentAppGroup();
        if (StringUtils.isNotBlank(dpParam.getAppGroup())){
            buildAppGroup = dpParam.getAppGroup();
        }
        // Callers of this protected method may pass null; a fresh state for the task gives the
        // progress updates below a target.
        if(deployState==null){
            deployState = new DeployState(dpParam.getTaskId());
        }
        // Progress is 0 before the metadata rebuild, 0.7 after it, and the state is finished after
        // the apps are rebuilt.
        deployState.setProgress(new BigDecimal(0));
        Map<String, Object> metaResult = rebuildAllMeta(dpParam, buildAppGroup, deployState);
        // The result map holds List<BuildResult> values under SUCCESS and FAILED; with no form to
        // rebuild it is empty and adds nothing. Any other type fails the cast.
        if (metaResult.get(SUCCESS) != null) {
            successResult.addAll((List<BuildResult>)metaResult.get(SUCCESS));
        }
        if (metaResult.get(FAILED) != null) {
            failedResult.addAll((List<BuildResult>)metaResult.get(FAILED));
        }
        deployState.setProgress(BigDecimal.valueOf(0.7));
        long rebuildEnd = System.currentTimeMillis();
        long rebuildCost = rebuildEnd - rebuildStart;
        // Both the BOTP convert rule cache and the write-back rule cache are cleared after the
        // metadata rebuild and before the app rebuild; the time is reported as botpCost.
        BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class).clearAllConvertRuleCache();
        BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class).clearAllWriteBackRuleCache();
        long botpCost = System.currentTimeMillis() - rebuildEnd;
        long appStart = System.currentTimeMillis();
        Map<String, Object> appResult = rebuildAllAppMeta(dpParam, buildAppGroup, deployState);
        // Unlike the metadata result, the app result is read without null checks. A missing list
        // makes addAll throw NullPointerException, which deployPackageAfter catches as a failure.
        successResult.addAll((List<BuildResult>)appResult.get(SUCCESS));
        failedResult.addAll((List<BuildResult>)appResult.get(FAILED));
        long rebuildAppCost = System.currentTimeMillis() - appStart;
        long end = System.currentTimeMillis();
        long cost = end - start;
        // Argument order matches the placeholders: total, cache clear, app rebuild, metadata
        // rebuild, then BOTP cache clear.
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, String.format(ResManager.loadKDString("总耗时(重建开始->重建结束)：%1$s ms \n 清除应用及数据缓存耗时：%2$s ms \n 重建应用耗时：%3$s ms \n 重建元数据耗时：%4$s ms \n 清除botp缓存耗时：%5$s ms", "DeployPackageServiceImpl_17", "bos-mservice-form", new Object[0]), cost, clearCacheCost, rebuildAppCost, rebuildCost, botpCost));
        // A missing count counts as 0. For example, 12 apps and 300 metadata items give a combined
        // count of 312.
        int appCount = appResult.get(COUNT) == null ? 0 : (int)appResult.get(COUNT);
        int metaCount = metaResult.get(COUNT) == null ? 0 : (int)metaResult.get(COUNT);
        int count = appCount + metaCount;
        rebuildResult.put(FAILED, failedResult);
        rebuildResult.put(SUCCESS, successResult);
        rebuildResult.put(COUNT, count);
        // The detailed cost breakdown is logged only when DePaUtil.enableCostLog is on.
        if(DePaUtil.enableCostLog){
            DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,ResManager.loadKDString("根据元数据和应用重建结果进行耗时详情统计分析如下：", "DeployPackageServiceImpl_28", "bos-mservice-form", new Object[0]));
            costLog(dpParam, appResult, metaResult);
        }
        // finish is not in a finally block, so an exception above leaves the state unfinished.
        deployState.finish();
        return rebuildResult;
    }

    /**
     * 记录安装包信息，主要用于记录安装过程发生的异常
     * @param dpParam dpParam
     * @param dpInfo  dpInfo
     * @param errMsg  errMsg
     */
    private void saveErrorDeployPackage(DeployPackageParam dpParam, DeployPackageInfo dpInfo, String errMsg) {
        // Only a null dpInfo builds a new state-0 record holding errMsg; a non-null dpInfo is
        // saved unchanged and errMsg is ignored. Both callers here pass null.
        if (dpInfo == null) {
            dpInfo = new DeployPackageInfo(dpParam.getTaskId(), dpParam.getPkName(), dpParam.getType(), dpParam.getVer(), 0);
            dpInfo.setIsv(dpParam.getIsv());
            dpInfo.setContent(errMsg);
        }
        DeployPackageInfo.saveDeployInfo(dpInfo, dpInfo.getClass());
    }

    /**
     * 重建耗时统计
     * @param  dpParam dpParam
     * @param metaResult metaResult
     * @param appResult appResult
     */
    private void costLog(DeployPackageParam dpParam, Map<String, Object> appResult, Map<String, Object> metaResult) {
        // The overall totals are sums of the app totals and the metadata totals, each returned by
        // parseResult.
        long costTotal = 0;
        long waitCostTotal = 0;
        long appCostTotal = 0;
        long appWaitCostTotal = 0;
        long metaCostTotal = 0;
        long metaWaitCostTotal =0;
        List<BuildResult> appTopCost = new ArrayList<>(10);
        List<BuildResult> appTopWaitCost = new ArrayList<>(10);
        List<BuildResult> metaTopCost = new ArrayList<>(10);
        List<BuildResult> metaTopWaitCost = new ArrayList<>(10);
        // 先统计应用维度 TOP
        if(appResult != null){
            Map<String, Object> map = parseResult(appResult, appTopCost, appTopWaitCost);
            if (map != null) {
                // The (long) casts rely on parseResult storing its totals as boxed long values.
                appCostTotal = map.get("costTotal") == null ? 0 : (long)map.get("costTotal");
                appWaitCostTotal = map.get("waitCostTotal") == null ? 0 : (long)map.get("waitCostTotal");
                costTotal += appCostTotal;
                waitCostTotal += appWaitCostTotal;
            }
        }
        // 再统计元数据维度 TOP
        if(metaResult != null){
            Map<String, Object> map = parseResult(metaResult, metaTopCost, metaTopWaitCost);
            if (map != null) {
                metaCostTotal = map.get("costTotal") == null ? 0 : (long)map.get("costTotal");
                metaWaitCostTotal = map.get("waitCostTotal") == null ? 0 : (long)map.get("waitCostTotal");
                costTotal += metaCostTotal;
                waitCostTotal += metaWaitCostTotal;
            }
        }

        // 实际 cpu 核数
        int cpuCore = Runtime.getRuntime().availableProcessors();
        // 线程数取 cpu 核数与最大线程数中的较小值
        long thread = cpuCore < DePaUtil.MAX_THREADS ? cpuCore : DePaUtil.MAX_THREADS;
        // 应用按并发处理的理想平均耗时（记录日志）
        long appIdealCost = appCostTotal/thread;
        int appCount = appResult == null || appResult.get(COUNT) == null ? 0 : (int)appResult.get(COUNT);
        int appTasks = 0;
        // 应用平均耗时
        long appAverageCost = 0L;
        // 应用等待平均耗时
        long appAverageWaitCost = 0L;
        if(appCount > 0){
            // A last partial batch is a task too. For example, if BATCH_SIZE were 10, 25 apps
            // would count as 3 tasks, and fewer than BATCH_SIZE apps as 1.
            appTasks = (appCount + DePaUtil.BATCH_SIZE - 1) / DePaUtil.BATCH_SIZE;
            // When the ideal cost is smaller than the count, the modulo simply returns the ideal
            // cost itself, so the average does not drop to 0. For example, an ideal cost of 5 with
            // 12 apps gives 5, while 1000 with 12 apps gives 1000/12 = 83.
            appAverageCost = appIdealCost < appCount ? appIdealCost%appCount : appIdealCost/appCount;
            if (appTasks > 0) {
                // Uses the same rule per task. For example, a total wait of 3 ms over 4 tasks
                // gives 3, while 400 ms over 4 tasks gives 100.
                appAverageWaitCost = appWaitCostTotal < appTasks ? appWaitCostTotal%appTasks : appWaitCostTotal/appTasks;
            }
        }

        // Metadata figures are computed the same way as the app figures above, from metaCostTotal
        // and metaWaitCostTotal.
        int metaCount = metaResult == null || metaResult.get(COUNT) == null ? 0 : (int)metaResult.get(COUNT);
        // 元数据按并发处理的理想平均耗时（记录日志）
        long metaIdealCost = metaCostTotal/thread;
        int metaTasks = 0;
        // 元数据平均耗时
        long metaAverageCost = 0L;
        // 元数据等待平均耗时
        long metaAverageWaitCost = 0L;
        if(metaCount > 0){
            // Same task count rule as for apps.
            metaTasks = (metaCount + DePaUtil.BATCH_SIZE - 1) / DePaUtil.BATCH_SIZE;
            // Same modulo-or-divide rule as for apps. For example, an ideal cost of 900 over 300
            // items gives 3.
            metaAverageCost = metaIdealCost < metaCount ? metaIdealCost%metaCount: metaIdealCost/metaCount;
            if (metaTasks > 0) {
                metaAverageWaitCost = metaWaitCostTotal < metaTasks ? metaWaitCostTotal%metaTasks : metaWaitCostTotal/metaTasks;
            }
        }

        // costTotal adds up the cost of each rebuild as if they ran one after another, so it can
        // be larger than the elapsed time of the parallel run.
        String costMsg = String.format(ResManager.loadKDString("应用及元数据重建实际执行总耗时（不考虑并行执行的单个元数据重建实际执行耗时累加）：%1$s ms \n 应用执行耗时：%2$s ms \n 元数据执行耗时：%3$s ms", "DeployPackageServiceImpl_18","bos-mservice-form",new Object[0]),costTotal,appCostTotal,metaCostTotal);
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, costMsg);

        // Arguments follow the placeholders: count, tasks, batch size, max threads, cores, summed
        // cost, thread count, ideal cost, then average.
        String appCostDetailMsg = String.format(ResManager.loadKDString("本次共重建%1$s个应用，分为%2$s个线程任务，每个线程任务批量执行%3$s个应用，线程池核心线程数为：%4$s，服务器cpu核数：%5$s，预计理想执行耗时应为： %6$s / %7$s = %8$s ms，平均耗时：%9$s ms", "DeployPackageServiceImpl_19","bos-mservice-form",new Object[0]),appCount,appTasks,DePaUtil.BATCH_SIZE,DePaUtil.MAX_THREADS,cpuCore,appCostTotal,thread,appIdealCost,appAverageCost);
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,appCostDetailMsg);

        String metaCostDetailMsg = String.format(ResManager.loadKDString("本次共重建%1$s个元数据，分为%2$s个线程任务，每个线程任务批量执行%3$s个元数据，线程池核心线程数为：%4$s，服务器cpu核数：%5$s，预计理想执行耗时应为： %6$s / %7$s = %8$s ms，平均耗时：%9$s ms", "DeployPackageServiceImpl_20","bos-mservice-form",new Object[0]),metaCount,metaTasks,DePaUtil.BATCH_SIZE,DePaUtil.MAX_THREADS,cpuCore,metaCostTotal,thread,metaIdealCost,metaAverageCost);
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,metaCostDetailMsg);

        // Builds one log entry from separate localized pieces, joined by newlines and a full-width
        // comma: app wait lines first, then metadata wait lines after a blank line.
        String waitCostMsg = String.format(ResManager.loadKDString("应用及元数据线程等待执行机会总耗时：%1$s ms", "DeployPackageServiceImpl_21","bos-mservice-form",new Object[0]),waitCostTotal)
                + "\n"
                + String.format(ResManager.loadKDString("应用线程等待耗时：%1$s ms", "DeployPackageServiceImpl_23","bos-mservice-form",new Object[0]),appWaitCostTotal)
                + "\n"
                + String.format(ResManager.loadKDString("应用线程任务数为：%1$s", "DeployPackageServiceImpl_24","bos-mservice-form",new Object[0]),appTasks)
                + "，"
                + String.format(ResManager.loadKDString("平均等待耗时：%1$s ms；", "DeployPackageServiceImpl_27","bos-mservice-form",new Object[0]),appAverageWaitCost)
                +"\n\n"
                + String.format(ResManager.loadKDString("元数据线程等待耗时：%1$s ms", "DeployPackageServiceImpl_25","bos-mservice-form",new Object[0]),metaWaitCostTotal)
                + "\n"
                + String.format(ResManager.loadKDString("元数据线程任务数为：%1$s", "DeployPackageServiceImpl_26","bos-mservice-form",new Object[0]),metaTasks)
                + "，"
                + String.format(ResManager.loadKDString("平均等待耗时：%1$s ms；", "DeployPackageServiceImpl_27","bos-mservice-form",new Object[0]),metaAverageWaitCost);
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, waitCostMsg);

        // The top lists are written as pretty-printed JSON; each list holds at most the configured
        // top size of entries.
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Dym, String.format(ResManager.loadKDString("应用执行耗时TOP:%s", "DeployPackageServiceImpl_11","bos-mservice-form",new Object[0]),JSON.toJSONString(appTopCost, true)));
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Dym, String.format(ResManager.loadKDString("元数据执行耗时TOP:%s", "DeployPackageServiceImpl_12","bos-mservice-form",new Object[0]),JSON.toJSONString(metaTopCost, true)));
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Dym, String.format(ResManager.loadKDString("应用线程等待耗时TOP:%s", "DeployPackageServiceImpl_13","bos-mservice-form",new Object[0]),JSON.toJSONString(appTopWaitCost, true)));
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(),DeployCategory.Dym, String.format(ResManager.loadKDString("元数据线程等待耗时TOP:%s", "DeployPackageServiceImpl_14","bos-mservice-form",new Object[0]),JSON.toJSONString(metaTopWaitCost, true)));
    }

    /**
     * 汇总重建结果的执行耗时与等待耗时，并取出耗时最高的若干条
     * @param  result result
     * @param  subTopCost subTopCost
     * @param  subTopWaitCost subTopWaitCost
     * @return Map<String, Object>
     */
    private Map<String, Object> parseResult(Map<String, Object> result, List<BuildResult> subTopCost, List<BuildResult> subTopWaitCost) {
        // Success and failed results go into a new list, so the sorting below leaves the lists in
        // the caller's result map in their order.
        long costTotal = 0;
        long waitCostTotal = 0;
        Map<String, Object> map = new HashMap<>(16);
        List<BuildResult> list = new ArrayList<>(10);
        if(result.get(SUCCESS)!=null){
            list.addAll((List<BuildResult>)result.get(SUCCESS));
        }
        if(result.get(FAILED)!=null){
            list.addAll((List<BuildResult>)result.get(FAILED));
        }
        // Costs from failed rebuilds count toward the totals as well as those from successful
        // ones.
        for (BuildResult r : list) {
            costTotal += r.getCost();
            waitCostTotal += r.getWaitCost();
        }
        // Sorts by cost in descending order, so the first topSize entries are the most costly.
        list.sort(Comparator.comparing(BuildResult::getCost).reversed());
        int count = list.size();
        // Takes the smaller of the configured size and the result count. For example, a top size
        // of 10 with 4 results gives 4, and an empty list gives subList(0, 0), which adds nothing.
        int topSize = DePaUtil.TOP_COST_SIZE > count ? count : DePaUtil.TOP_COST_SIZE;
        int waitTopSize = DePaUtil.TOP_WAIT_COST_SIZE > count ? count : DePaUtil.TOP_WAIT_COST_SIZE;
        // The top-cost entries must be copied out before the list is sorted again by wait cost,
        // because the second sort reorders the same list.
        subTopCost.addAll(list.subList(0, topSize));
        list.sort(Comparator.comparing(BuildResult::getWaitCost).reversed());
        subTopWaitCost.addAll(list.subList(0, waitTopSize));
        // Totals are stored as boxed long values, which costLog reads back with (long) casts.
        map.put("costTotal", costTotal);
        map.put("waitCostTotal", waitCostTotal);
        return map;
    }
}
