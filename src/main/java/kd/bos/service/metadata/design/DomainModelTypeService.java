/*
 * Looks up a domain model type by id and fails with metaNotFound when the factory returns null. It
 * passes the type to DomainModelTypeRewriteHandler and then serializes that same object to JSON.
 * Nothing is cached between calls here.
 */
package kd.bos.service.metadata.design;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;

/**
 * 设计器领域模型类型服务：按当前环境（参数、语言、ISV、OEM）改写后的领域模型类型
 */
public class DomainModelTypeService {

    public String getDomainModelType(String modelTypeId) {
        DomainModelType modelType = DomainModelTypeFactory.getDomainModelType(modelTypeId);
        if (modelType == null) {
            throw new KDException(BosErrorCode.metaNotFound, String.format(ResManager.loadKDString("领域模型类型%s不存在。",
                    "DomainModelTypeService_0", "bos-mservice-form"), modelTypeId));
        }
        DomainModelTypeRewriteHandler.rewriteDomainModelType(modelType);
        return SerializationUtils.toJsonString(modelType);
    }
}
