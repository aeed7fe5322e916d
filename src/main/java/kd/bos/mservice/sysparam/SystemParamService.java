/*
 * Read access to bill parameters, bill-type parameters, group-controlled fields, and cached public
 * and system parameters. The system parameter lookup is keyed by cloud, app, view type, org id and
 * account book id.
 */
package kd.bos.mservice.sysparam;

import java.util.List;
import java.util.Map;

/**
 * 系统参数服务
 */
public interface SystemParamService {

    Object getBillParameter(String formId, String key);

    Object getBillTypeParameter(String formId, String paramFormId, long billTypeId);

    List<String> getGroupControlFields(String formId);

    Object loadPublicParameterFromCache(String key);

    Map<String, Object> loadPublicParametersFromCache();

    Map<String, Object> loadSystemParameterFromCache(String cloudId, String appId, String viewType, long orgId, long acctBookId);
}
