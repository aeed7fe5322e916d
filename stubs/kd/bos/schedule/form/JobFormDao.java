package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in of the scheduler's task reads: the current user's tasks not yet confirmed, rows of t_sch_task. */
public class JobFormDao {

    public static List<Map<String, Object>> getUnConfirmTasks() {
        String sql = "select fid, fjobid, fname, fstatus, fprogress, fdesc from t_sch_task"
                + " where fuserid = ? and fconfirmed = '0' order by fstarttime, fid";
        return DB.query(DBRoute.base, sql, new Object[] {RequestContext.get().getCurrUserId()}, rs -> {
            List<Map<String, Object>> tasks = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> task = new LinkedHashMap<>();
                task.put("id", rs.getString("fid"));
                task.put("jobId", rs.getString("fjobid"));
                task.put("name", rs.getString("fname"));
                task.put("status", rs.getString("fstatus"));
                task.put("progress", rs.getInt("fprogress"));
                task.put("desc", rs.getString("fdesc"));
                tasks.add(task);
            }
            return tasks;
        });
    }
}
