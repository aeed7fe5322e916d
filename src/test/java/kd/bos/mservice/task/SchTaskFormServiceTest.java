/*
 * Drives the scheduled-task form service. Setup seeds three task rows, two for user 1001 and one
 * for 1002, and opens a home page whose id the clicks send. Clicks return JSON client actions,
 * clearTasks confirms tasks so that getUnConfirmTasks shrinks, and getTaskType inspects a task
 * class by name. The nested classes are only named to getTaskType: each combines the schedule
 * interfaces differently, and one lacks a no-argument constructor.
 */
package kd.bos.mservice.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostTestCase;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ShardingTask;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskType;

public class SchTaskFormServiceTest extends HostTestCase {

    /**
     * Implements only Task, so its type is expected to allow random routing only and no stop.
     */
    public static class PlainTask implements Task {
        public void execute(RequestContext ctx, Map<String, Object> map) {
        }
    }

    /**
     * Sharding support adds the SHARDINGTASK route mode, and the true returned here is what
     * isSupportReschedule reports.
     */
    public static class SplitTask extends PlainTask implements ShardingTask {
        @Override
        public boolean isSupportReSchedule() {
            return true;
        }
    }

    /**
     * BroadcastTask adds SHARDINGBROADCAST, and StopTask makes the type stoppable.
     */
    public static class EverywhereTask extends PlainTask implements BroadcastTask, StopTask {
        public void stop() {
        }
    }

    /**
     * Has no no-argument constructor, which getTaskType reports as CLASSNOTFOUND, just as it does
     * a missing class.
     */
    public static class NeedsArgument extends PlainTask {
        public NeedsArgument(String arg) {
        }
    }

    /**
     * Page id of demo_home, sent by the clicks and clears.
     */
    private String rootPage;

    @Before
    public void tasks() {
        // t3 belongs to user 1002 and the unconfirmed count starts at two, so only user 1001's
        // tasks are listed; only t1 has a result form to open.
        sql("INSERT INTO t_dc_account (faccountid, ftenantid, fname) VALUES ('acct1', 'tenant1', 'Demo')",
                "INSERT INTO t_sch_task (fid, fname, fuserid, fstatus, fresultformid, fstarttime) VALUES"
                        + " ('t1', 'Import', 1001, 'COMPLETED', 'demo_bill', '2026-01-01 10:00:00'),"
                        + " ('t2', 'Recalc', 1001, 'RUNNING', NULL, '2026-01-01 11:00:00'),"
                        + " ('t3', 'Other user', 1002, 'RUNNING', NULL, '2026-01-01 11:00:00')");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("demo_home");
        rootPage = (String) ((Map<?, ?>) call("FormService", "createConfig", p)).get("pageId");
    }

    /**
     * Sends an empty JSON parameter object and parses the string reply as an array of actions,
     * each with a name a and parameters p.
     */
    private JSONArray click(String page, String taskId, String item) {
        return JSON.parseArray((String) call("SchTaskFormService", "taskClick", page, taskId, item, "{}"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> unconfirmed() {
        // The dispatcher returns Object, so the list is cast unchecked to rows of maps.
        return (List<Map<String, Object>>) call("SchTaskFormService", "getUnConfirmTasks");
    }

    @Test
    public void taskBarClicksAndClears() {
        assertEquals(2, unconfirmed().size());
        JSONArray view = click(rootPage, "t1", "viewresult");
        assertEquals("showForm", view.getJSONObject(0).getString("a"));
        assertEquals("demo_bill", view.getJSONObject(0).getJSONArray("p").getJSONObject(0).getString("formId"));
        // Stopping the running t2 answers an updateTask action.
        assertEquals("updateTask", click(rootPage, "t2", "stop").getJSONObject(0).getString("a"));
        // Clearing both tasks answers one action per task and leaves nothing unconfirmed.
        String cleared = (String) call("SchTaskFormService", "clearTasks", rootPage, Arrays.asList("t1", "t2"));
        assertEquals(2, JSON.parseArray(cleared).size());
        assertTrue(unconfirmed().isEmpty());
    }

    @Test
    public void clickFailuresAndTimeouts() {
        // another user's task, a finished task to stop, an unknown item: error actions
        assertEquals("ShowNotificationMsg", click(rootPage, "t3", "viewresult").getJSONObject(0).getString("a"));
        assertTrue(click(rootPage, "t1", "stop").toJSONString().contains("cannot be stopped"));
        assertTrue(click(rootPage, "t1", "nosuch").toJSONString().contains("no item nosuch"));
        // An unknown page id answers an action whose first parameter has id refleshrootpage.
        JSONArray timeout = click("gone", "t1", "viewresult");
        assertEquals("refleshrootpage", timeout.getJSONObject(0).getJSONArray("p").getJSONObject(0).getString("id"));
        // without a page id the tasks are still released
        assertEquals("[]", call("SchTaskFormService", "clearTasks", "", Arrays.asList("t2")));
        assertEquals(1, unconfirmed().size());
    }

    /**
     * Looks up the TaskType the service builds for a class name.
     */
    private static TaskType type(Class<?> cls) {
        return (TaskType) call("SchTaskFormService", "getTaskType", cls.getName());
    }

    @Test
    public void taskTypeOfEachKind() {
        TaskType plain = type(PlainTask.class);
        // Each type starts with RAMDOM, and the sharding or broadcast mode is appended after it.
        assertEquals(Arrays.asList(RouteMode.RAMDOM), plain.getRouteModes());
        assertFalse(plain.isCanStop());
        TaskType split = type(SplitTask.class);
        assertEquals(Arrays.asList(RouteMode.RAMDOM, RouteMode.SHARDINGTASK), split.getRouteModes());
        assertTrue(split.isSupportReschedule());
        TaskType everywhere = type(EverywhereTask.class);
        assertEquals(Arrays.asList(RouteMode.RAMDOM, RouteMode.SHARDINGBROADCAST), everywhere.getRouteModes());
        assertTrue(everywhere.isCanStop());
        // A valid task class carries no error message.
        assertNull(everywhere.getErrorMsg());
        // String is not a Task and is reported as NOTASK.
        assertEquals("NOTASK", type(String.class).getErrorMsg());
        assertEquals("CLASSNOTFOUND", type(NeedsArgument.class).getErrorMsg());
        assertEquals("CLASSNOTFOUND", ((TaskType) call("SchTaskFormService", "getTaskType", "no.such.Task")).getErrorMsg());
    }
}
