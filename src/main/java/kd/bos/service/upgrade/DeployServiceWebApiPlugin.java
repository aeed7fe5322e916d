/*
 * Runs a web API entry point that acts on a "type" code in the request map. Code "u" starts a
 * deployment on a shared thread pool and returns a newly generated task id with progress 0. Codes
 * "l", "p" and "s" read logs, execution status, or both, through DeployServiceImpl for an existing
 * task. The whole method works only when the system property kd.deployapi.execdeprecatedmethod is
 * "true". The caller's RequestContext is captured on the request thread and set again inside
 * DeployRunnable, and failures there go to DeployLog instead of the response.
 */
package kd.bos.service.upgrade;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.ExceptionHandler;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.threads.ThreadPools;

public class DeployServiceWebApiPlugin implements IBillWebApiPlugin {
	private static final String BOS_MSERVICE_FORM="bos-mservice-form";
    private final static String TASKID = "taskid";
    private final static String LOGID = "logid";
    private static Log log = LogFactory.getLog(DeployServiceWebApiPlugin.class);
    /**
     * One pool is shared by every instance, and the sizes are passed to ThreadPools. Submitted
     * deployments run asynchronously, so the response returns before the deployment finishes.
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("DeployServiceWebApiPlugin-Thread", 3, 10);

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        // Boolean.parseBoolean is true only for "true" in any letter case, so an unset or other
        // value falls back to false and the call throws KDException.
        boolean execDeprecated = Boolean.parseBoolean(System.getProperty("kd.deployapi.execdeprecatedmethod", "false"));
        if(!execDeprecated){
            throw new KDException(BosErrorCode.methodInvocation,"deprecated method access.");
        }
        ApiResult ret = new ApiResult();
        ret.setSuccess(true);
        Map<String, Object> mapRetInfo = new HashMap<String, Object>();
        Object type = map.get("type");
        if (type != null) {
            // This is an unchecked cast: "params" must hold a Map, or a ClassCastException is
            // thrown.
            Map<String, Object> param = (Map<String, Object>) map.get("params");
            if (param == null) {
                ret.setSuccess(false);
                ret.setMessage(ResManager.loadKDString("请求格式非法，未找到params", "DeployServiceWebApiPlugin_0",BOS_MSERVICE_FORM));
                return ret;
            }
            String action = (String) type;
            // Actions are compared ignoring case, so "U" behaves like "u".
            if (action.equalsIgnoreCase("u")) {
                String dmUrl = (String) param.get("dmurl");
                String ver = (String) param.get("ver");
                // The id is generated before the task is queued, so the caller can poll with it at
                // once through "l", "p" or "s".
                long id = DB.genGlobalLongId();
                mapRetInfo.put(TASKID, id);
                mapRetInfo.put("progress", 0);
                log.debug("begin deployRunnable");
                // RequestContext.get() is read here on the request thread, because the pool thread
                // runs later and only gets the context that is passed in.
                es.execute(this.new DeployRunnable(RequestContext.get(), id, ver, dmUrl));
                log.debug("end deployRunnable");
            } else if (action.equalsIgnoreCase("l")) {
                Object taskid = param.get(TASKID);
                Object logid = param.get(LOGID);
                // Both ids must be present as Strings holding decimal longs, or parseLong throws
                // NumberFormatException. If either is missing, the data stays an empty map and
                // success stays true.
                if (taskid != null && logid != null) {
                    mapRetInfo = getLogs(Long.parseLong((String) taskid), Long.parseLong((String) logid));
                }
            } else if (action.equalsIgnoreCase("p")) {
                Object taskid = param.get(TASKID);
                Object logid = param.get(LOGID);
                if (taskid != null && logid != null) {
                    long task = Long.parseLong((String) taskid);
                    long logId = Long.parseLong((String) logid);
                    // Only the task id is used for the status lookup.
                    mapRetInfo = excuteStatus(task);
                }
            } else if (action.equalsIgnoreCase("s")) {
                Object taskid = param.get(TASKID);
                Object logid = param.get(LOGID);
                if (taskid != null && logid != null) {
                    long task = Long.parseLong((String) taskid);
                    long logId = Long.parseLong((String) logid);
                    mapRetInfo = getLogs(task, logId);
                    // Logs are fetched first and the status map is merged in, so a status key
                    // replaces a log key with the same name.
                    mapRetInfo.putAll(excuteStatus(task));
                }
            }else{
            	ret.setSuccess(false);
                ret.setMessage(String.format(ResManager.loadKDString("暂不提供指令：%s", "DeployServiceWebApiPlugin_1",BOS_MSERVICE_FORM), action));
            }
            ret.setData(mapRetInfo);
        }else {
            ret.setSuccess(false);
            ret.setMessage(ResManager.loadKDString("请求格式非法，未找到type", "DeployServiceWebApiPlugin_2",BOS_MSERVICE_FORM));
        }

        return ret;
    }

    /**
     * A new DeployServiceImpl is created for each call, so the plugin holds no lookup state
     * between requests.
     */
    private Map<String, Object> getLogs(long taskid, long logid) {
        DeployServiceImpl deployService = new DeployServiceImpl();
        return deployService.getLogs(taskid, logid);
    }

    private Map<String, Object> excuteStatus(long taskid) {
        DeployServiceImpl deployService = new DeployServiceImpl();
        return deployService.excuteStatus(taskid);

    }

    /**
     * This is an inner class, created with this.new from doCustomService. It carries one task's
     * id, version, DM URL and captured context to a pool thread.
     */
    public class DeployRunnable implements Runnable {

        private final Log loger = LogFactory.getLog(DeployRunnable.class);
        private long id;
        private String ver;
        private String dmUrl;
        private RequestContext ctx;

        public DeployRunnable(RequestContext ctx, long id, String ver, String dmUrl) {
            this.id = id;
            this.ver = ver;
            this.dmUrl = dmUrl;
            this.ctx = ctx;

        }

        @Override
        public void run() {
            String result = "";
            // A copy of the captured context is set on the worker thread before deployDM runs.
            RequestContext.copyAndSet(ctx);
            log.debug("deployRunnable run");
            try {
                DeployServiceImpl deployService = new DeployServiceImpl();
                deployService.deployDM(id, ver, dmUrl);
            } catch (Exception e) {
                result = ExceptionHandler.HandlerErr(e, "Deploy dm").toString();
                DeployLog.error(id, ver, DeployCategory.Package,result,e);
            }
            log.debug("deployRunnable run end.");
        }

    }
}
