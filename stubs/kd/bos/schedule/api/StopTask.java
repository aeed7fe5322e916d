package kd.bos.schedule.api;

/** Stand-in: a task that can be stopped while it runs. */
public interface StopTask extends Task {
    void stop();
}
