package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in of the platform's permission helper: a user has a permission item of an entity when
 * T_PERM_USERPERM holds a row for them (FORGID 0: in every organisation; FAPPID blank: in every app).
 */
public class PermissionServiceHelper {
    /** 1 when the user has the permission item, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        boolean has = DB.query(DBRoute.base, "select count(1) from T_PERM_USERPERM where FUSERID = ? and FENTITYID = ? and FPERMITEMID = ?"
                + " and (FORGID = 0 or FORGID = ?) and (FAPPID is null or FAPPID = '' or FAPPID = ?)",
                new Object[] {userId, entityNum, permItemId, orgId, appId == null ? "" : appId}, rs -> rs.next() && rs.getLong(1) > 0);
        return has ? 1 : 0;
    }
}
