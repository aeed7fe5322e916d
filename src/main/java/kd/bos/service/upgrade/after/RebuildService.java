/*
 * Fans a list of rebuild task groups out to a shared pool, one FormMetaBuilder per group, and
 * waits for them under the configured build timeout. It then merges their result maps into one:
 * success and failure lists are concatenated, and the COUNT, GETCOST and REBUILDCOST values are
 * summed. A group that throws or is cancelled becomes one failed BuildResult instead of aborting
 * the merge. Only an error from invokeAll itself is rethrown as a KDException.
 */
package kd.bos.service.upgrade.after;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.entity.BuildResult;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.threads.ThreadPools;

class RebuildService {

    /**
     * Service node and service name that FormMetaBuilder passes to DispatchServiceHelper for the
     * remote rebuild call.
     */
    protected static final String SERVICE_NODE = "bos";
    protected static final String METADATA_SERVICE = "MetadataService";

    /**
     * One pool shared by every dispatch, sized to SERVICE_MAXNODES, the same bound RebuildStrategy
     * uses for the number of task groups.
     */
    private static ExecutorService es = ThreadPools.newExecutorService("RebuildServiceDispatch-Thread", DePaUtil.SERVICE_MAXNODES);

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    protected static Map<String, Object> dispatch(List<BuildTaskGroup> taskGroupList, DeployState deployState,
                                             BigDecimal factor) {

        // A null or empty list returns an empty map without SUCCESS or FAILED keys, rather than
        // empty lists.
        if (taskGroupList == null || taskGroupList.isEmpty()) {
            return new HashMap<>(0);
        }

        List<FormMetaBuilder> formMetaBuilders = new ArrayList<>(taskGroupList.size());
        for (BuildTaskGroup taskGroup : taskGroupList) {
            // Each builder captures the calling thread's RequestContext here, before the work
            // moves to pool threads.
            formMetaBuilders.add(new FormMetaBuilder(taskGroup, deployState, factor, RequestContext.get()));
        }

        Map<String, Object> metaResult = new HashMap<>(16);

        // Accumulators for the merge; each future's map is folded in as it is read.
        List<BuildResult> successResult = Collections.synchronizedList(new ArrayList<>());
        List<BuildResult> failedResult = Collections.synchronizedList(new ArrayList<>());

        AtomicInteger count = new AtomicInteger();
        AtomicLong getCost = new AtomicLong();
        AtomicLong rebuildCost = new AtomicLong();

        try {
            List<Future<Map<String, Object>>> results = new ArrayList<>(formMetaBuilders.size());
            // invokeAll waits at most the build timeout and cancels the groups still running, so
            // the timed get below does not actually wait.
            long buildTimeOut = DePaUtil.getBuildTimeOut();
            results.addAll(es.invokeAll(formMetaBuilders, buildTimeOut, TimeUnit.MINUTES));

            results.forEach(result -> {
                try {
                    // invokeAll returns futures in the same order as the builders, so groups are
                    // merged in task-group order.
                    Map<String, Object> brs = result.get(buildTimeOut, TimeUnit.MINUTES);
                    if(brs != null){
                        if(brs.get(DePaUtil.SUCCESS) != null){
                            successResult.addAll((List<BuildResult>)brs.get(DePaUtil.SUCCESS));
                        }
                        if(brs.get(DePaUtil.FAILED) != null){
                            failedResult.addAll((List<BuildResult>)brs.get(DePaUtil.FAILED));
                        }
                        if(brs.get(DePaUtil.COUNT) != null){
                            // COUNT must be an Integer and the two costs Longs. Any other type
                            // throws ClassCastException into the catch below, after any earlier
                            // keys of that same map were already added.
                            count.addAndGet((Integer)brs.get(DePaUtil.COUNT));
                        }
                        if(brs.get(DePaUtil.GETCOST) != null){
                            getCost.addAndGet((Long) brs.get(DePaUtil.GETCOST));
                        }
                        if(brs.get(DePaUtil.REBUILDCOST) != null){
                            rebuildCost.addAndGet((Long) brs.get(DePaUtil.REBUILDCOST));
                        }
                    }
                } catch (Exception e1) {
                    BuildResult rErr = new BuildResult();
                    rErr.setSuccess(false);
                    rErr.setMessage(String.format(ResManager.loadKDString("重建服务分发异常，stack:%s", "RebuildService_0", BOS_MSERVICE_FORM), DePaUtil.getErrorMsg(e1)));
                    failedResult.add(rErr);
                }
            });
        } catch (Exception e) {
            throw new KDException(new ErrorCode("bos_error", ""),"RebuildService dispatch error", e);
        }


        metaResult.put(DePaUtil.SUCCESS, successResult);
        metaResult.put(DePaUtil.FAILED, failedResult);
        metaResult.put(DePaUtil.COUNT, count.intValue());
        metaResult.put(DePaUtil.GETCOST, getCost.longValue());
        metaResult.put(DePaUtil.REBUILDCOST, rebuildCost.longValue());

        return metaResult;
    }
}
