package kd.bos.service.metadata;

/**
 * 无代码元数据服务：判断表单是否为无代码单据
 */
public interface NoCodeMetadataService {

    /**
     * @param formId 表单标识
     * @return 表单的模型类型为无代码单据时为 true
     */
    boolean isNoCodeBill(String formId);
}
