package kd.bos.schedule.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * Stand-in of the scheduler's task-bar click handling: loads the current user's task (t_sch_task)
 * and acts on it and on the root page: "viewresult" shows the task's result form, "confirm"
 * confirms it, "stop" aborts a task still running; release confirms it and removes it from the bar.
 */
public class TaskClickProxy {
    private final IFormView view;
    private final String taskId;

    public TaskClickProxy(IFormView view, String taskId) {
        this.view = view;
        this.taskId = taskId;
    }

    public void click(String itemKey) {
        Map<String, Object> task = load();
        String status = (String) task.get("status");
        if ("viewresult".equals(itemKey)) {
            String formId = (String) task.get("formId");
            if (formId == null || formId.isEmpty()) {
                throw new KDBizException(new ErrorCode("bos.sch.noResult", "task %s has no result form"), taskId);
            }
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("formId", formId);
            p.put("taskId", taskId);
            p.put("status", status);
            addAction("showForm", p);
        } else if ("confirm".equals(itemKey)) {
            release();
        } else if ("stop".equals(itemKey)) {
            if (!"RUNNING".equals(status) && !"SCHEDULED".equals(status)) {
                throw new KDBizException(new ErrorCode("bos.sch.notRunning", "task %s is %s, it cannot be stopped"), taskId, status);
            }
            DB.execute(DBRoute.base, "update t_sch_task set fstatus = 'ABORTED' where fid = ?", new Object[] {taskId});
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("taskId", taskId);
            p.put("status", "ABORTED");
            addAction("updateTask", p);
        } else {
            throw new KDBizException(new ErrorCode("bos.sch.unknownItem", "the task bar has no item %s"), itemKey);
        }
    }

    public void release() {
        DB.execute(DBRoute.base, "update t_sch_task set fconfirmed = '1' where fid = ? and fuserid = ?",
                new Object[] {taskId, RequestContext.get().getCurrUserId()});
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("taskId", taskId);
        addAction("closeTask", p);
    }

    private void addAction(String name, Object p) {
        if (view != null) {
            view.addAction(name, p);
        }
    }

    private Map<String, Object> load() {
        Map<String, Object> task = DB.query(DBRoute.base, "select fstatus, fresultformid from t_sch_task where fid = ? and fuserid = ?",
                new Object[] {taskId, RequestContext.get().getCurrUserId()}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    Map<String, Object> t = new LinkedHashMap<>();
                    t.put("status", rs.getString(1));
                    t.put("formId", rs.getString(2));
                    return t;
                });
        if (task == null) {
            throw new KDBizException(new ErrorCode("bos.sch.taskNotFound", "task %s does not exist"), taskId);
        }
        return task;
    }
}
