package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/** Stand-in of the platform's web-API plug-in: the platform hands it the request's map. */
public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
