package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.ScheduleManager;

/**
 * Stand-in of the scheduler's manager service: the time wheel holds the enabled schedules of
 * t_sch_schedule (fstatus '1') by next run time; refreshScheduleWheel reloads it, e.g. after a
 * deploy brought new schedules.
 */
public class ScheduleManagerImpl implements ScheduleManager {
    private static volatile List<String> wheel = Collections.emptyList();

    @Override
    public void refreshScheduleWheel() {
        wheel = DB.query(DBRoute.base, "select fid from t_sch_schedule where fstatus = '1' order by fnextruntime", rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return Collections.unmodifiableList(ids);
        });
    }

    /** The schedule ids on the wheel, in run order. */
    public static List<String> getWheel() {
        return wheel;
    }
}
