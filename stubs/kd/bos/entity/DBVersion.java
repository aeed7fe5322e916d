package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in of the platform's database version: the highest version of the SQL scripts run (T_BAS_SQLVERSION), "" when none. */
public class DBVersion {
    public static String getVer() {
        String ver = DB.query(DBRoute.base, "select max(FVER) from T_BAS_SQLVERSION", rs -> rs.next() ? rs.getString(1) : null);
        return ver == null ? "" : ver;
    }
}
