/*
 * Shared constants and settings for the post-deploy metadata rebuild: result map keys, batch size,
 * thread count, cost report sizes and node limit. Each setting is read once from a JVM system
 * property, with a default, when the class loads. Two helpers give the build timeout and an error
 * text for logging.
 */
package kd.bos.service.upgrade.after;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.ExceptionUtils;

/**
 *
 * 部署后元数据构建工具类
 *
 */
class DePaUtil {
    protected static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    protected static final String FAILED = "failed";
    protected static final String SUCCESS = "success";
    protected static final String COUNT = "count";
    protected static final String GETCOST = "getCost";
    protected static final String REBUILDCOST = "rebuildCost";
    /**
     * Defaults to true; any value other than "true" (case ignored) turns splitting off, since
     * Boolean.parseBoolean returns false for it.
     */
    protected static boolean isSplit = Boolean.parseBoolean(System.getProperty("deploy.after.rebuild.split", "true"));

    private static final String DEPA_META_BATCH_SIZE = "depa.meta.batch.size";
    /**
     * A non-numeric value in any of these int properties makes Integer.parseInt throw while the
     * class initializes, so no member of this class can then be used.
     */
    protected static int META_BATCH_SIZE = Integer.parseInt(System.getProperty(DEPA_META_BATCH_SIZE, "100"));

    private static final String DEPA_BUILDER_BATCH_SIZE = "depa.builder.batch.size";
    protected static int BATCH_SIZE = Integer.parseInt(System.getProperty(DEPA_BUILDER_BATCH_SIZE, "6"));

    private static final String REBUILD_THREAD_CORE = "rebuild.thread.core";
    /**
     * DeployPackageApp sizes its shared pool with this value and turns a 0 into 1 for its wave
     * size.
     */
    protected static int MAX_THREADS = Integer.parseInt(System.getProperty(REBUILD_THREAD_CORE, "8"));

    private static final String DEPLOY_TOP_COST_SIZE = "deploy.top.cost.size";
    protected static int TOP_COST_SIZE = Integer.parseInt(System.getProperty(DEPLOY_TOP_COST_SIZE, "20"));

    private static final String DEPLOY_TOP_WAIT_COST_SIZE = "deploy.top.wait.cost.size";
    protected static int TOP_WAIT_COST_SIZE = Integer.parseInt(System.getProperty(DEPLOY_TOP_WAIT_COST_SIZE, "20"));

    private static final String DEPLOY_COST_LOG_ENABLE = "deploy.cost.log.enable";
    protected static boolean enableCostLog = Boolean.parseBoolean(System.getProperty(DEPLOY_COST_LOG_ENABLE, "true"));

    private static final String REBUILD_SERVICE_MAXNODES = "rebuild.service.maxnodes";
    // 重建部署元数据机器节点数量
    protected static int SERVICE_MAXNODES = Integer.parseInt(System.getProperty(REBUILD_SERVICE_MAXNODES, "3"));

    /**
     * Returns build.timeout as an int, or 120 when the property is unset or empty; no unit is
     * fixed here, and a non-integer value throws NumberFormatException.
     */
    protected static long getBuildTimeOut() {
        int timeout = 120;
        String buildTimeout = System.getProperty("build.timeout");
        if (!StringUtils.isEmpty(buildTimeout)) {
            timeout = Integer.parseInt(buildTimeout);
        }
        return timeout;
    }

    /**
     * Falls back to the full stack trace text when the message is null, empty or whitespace, so
     * the logged reason is not blank.
     */
    protected static String getErrorMsg(Exception e) {
        String err = e.getMessage();
        if (StringUtils.isBlank(err)) {
            err = ExceptionUtils.getExceptionStackTraceMessage(e);
        }
        return err;
    }

}
