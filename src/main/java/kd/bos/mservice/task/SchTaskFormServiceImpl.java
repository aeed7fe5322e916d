/*
 * Serves task requests from the form layer: clicking and releasing tasks attached to a view in the
 * current session, describing a task class, and listing unconfirmed tasks. The view is found by
 * root page id; when it is missing, the caller gets a serialized showConfirm action saying the
 * session timed out and the form will refresh. Responses are JSON strings of action lists, each
 * action a map holding "a" (the action name) and "p" (a one-element argument list). Exceptions
 * become an error action, are set on the transaction and response header, logged, and returned
 * rather than thrown.
 */
package kd.bos.mservice.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.ExceptionHandler;
import kd.bos.mvc.SessionManager;
import kd.bos.response.ResponseHeader;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ShardingTask;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskType;
import kd.bos.schedule.form.JobFormDao;
import kd.bos.schedule.form.TaskClickProxy;
import kd.bos.util.StringUtils;

public class SchTaskFormServiceImpl implements SchTaskFormService {
    private static Log log = LogFactory.getLog(SchTaskFormServiceImpl.class);

    public String taskClick(String rootPageId, String taskId, String itemKey, String params) {
        try {
            IFormView mainView = SessionManager.getCurrent().getView(rootPageId);
            if (mainView != null) {
                // The proxy's click fills the view's action results, which are then serialized;
                // params is used only in the timeout log.
                TaskClickProxy taskClickProxy = new TaskClickProxy(mainView, taskId);
                taskClickProxy.click(itemKey);
                List<Object> results = mainView == null ? new ArrayList() : mainView.getActionResult();
                return SerializationUtils.toJsonString(results);
            }
            return handleTimeout(rootPageId, params);
        } catch (Exception ex) {
            List<Object> results = createJSONObjectException("", ex);
            String jsonString = SerializationUtils.toJsonString(results);
            log.error(jsonString);
            return jsonString;
        }
    }

    public String clearTasks(String rootPageId, List<String> taskIds) {
        try {
            IFormView mainView = SessionManager.getCurrent().getView(rootPageId);
            // An empty rootPageId lets the loop run with whatever view was found, possibly null;
            // otherwise a missing view is handled as a session timeout.
            if (StringUtils.isEmpty(rootPageId) || mainView != null) {
                // Ids are released in list order; an empty list releases nothing and returns the
                // view's current results.
                for (String taskId : taskIds) {
                    TaskClickProxy taskClickProxy = new TaskClickProxy(mainView, taskId);
                    taskClickProxy.release();
                }
                List<Object> results = mainView == null ? new ArrayList() : mainView.getActionResult();
                return SerializationUtils.toJsonString(results);
            }
            return handleTimeout(rootPageId, "clearTasks");
        } catch (Exception ex) {
            List<Object> results = createJSONObjectException("", ex);
            String jsonString = SerializationUtils.toJsonString(results);
            log.error(jsonString);
            return jsonString;
        }
    }

    @Override
    public TaskType getTaskType(String className) {
        TaskType taskType = new TaskType();
        try {
            // Loads the class and calls its no-arg constructor, so the constructor runs on every
            // call.
            Class<?> aClass = Class.forName(className);
            Object instance = aClass.newInstance();
            if (!(instance instanceof Task)) {
                taskType.setErrorMsg("NOTASK");
                return taskType;
            }
            // RAMDOM is added for every Task. Sharding and broadcast tasks add their own modes;
            // for example, a class implementing ShardingTask and StopTask yields two modes and
            // canStop true.
            taskType.getRouteModes().add(RouteMode.RAMDOM);
            if (instance instanceof ShardingTask) {
                taskType.getRouteModes().add(RouteMode.SHARDINGTASK);
            }
            if (instance instanceof BroadcastTask) {
                taskType.getRouteModes().add(RouteMode.SHARDINGBROADCAST);
            }
            if (instance instanceof StopTask) {
                taskType.setCanStop(true);
            }
            Task taskInstance = (Task) instance;
            taskType.setSupportReschedule(taskInstance.isSupportReSchedule());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            log.error("类实例化失败:" + e.getMessage());
            taskType.setErrorMsg("CLASSNOTFOUND");
        }
        return taskType;
    }

    public List<Map<String, Object>> getUnConfirmTasks() {
        return JobFormDao.getUnConfirmTasks();
    }

    /**
     * Callers pass an empty method, so the error code reads "TaskServiceInvoke/". The transaction
     * is given the exception before the action list is built.
     */
    private List<Object> createJSONObjectException(String method, Throwable ex) {
        TX.setResponseException(ex);
        List<Object> acts = new ArrayList();
        Map<String, Object> action = ExceptionHandler.HandlerErr(ex, "");
        acts.add(action);

        ResponseHeader.get().error(new ErrorCode("TaskServiceInvoke/" + method, ex.getMessage()));
        return acts;
    }

    /**
     * Records a timeout error in the response header, logs the user, page and params, and returns
     * a confirm box whose id "refleshrootpage" identifies the timeout type.
     */
    private String handleTimeout(String rootPageId, String params) {
        ResponseHeader.get().error(new ErrorCode("FormServiceImpl.handleTimeout", "login is timeout."));
        log.warn("handleTimeOut, userId: {}, pageId: {}, params: {}", new Object[]{Long.valueOf(RequestContext.get().getCurrUserId()), rootPageId, params});
        log.warn(String.format("当前表单会话超时，表单将刷新:pageId=%s,accountId=%s", new Object[]{rootPageId, CacheKeyUtil.getAcctId()}));
        return SerializationUtils.toJsonString(showTimeOutMessage(ResManager.loadKDString("当前表单会话超时，表单将刷新。", "SchTaskFormServiceImpl_0", "bos-mservice-form", new Object[0]), "refleshrootpage"));
    }

    /**
     * Builds a single showConfirm action with default message and confirm types and the None
     * button option.
     */
    private List<Object> showTimeOutMessage(String msg, String timeoutType) {
        List<Object> acts = new ArrayList();
        Map<String, Object> jo = new HashMap();
        jo.put("msg", msg);
        jo.put("detail", "");

        jo.put("id", timeoutType);
        jo.put("messageType", MessageTypes.Default);
        jo.put("confirmType", ConfirmTypes.Default.getValue());

        jo.put("button_type", MessageBoxOptions.None.getValue());
        acts.add(createAction("showConfirm", jo));
        return acts;
    }

    private Map<String, Object> createAction(String actionName, Object arg) {
        Map<String, Object> action = new HashMap();

        action.put("a", actionName);
        List<Object> paras = new ArrayList(1);
        paras.add(arg);
        action.put("p", paras);
        return action;
    }
}
