/*
 * Web API handler that lists the multilingual texts of built-in function types or filter compare
 * types as encrypted JSON. doCustomService applies the same optional dev portal permission check
 * as the file service and picks a collector by the unique parameter. It returns unique, the echoed
 * filename and the collected entries. Any exception becomes a failure result with its message.
 */
package kd.bos.service.multilang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.filter.CompareCategory;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MultiLangDataLoad implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(MultiLangDataLoad.class);

    private static final String UNIQUE = "unique";

    private static final String FILENAME = "filename";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        try {
            String requestUrl = "/app/mdl/MultiLangDataLoad";
            Object objResult = DispatchServiceHelper.invokeService("kd.bos.openapi.servicehelper", "bos", "OpenApiEntityService", "getUserConfig", new Object[]{requestUrl});
            if(objResult instanceof Map){
                Map<String, Object> checkResult = (Map)objResult;
                Object orgAuthorFilter =  checkResult.get("org_author_filter");
                // The permission check applies only when the config reports org_author_filter as
                // Boolean true.
                if (orgAuthorFilter instanceof Boolean && (Boolean) orgAuthorFilter) {
                    if(!isHasRight()) {
                        return ApiResult.fail(ResManager.loadKDString("未经授权的访问。", "MultiLangDataLoad_2", "bos-mservice-form"));
                    }
                }
            }
            List<Map<String, Map<String, String>>> list;
            ParameterUtil util = new ParameterUtil(params);
            String unique = util.getParam(UNIQUE);
            // A null unique makes the string switch throw NullPointerException, which the catch
            // turns into a failure; an unknown value fails without an exception.
            switch (unique) {
                case "BOS_BillFunctionTypes":
                    list = getFunctionTypes();
                    break;
                case "FilterMetadata":
                    list = getFilterMetadata();
                    break;
                default:
                    return ApiResult.fail(ResManager.loadKDString("获取多语言词条失败", "MultiLangDataLoad_1", "bos-mservice-form"));
            }
            result.put("unique", unique);
            // filename is echoed from the request, not computed.
            result.put(FILENAME, util.getParam(FILENAME));
            // localeData is a list of small maps, each mapping one key to the Map returned by
            // getName or getDesc.
            result.put("localeData", list);
            return ApiResult.success(util.toEncrypt(SerializationUtils.toJsonString(result)));
        } catch (Exception e) {
            log.error("获取多语言词条失败: ", e);
            return ApiResult.fail(String.format(ResManager.loadKDString("获取多语言词条失败%s", "MultiLangDataLoad_0", "bos-mservice-form"), e.getMessage()));
        }
    }

    /**
     * Groups come first, one map each keyed FunctionGroup_<id>. Then each function type adds one
     * map with two keys, its name and its _desc description; e.g. id 7 gives FunctionType_7 and
     * FunctionType_7_desc.
     */
    private List<Map<String, Map<String, String>>> getFunctionTypes() {
        List<Map<String, Map<String, String>>> list = new ArrayList<>(16);
        FunctionTypes functionTypes = FunctionTypes.get();
        for (FunctionGroup functionGroup : functionTypes.getFunctionGroups()) {
            Map<String, Map<String, String>> langData = new HashMap<>(16);
            langData.put("FunctionGroup_" + functionGroup.getId(), functionGroup.getName());
            list.add(langData);
        }
        for (FunctionType functionType : functionTypes.getFunctionTypes()) {
            Map<String, Map<String, String>> langData = new HashMap<>(16);
            langData.put("FunctionType_" + functionType.getId(), functionType.getName());
            langData.put("FunctionType_" + functionType.getId() + "_desc", functionType.getDesc());
            list.add(langData);
        }
        return list;
    }

    /**
     * Each category map is followed directly by one map per compare type in that category; the key
     * joins category and type ids with a bar, e.g. category 2 and type 10 give CompareType_2|10.
     */
    private List<Map<String, Map<String, String>>> getFilterMetadata() {
        List<Map<String, Map<String, String>>> list = new ArrayList<>(16);
        FilterMetadata filterMetadata = FilterMetadata.get();
        for (CompareCategory compareCategory : filterMetadata.getCompareCategories()) {
            Map<String, Map<String, String>> langData = new HashMap<>(16);
            langData.put("CompareCategory_" + compareCategory.getId(), compareCategory.getName());
            list.add(langData);
            for (CompareType compareType : compareCategory.getCompareTypes()) {
                langData = new HashMap<>(16);
                langData.put("CompareType_" + compareCategory.getId() + "|" + compareType.getId(), compareType.getName());
                list.add(langData);
            }
        }
        return list;
    }

    private boolean isHasRight(){
        long userId = RequestContext.get().getCurrUserId();
        int flag = PermissionServiceHelper.checkPermission(userId, 0, null, "pc_devportal_main","47150e89000000ac");
        // Only a return value of 1 from checkPermission counts as allowed.
        if(flag == 1)
            return true;
        return false;
    }
}
