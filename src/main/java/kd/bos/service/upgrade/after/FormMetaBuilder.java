/*
 * Runs one rebuild batch on a pool thread. The Callable collects the meta IDs of its
 * BuildTaskGroup and sends them, with the group's task, dispatch-task, version and app-group
 * values, to the remote rebuildForms call of the metadata service. It returns the map that call
 * gives back. The caller's RequestContext is captured at construction and installed on the worker
 * thread before any work. A group that completes adds its share to the shared DeployState
 * progress; a failing group logs the error and rethrows it wrapped in a KDException.
 */
package kd.bos.service.upgrade.after;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.servicehelper.DispatchServiceHelper;

@SuppressWarnings("unchecked")
class FormMetaBuilder implements Callable<Map<String, Object>> {

    private BuildTaskGroup taskGroup;
    private DeployState deployState;
    private BigDecimal factor;
    private RequestContext requestContext;

    /**
     * Takes the RequestContext as a parameter because call runs on another thread; RebuildService
     * passes RequestContext.get() from the dispatching thread.
     */
    public FormMetaBuilder(BuildTaskGroup taskGroup, DeployState deployState, BigDecimal factor,RequestContext rc) {
        this.requestContext = rc;
        this.taskGroup = taskGroup;
        this.deployState = deployState;
        this.factor = factor;
        DB.__setIgnoreCheckThreadGetMaxConnectionCount(true);
    }

    @Override
    public Map<String, Object> call() throws Exception {
        // Must come first so the logging and the remote call below run under the dispatching
        // request's context.
        RequestContext.copyAndSet(this.requestContext);
        try {
            // A missing group or meta list yields an empty map and adds no progress.
            if(taskGroup == null || taskGroup.getMetas() == null){
                return new HashMap<>(0);
            }
            long start = System.currentTimeMillis();


            Map<String, Object> param = new HashMap<>(16);
            List<String> ids = new ArrayList<>(10);
            taskGroup.getMetas().forEach(meta -> {
                ids.add(meta.getId());
            });

            param.put("ids", ids);
            param.put("taskId", taskGroup.getTaskId());
            param.put("dispatchTaskId", taskGroup.getDispatchTaskId());
            param.put("ver", taskGroup.getVer());
            param.put("appGroup", taskGroup.getAppGroup());
            DeployLog.info(taskGroup.getTaskId(), taskGroup.getVer(), DeployCategory.Dym, String.format(ResManager.loadKDString("正在执行微服务分发，当前dispatch task id：%s", "RebuildService_1", "bos-mservice-form"), taskGroup.getDispatchTaskId()));
            // The result is cast unchecked; RebuildService reads its SUCCESS, FAILED, COUNT,
            // GETCOST and REBUILDCOST entries.
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(RebuildService.SERVICE_NODE, RebuildService.METADATA_SERVICE, "rebuildForms", new Object[]{param});

            DeployLog.info(taskGroup.getTaskId(), taskGroup.getVer(), DeployCategory.Dym, String.format(ResManager.loadKDString("当前微服务执行完成，当前dispatch task id：%1$s，耗时：%2$s", "RebuildService_2", "bos-mservice-form"), taskGroup.getDispatchTaskId(), System.currentTimeMillis() - start));

            // Each group adds factor divided by SERVICE_MAXNODES, with the quotient kept to 10
            // decimal places. For example, 4 nodes and a factor of 0.5 give 0.25 × 0.5 = 0.125.
            // Progress is added only after the remote call returns, so a failed group adds none.
            BigDecimal progress = new BigDecimal(1).divide(new BigDecimal(DePaUtil.SERVICE_MAXNODES), 10, RoundingMode.HALF_EVEN).multiply(this.factor);
            deployState.addProgress(progress);
            return result;
        }catch (Exception e) {
            // Null-safe defaults keep the error log itself from failing when the group was null.
            long taskId = taskGroup == null ? 0L : taskGroup.getTaskId();
            String ver = taskGroup == null ? "" : taskGroup.getVer();
            long dispatchTaskId = taskGroup == null ? 0L : taskGroup.getDispatchTaskId();
            DeployLog.error(taskId, ver, DeployCategory.Dym, String.format(ResManager.loadKDString("当前微服务分发执行失败，dispatch task id：%1$s, error msg:%2$s", "RebuildService_3", "bos-mservice-form"), dispatchTaskId, DePaUtil.getErrorMsg(e)),e);
            ErrorCode ec = new ErrorCode("BOS_META", e.getMessage());
            throw new KDException(e, ec);
        }

    }


}
