package kd.bos.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in of the platform's parameter reader, from the database: system parameters are JSON rows
 * of t_bas_sysparameter (public parameters under fsubsystem 'public', an application's under
 * 'application/{cloudId}/{appId}'), bill and bill-type parameters rows of t_bas_billparameter,
 * group-control fields rows of t_bas_grpctrlfield.
 */
public class ParameterReader {

    public static Map<String, Object> loadPublicParameterFromCache() {
        return readData("select fdata from t_bas_sysparameter where fsubsystem = 'public'", null);
    }

    public static Map<String, Object> loadSystemParameterFromCache(String cloudId, String appId, String viewType,
            long orgId, long acctBookId) {
        return readData("select fdata from t_bas_sysparameter where fsubsystem = ? and fviewtypeid = ? and forgid = ? and facctbookid = ?",
                new Object[] {"application/" + cloudId + '/' + appId, viewType, orgId, acctBookId});
    }

    public static DynamicObject getBillParameter(String formId) {
        return new DynamicObject(readData("select fdata from t_bas_billparameter where fformid = ? and fbilltypeid = 0",
                new Object[] {formId}));
    }

    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        return new DynamicObject(readData(
                "select fdata from t_bas_billparameter where fformid = ? and fparamformid = ? and fbilltypeid = ?",
                new Object[] {formId, paramFormId, billTypeId}));
    }

    public static List<String> getGroupControlFields(String formId) {
        return DB.query(DBRoute.basedata, "select ffieldkey from t_bas_grpctrlfield where fformid = ? order by fseq",
                new Object[] {formId}, rs -> {
                    List<String> fields = new ArrayList<>();
                    while (rs.next()) {
                        fields.add(rs.getString(1));
                    }
                    return fields;
                });
    }

    private static Map<String, Object> readData(String sql, Object[] params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            Map<String, Object> data = new HashMap<>();
            while (rs.next()) {
                String json = rs.getString(1);
                if (json != null) {
                    data.putAll(JSON.parseObject(json));
                }
            }
            return data;
        });
    }
}
