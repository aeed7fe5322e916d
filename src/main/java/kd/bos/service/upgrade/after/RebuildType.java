/*
 * Rebuild kinds with fixed short codes 0 to 2, convertible back from a code by valueOf.
 */
package kd.bos.service.upgrade.after;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;

/**
 * 动态实体重建类型
 */

public enum RebuildType {
    /**
     * 部署包部署时重建
     */
    Deploy(0),
    /**
     * 重建所有应用的动态实体
     */
    RebuildAllApp(1),

    RebuildAllMeta(2);

    private short nCode=0;
    private RebuildType(int _nCode)
    {
        this.nCode=(short)_nCode;
    }
    public short getValue() {
        return nCode;
    }

    /**
     * Linear search over values(); a code with no match throws a KDException naming the code.
     */
    public static RebuildType valueOf(short value){
        for (RebuildType item:values()) {
            if (item.getValue()==value)
                return item;
        }
        throw new KDException(String.format(ResManager.loadKDString("无法把数值%d转换为RebuildType枚举类型", "RuntimeMetaType_0",
                "bos-entity-metadata"), value));
    }

    /**
     * The int is narrowed to short first, so 65536, for example, becomes 0 and maps to Deploy.
     */
    public static RebuildType valueOf(int value){
        return valueOf((short)value);
    }
}
