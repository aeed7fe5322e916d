package kd.bos.schedule.api;

/** Stand-in of the scheduler's route modes (names as the platform spells them). */
public enum RouteMode {
    RAMDOM, SHARDINGTASK, SHARDINGBROADCAST
}
