package kd.bos.schedule.api;

/** Stand-in: a task run on every executor. */
public interface BroadcastTask extends Task {
}
