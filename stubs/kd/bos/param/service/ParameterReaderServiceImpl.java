package kd.bos.param.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.CustomParam;

/** Stand-in of the platform's parameter reader service: custom parameters are rows (fnumber, fvalue) of t_bas_customparam. */
public class ParameterReaderServiceImpl implements IParameterReaderService {
    @Override
    public Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (String key : param.getSearchKeySet()) {
            String value = DB.query(DBRoute.basedata, "select fvalue from t_bas_customparam where fnumber = ?",
                    new Object[] {key}, rs -> rs.next() ? rs.getString(1) : null);
            if (value != null) {
                values.put(key, value);
            }
        }
        return values;
    }
}
