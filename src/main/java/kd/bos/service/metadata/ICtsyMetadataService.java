package kd.bos.service.metadata;

import java.util.List;

/**
 * 元数据接口
 */
public interface ICtsyMetadataService {

    /**
     * 实体通过基础资料、多类别基础资料字段（含分录）直接或间接引用的实体编码，按引用层级排列
     *
     * @param entity 实体编码
     */
    List<String> getObjectTypeRefs(String entity) throws Exception;
}
