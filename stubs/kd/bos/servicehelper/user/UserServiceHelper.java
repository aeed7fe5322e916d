package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in of the platform's user helper: users (id, number, username, phone) from t_sec_user. */
public class UserServiceHelper {

    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Long id : userIds) {
            Map<String, Object> user = DB.query(DBRoute.basedata,
                    "select fid, fnumber, fusername, fphone from t_sec_user where fid = ?", new Object[] {id}, rs -> {
                        if (!rs.next()) {
                            return null;
                        }
                        Map<String, Object> row = new HashMap<>();
                        row.put("id", rs.getLong(1));
                        row.put("number", rs.getString(2));
                        row.put("username", rs.getString(3));
                        row.put("phone", rs.getString(4));
                        return row;
                    });
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }
}
