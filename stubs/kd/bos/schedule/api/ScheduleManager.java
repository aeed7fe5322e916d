package kd.bos.schedule.api;

/** Stand-in of the scheduler's manager service. */
public interface ScheduleManager {
    void refreshScheduleWheel();
}
