/*
 * Fixed result codes for service answers. SUCCESS is the only constant with success true and code
 * 0, and ERROR is the generic failure with code 1. Codes 1001 to 1011 name specific list-query
 * failures, such as a missing parameter, page id or sum field, or a field that cannot be summed.
 */
package kd.bos.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * 服务结果码：是否成功、结果码、提示信息
 */
public enum ResultCodeEnum {
    SUCCESS(true, "0", "成功", "ResultCodeEnum_0"),
    ERROR(false, "1", "失败", "ResultCodeEnum_1"),
    LIST_FAILED_LISTQUERYPARAMETER_NULL(false, "1001", "列表查询参数为空", "ResultCodeEnum_2"),
    LIST_FAILED_BILLFORMID_NULL(false, "1002", "单据标识为空", "ResultCodeEnum_3"),
    LIST_FAILED_FORMID_NULL(false, "1003", "列表表单标识为空", "ResultCodeEnum_4"),
    LIST_FAILED_APPID_NULL(false, "1004", "应用标识为空", "ResultCodeEnum_5"),
    LIST_FAILED_PAGEID_NULL(false, "1005", "列表页面标识为空", "ResultCodeEnum_6"),
    LIST_FAILED_NOT_LISTVIEW(false, "1006", "页面不是列表", "ResultCodeEnum_7"),
    LIST_FAILED_RETURNVALUE_NULL(false, "1007", "列表查询结果为空", "ResultCodeEnum_8"),
    LIST_FAILED_SUMFIELDSERROR(false, "1008", "合计字段为空", "ResultCodeEnum_9"),
    LIST_FAILED_ENTITYID_NULL(false, "1009", "单据实体标识为空", "ResultCodeEnum_10"),
    LIST_FAILED_SUMFIELDNOTEXIST(false, "1010", "合计字段在实体中不存在", "ResultCodeEnum_11"),
    LIST_FAILED_NOTALLOWEDSUMMARY(false, "1011", "字段不支持合计", "ResultCodeEnum_12");

    private final boolean success;
    private final String code;
    private final String message;
    private final String resKey;

    ResultCodeEnum(boolean success, String code, String message, String resKey) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.resKey = resKey;
    }

    /**
     * Boxed from a primitive, so it is never null, unlike ListServiceResult's success flag.
     */
    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    /**
     * The Chinese message is only the default text. resKey selects the localized entry in the
     * bos-mservice-form resource project, the same project FormServiceImpl uses, and the text is
     * looked up again on each call.
     */
    public String getMessage() {
        return ResManager.loadKDString(message, resKey, "bos-mservice-form", new Object[0]);
    }
}
