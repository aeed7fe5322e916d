package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceFactory;

/**
 * Stand-in of the platform's system parameter helper. Custom parameters come from the parameter
 * reader service; an application's parameters are the JSON rows of t_bas_sysparameter under
 * fsubsystem 'application/{cloudId}/{appId}' for the view type and organisation asked.
 */
public class SystemParamServiceHelper {

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return ServiceFactory.getService(IParameterReaderService.class).loadCustomParameterFromCache(param);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        String sql = "select fdata from t_bas_sysparameter where fsubsystem like ? and fviewtypeid = ? and forgid = ?";
        Object[] args = {"application/%/" + param.getAppId(), param.getViewType() == null ? "" : param.getViewType(), param.getOrgId()};
        return DB.query(DBRoute.basedata, sql, args, rs -> {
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
