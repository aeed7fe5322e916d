package kd.bos.id;

import kd.bos.db.DB;

/** Stand-in of the platform's id generator: long ids from the DB stand-in's global sequence. */
public class ID {
    public static long genLongId() {
        return DB.genGlobalLongId();
    }
}
