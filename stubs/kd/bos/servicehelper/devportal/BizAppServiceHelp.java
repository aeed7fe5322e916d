package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in of the platform's business app helper: an app's information from its design row in
 * T_META_BIZAPP (by number), when it has no runtime row; null for an unknown app.
 */
public class BizAppServiceHelp {

    public static String getAppRuntimeInfo(String number) {
        return DB.query(DBRoute.meta, "select FID, FNUMBER, FBIZCLOUDID from T_META_BIZAPP where FNUMBER = ?",
                new Object[] {number}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    JSONObject obj = new JSONObject(true);
                    obj.put("id", rs.getString("FID"));
                    obj.put("number", rs.getString("FNUMBER"));
                    obj.put("appId", rs.getString("FNUMBER"));
                    obj.put("cloudId", rs.getString("FBIZCLOUDID"));
                    return obj.toJSONString();
                });
    }

    /** A design app has no runtime menus: "[]" for a known app, null for an unknown one. */
    public static String getAppRuntimeMenusInfo(String number) {
        return getAppRuntimeInfo(number) == null ? null : "[]";
    }
}
