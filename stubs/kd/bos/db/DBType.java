package kd.bos.db;

/** Stand-in of the platform's database types (see DB.getDBType). */
public enum DBType {
    SQLServer, Oracle, MySQL, PostgreSQL, TiDB
}
