package kd.bos.host.tasks;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingTask;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Stand-in of task classes an app deploys, one of each kind, to try the schedule-task form service
 * from the host (e.g. getTaskType "kd.bos.host.tasks.DemoTasks$Sharding"). They count their runs.
 */
public class DemoTasks {
    static int runs;

    public static class Plain extends AbstractTask {
        public void execute(RequestContext ctx, Map<String, Object> map) {
            runs++;
        }
    }

    public static class Sharding extends Plain implements ShardingTask {
    }

    /** A broadcast task that can be stopped and rescheduled. */
    public static class Broadcast extends Plain implements BroadcastTask, StopTask {
        private volatile boolean stopped;

        public void stop() {
            stopped = true;
        }

        @Override
        public boolean isSupportReSchedule() {
            return !stopped;
        }
    }
}
