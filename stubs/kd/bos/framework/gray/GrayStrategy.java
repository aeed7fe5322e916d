package kd.bos.framework.gray;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in of the platform's gray strategy: the user's app groups (app -> group) of the setting
 * "gray.userappgroups" ("app:group,..."), else the apps of the gray groups still in gray (T_BAS_GRAYAPP
 * rows of groups whose T_BAS_GRAYINFO release status is not "1"); every user takes part.
 */
public class GrayStrategy {
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        Map<String, String> map = new LinkedHashMap<>();
        String setting = System.getProperty("gray.userappgroups", "").trim();
        if (!setting.isEmpty()) {
            for (String pair : setting.split(",")) {
                String[] kv = pair.split(":", 2);
                if (kv.length == 2) {
                    map.put(kv[0].trim(), kv[1].trim());
                }
            }
            return map;
        }
        if (!DB.exitsTable(DBRoute.meta, "T_BAS_GRAYAPP") || !DB.exitsTable(DBRoute.meta, "T_BAS_GRAYINFO")) {
            return map;
        }
        return DB.query(DBRoute.meta, "select a.FAPPID, a.FAPPGROUP from T_BAS_GRAYAPP a inner join T_BAS_GRAYINFO b "
                + "on a.FAPPGROUP = b.FAPPGROUP where b.FRELEASESTATUS <> '1' order by a.FID", rs -> {
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }
}
