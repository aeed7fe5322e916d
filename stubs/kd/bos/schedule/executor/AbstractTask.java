package kd.bos.schedule.executor;

import kd.bos.schedule.api.Task;

/** Stand-in of the scheduler's task base: the task's id. */
public abstract class AbstractTask implements Task {
    private String taskId;

    public String getTaskId() { return taskId; }
    public void setTaskId(String id) { this.taskId = id; }
}
