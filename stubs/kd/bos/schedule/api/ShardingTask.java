package kd.bos.schedule.api;

/** Stand-in: a task whose work is split in shards over the executors. */
public interface ShardingTask extends Task {
}
