/*
 * Rebuilds runtime app metadata after a deploy or on request. A per-account set of app numbers
 * waiting for a rebuild lives in a distributed cache, and each read-modify-write of it runs under
 * a distributed lock. rebuildAllAppMeta chooses the apps (that pending set, a given list, or every
 * app from the developer portal) and splits them into AppBuilder tasks of BATCH_SIZE apps. It
 * submits the tasks to one shared pool in waves of at most getMaxThreads tasks. After each wave it
 * collects results through handleBuildResult and moves deploy progress from 0.7 toward 1.0. When
 * all waves are done it drops the processed apps from the pending set and returns success and
 * failure lists, the app count and timings.
 */
package kd.bos.service.upgrade.after;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.env.EnvContext;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppDesignMetaReader;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.entity.BuildResult;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

public class DeployPackageApp {
    private static final String APP_META_DATA = "AppMetadata";
    /**
     * Static pool shared by every instance and sized by MAX_THREADS; each wave in
     * rebuildAllAppMeta submits at most getMaxThreads tasks to it.
     */
    private static ExecutorService es = ThreadPools.newExecutorService("DeployPackageApp-Thread",
            DePaUtil.MAX_THREADS);

    /**
     * Protected so a subclass can replace how one app is rebuilt; AppBuilder calls it once for
     * each app number in its batch.
     */
    protected void rebuildRuntimeAppMetaByNumber(String number, String appGroup) {
        MetadataDao.rebuildRuntimeAppMetaByNumber(number, appGroup);
    }

    /**
     * Fetches the AppMetadata region of the common distributed cache on each call; the
     * pending-rebuild set is stored there under a getCacheKey key.
     */
    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(APP_META_DATA,
                new DistributeCacheHAPolicy());
    }

    /**
     * 需要重建的应用列表
     * 
     * @param appIds
     */
    public static void addAfterRebuildApps(Set<String> appIds) {
        // Reading the set, adding to it and writing it back must all happen inside this lock.
        // Otherwise a concurrent add or removeAfterRebuildApps could overwrite the other's change.
        try (DLock lock = DLock.create("AfterRebuildApps_" + RequestContext.get().getAccountId()).fastMode()) {
            // Waits up to 60 000 ms; on timeout nothing is recorded and a RuntimeException is
            // thrown to the caller.
            if (lock.tryLock(60 * 1000)) {
                try {
                    Set<String> appIdList = getNeedRebuildApps();
                    appIdList.addAll(appIds);

                    getCache().put(getCacheKey("AfterRebuildApps", CacheKeyUtil.getAcctId()),
                            SerializationUtils.toJsonString(appIdList));
                } finally {
                    lock.unlock();
                }
            } else {
                throw new RuntimeException(
                        ResManager.loadKDString("等待重建元数据锁超时(1分钟)", "DeployPackageApp_7", DePaUtil.BOS_MSERVICE_FORM));
            }
        }
    }

    // 从缓存中读取待重建的应用
    private static Set<String> getNeedRebuildApps() {
        String appIds = (String) getCache().get(getCacheKey("AfterRebuildApps", CacheKeyUtil.getAcctId()));
        // A missing or blank cache value gives an empty mutable set, so callers can add or remove
        // without a null check; stored JSON is parsed back as a raw Set.
        return StringUtils.isBlank(appIds) ? new HashSet<>(1)
                : SerializationUtils.fromJsonString(appIds, Set.class);
    }

    // Removes the rebuilt apps under the lock of addAfterRebuildApps, so apps added meanwhile stay
    // pending; on a lock timeout all stay pending.
    private static void removeAfterRebuildApps(List<String> appIds) {
        try (DLock lock = DLock.create("AfterRebuildApps_" + RequestContext.get().getAccountId()).fastMode()) {
            if (lock.tryLock(60 * 1000)) {
                try {
                    Set<String> appIdList = getNeedRebuildApps();
                    appIdList.removeAll(appIds);
                    getCache().put(getCacheKey("AfterRebuildApps", CacheKeyUtil.getAcctId()),
                            SerializationUtils.toJsonString(appIdList));
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Scopes keys by current app group and account, e.g. key "AfterRebuildApps", group "g1",
     * number "100" gives "AfterRebuildApps_g1_100", so each group and account keeps its own
     * pending set.
     */
    private static String getCacheKey(String key, String number) {
        return String.format("%s_%s_%s", key, AppGroupUtils.getCurrentAppGroup(), number);
    }

    // 获取需要重建的应用，并构建元数据
    public Map<String, Object> rebuildAllAppMeta(DeployPackageParam dpParam, String buildAppGroup,
            DeployState deployState, RebuildType rebuildType) {
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, String
                .format(ResManager.loadKDString("开始执行应用重建，重建类型：%s。", "DeployPackageApp_8", DePaUtil.BOS_MSERVICE_FORM), rebuildType.name()));
        Map<String, Object> appResult = new HashMap<>(16);
        AppDesignMetaReader admr = new AppDesignMetaReader();
        admr.setAppGroup(buildAppGroup);
        long start = System.currentTimeMillis();
        List<String> appList = new ArrayList<>(10);
        // Deploy uses the cached pending set. RebuildAllApp with a non-empty app list uses that
        // list. Any other case, including RebuildAllApp with a null or empty list, reads all app
        // numbers from the developer portal through admr.
        if (rebuildType == RebuildType.Deploy) {
            // 部署场景，从缓存中取有变化、需要构建的应用
            appList.addAll(getNeedRebuildApps());
        } else if (rebuildType == RebuildType.RebuildAllApp && dpParam.getAppList() != null
                && !dpParam.getAppList().isEmpty()) {
            appList.addAll(dpParam.getAppList());
        } else {
            // 其它场景，从开发门户查询所有应用
            Map<String, String> apps = admr.getAllOriAppNumbers();
            appList.addAll(apps.values());
        }

        long getEnd = System.currentTimeMillis();
        long getCost = getEnd - start;
        List<AppBuilder> tasks = new ArrayList<>(10);
        List<BuildResult> appSuccessResult = Collections.synchronizedList(new ArrayList<>());
        List<BuildResult> appFailedResult = Collections.synchronizedList(new ArrayList<>());
        // Cuts the app numbers into tasks of BATCH_SIZE, the last one taking the rest; e.g. 14
        // apps with size 6 give tasks of 6, 6 and 2. Each task holds a subList view of appList, so
        // appList must not be structurally changed while tasks run.
        for (int i = 0; i < appList.size(); i += DePaUtil.BATCH_SIZE) {
            int startIndex = i;
            int endIndex = i + DePaUtil.BATCH_SIZE;
            if (endIndex > appList.size()) {
                endIndex = appList.size();
            }
            AppBuilder task = new AppBuilder(appList.subList(startIndex, endIndex), buildAppGroup,
                    RequestContext.get());
            task.setTime(System.currentTimeMillis());
            tasks.add(task);
        }
        try {
            int count = tasks == null ? 0 : tasks.size();
            // Wave count for progress and logging: 20 tasks with 8 threads give ceil(20/8) = 3
            // waves. With no apps it is 0, but then the wave loop does not run, so the progress
            // division below never sees a zero divisor.
            int times = (int)Math.ceil((double)count / getMaxThreads());
            if (DePaUtil.isSplit) {
                DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                        String.format(ResManager.loadKDString("本次重建查询到应用共： %1$s个，查询耗时：%2$s ms，分为：%3$s批，每批%4$s个", "DeployPackageApp_2",
                                DePaUtil.BOS_MSERVICE_FORM), appList.size(), getCost, times, DePaUtil.BATCH_SIZE));
            }
            int iterator = 1;
            // Each wave runs at most getMaxThreads tasks, and invokeAll waits for all of them
            // before the next wave starts, so one slow app holds back its whole wave.
            for (int i = 0; i < tasks.size(); i += getMaxThreads()) {
                int startIndex = i;
                int endIndex = i + getMaxThreads();
                if (endIndex > tasks.size()) {
                    endIndex = tasks.size();
                }
                if (DePaUtil.isSplit) {
                    DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, String
                            .format(ResManager.loadKDString("正在执行第  %s 批", "DeployPackageApp_3", DePaUtil.BOS_MSERVICE_FORM), iterator));
                }
                List<AppBuilder> batchTasks = new ArrayList<>(tasks.subList(startIndex, endIndex));
                long time = System.currentTimeMillis();
                for (AppBuilder builder : batchTasks) {
                    // Resets each task's stamp to this wave's submit time, so the wait in its
                    // first BuildResult is time spent queued in the pool, not time since the task
                    // list was built.
                    builder.setTime(time);
                }
                // Blocks until every task in the wave has finished; an interrupt here ends all
                // remaining waves through the catch below.
                List<Future<List<BuildResult>>> futures = es.invokeAll(batchTasks);
                Map<String, Object> batchResult = handleBuildResult(futures);
                String rebuildMsg = JSON.toJSONString(batchResult, true);
                // Both casts hold because handleBuildResult always puts both lists into its map,
                // even when it has no futures.
                appSuccessResult.addAll((List<BuildResult>)batchResult.get(DePaUtil.SUCCESS));
                appFailedResult.addAll((List<BuildResult>)batchResult.get(DePaUtil.FAILED));
                if (DePaUtil.isSplit) {
                    DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, String
                            .format(ResManager.loadKDString("第  %1$s 批重建结果为：%2$s", "DeployPackageApp_4", DePaUtil.BOS_MSERVICE_FORM), iterator, rebuildMsg));
                }
                // 到此是重建动态元数据，所以，进度在0.7和1之间
                BigDecimal current = BigDecimal.valueOf(iterator).divide(BigDecimal.valueOf(times), 10, RoundingMode.HALF_EVEN)
                    .multiply(BigDecimal.valueOf(0.3));
                // E.g. wave 2 of 4 gives 0.7 + 2/4 × 0.3 = 0.85, and the last wave sets exactly
                // 1.0.
                BigDecimal proVal = BigDecimal.valueOf(0.7).add(current);
                deployState.setProgress(proVal);
                iterator++;
            }

        } catch (Exception e) {
            // Any exception is logged with its stack trace and rethrown as KDException. Since
            // removal of the pending apps comes after this block, they all stay queued for a later
            // run.
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            DeployLog.error(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
                    String.format(ResManager.loadKDString("taskId:%1$s ,投入线程池异常，可能是线程数已满，堆栈：%2$s", "DeployPackageApp_5", DePaUtil.BOS_MSERVICE_FORM),
                            dpParam.getTaskId(), msg),
                    e);
            throw new KDException(msg);
        }
        // Runs for every rebuild type, so a RebuildAllApp run also clears the apps it rebuilt from
        // those pending from a deploy.
        removeAfterRebuildApps(appList);
        // Measured from the end of the app lookup, so it covers task setup, all waves and the
        // cache removal.
        long rebuildCost = System.currentTimeMillis() - getEnd;
        appResult.put(DePaUtil.FAILED, appFailedResult);
        appResult.put(DePaUtil.SUCCESS, appSuccessResult);
        appResult.put(DePaUtil.COUNT, appList.size());
        appResult.put(DePaUtil.GETCOST, getCost);
        appResult.put(DePaUtil.REBUILDCOST, rebuildCost);
        return appResult;
    }

    /**
     * Inner, not static, so call can use the outer rebuildRuntimeAppMetaByNumber and getErrorMsg;
     * it carries the submitter's RequestContext and group into the pool thread.
     */
    private class AppBuilder implements Callable<List<BuildResult>> {
        private List<String> appList;
        private String appGroup;
        private RequestContext requestContext;
        private long time;

        public AppBuilder(List<String> appList, String appGroup, RequestContext rc) {
            this.requestContext = rc;
            this.appList = appList;
            this.appGroup = appGroup;
        }

        public void setTime(long time) {
            this.time = time;
        }

        @Override
        public List<BuildResult> call() throws Exception {
            // Installs a copy of the submitting thread's context on this pool thread before any
            // metadata access.
            RequestContext.copyAndSet(requestContext);
            String message = "";
            long start = System.currentTimeMillis();
            // Queue wait: time from the stamp set in rebuildAllAppMeta to the moment this task
            // starts.
            long wait = start - this.time;
            // Set once for the whole batch and removed after the loop, so every rebuild in this
            // task runs with the flag.
            ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp", "true");
            List<BuildResult> result = new ArrayList<>(10);
            int i = 0;
            for (String number : appList) {
                boolean success = true;
                long ts = System.currentTimeMillis();
                long cost = 0;
                // Each app's failure is caught and recorded as a failed result, so one bad app
                // does not stop the rest of the batch.
                try {
                    setEnvContext("bos", number, number, "rebuildRuntimeAppMetaByNumber", "MetadataDao");
                    rebuildRuntimeAppMetaByNumber(number, appGroup);
                    cost = System.currentTimeMillis() - ts;
                    message = String.format(ResManager.loadKDString("构建应用【%1$s】元数据成功！cost: %2$s ms", "DeployPackageApp_0", DePaUtil.BOS_MSERVICE_FORM), number,
                            cost);
                } catch (Exception e) {
                    success = false;
                    String err = getErrorMsg(e);
                    cost = System.currentTimeMillis() - ts;
                    message = String.format(ResManager.loadKDString("构建应用【%1$s】元数据失败：cost: %2$s ms, %3$s", "DeployPackageApp_1", DePaUtil.BOS_MSERVICE_FORM),
                            number, cost, err);
                }
                // Only the first result of a task carries the queue wait, so summing waits across
                // results counts each task's wait once.
                if (i == 0) {
                    result.add(new BuildResult(number, number, wait, success, 1, message, cost));
                } else {
                    result.add(new BuildResult(number, number, 0, success, 1, message, cost));
                }
                i++;
            }
            ThreadCache.remove("AppMetaDao.querySubApp.ignoreExtApp");
            return result;
        }

        /**
         * Tags this thread's EnvContext with the build being done; call passes the app number as
         * both formId and formname.
         */
        private void setEnvContext(String appId, String formId, String formname, String method, String opKey) {
            EnvContext.thread().set("appId", appId);
            EnvContext.thread().set("formId", formId);
            EnvContext.thread().set("formname", formname);
            EnvContext.thread().set("methodName", method);
            EnvContext.thread().set("opkey", opKey);
        }
    }

    /**
     * Same rule as DePaUtil.getBuildTimeOut; handleBuildResult reads the value as minutes, so the
     * default means waiting up to 120 minutes per future.
     */
    private long getBuildTimeOut() {
        int timeout = 120;
        String buildTimeout = System.getProperty("build.timeout");
        if (!StringUtils.isEmpty(buildTimeout)) {
            timeout = Integer.parseInt(buildTimeout);
        }
        return timeout;
    }

    private String getErrorMsg(Exception e) {
        String err = e.getMessage();
        if (StringUtils.isBlank(err)) {
            err = ExceptionUtils.getExceptionStackTraceMessage(e);
        }
        return err;
    }

    /**
     * Sorts the returned BuildResult lists by isSuccess into the two lists. A future that throws
     * or times out adds one failure with only a message and no app number, so one entry can stand
     * for a whole batch. Null input returns both lists empty.
     */
    private Map<String, Object> handleBuildResult(List<Future<List<BuildResult>>> results) {
        Map<String, Object> appResult = new HashMap<>(16);
        List<BuildResult> appSuccessResult = Collections.synchronizedList(new ArrayList<>());
        List<BuildResult> appFailedResult = Collections.synchronizedList(new ArrayList<>());
        appResult.put(DePaUtil.FAILED, appFailedResult);
        appResult.put(DePaUtil.SUCCESS, appSuccessResult);
        if (results == null) {
            return appResult;
        }
        long buildTimeOut = getBuildTimeOut();
        results.forEach((result) -> {
            try {
                List<BuildResult> list = result.get(buildTimeOut, TimeUnit.MINUTES);
                if (list != null) {
                    list.forEach((r) -> {
                        if (r.isSuccess()) {
                            appSuccessResult.add(r);
                        } else {
                            appFailedResult.add(r);
                        }
                    });
                }
            } catch (Exception e) {
                String errMsg =
                    String.format(ResManager.loadKDString("构建App元数据失败：%s", "DeployPackageApp_6", DePaUtil.BOS_MSERVICE_FORM), getErrorMsg(e));
                BuildResult errResult = new BuildResult();
                errResult.setSuccess(false);
                errResult.setMessage(errMsg);
                appFailedResult.add(errResult);
            }
        });
        return appResult;
    }

    /**
     * Turns a MAX_THREADS of 0 into 1, so the wave count divisor and the loop step in
     * rebuildAllAppMeta are not zero.
     */
    private int getMaxThreads() {
        return (DePaUtil.MAX_THREADS == 0) ? 1 : DePaUtil.MAX_THREADS;
    }

}
