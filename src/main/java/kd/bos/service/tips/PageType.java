/*
 * Enumerates the four page kinds, each tied to a short code. valueOf maps a code back to its
 * constant and throws KDException when no constant matches.
 */
package kd.bos.service.tips;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;

public enum PageType {
    Form(1), // 表单
    List(2), // PC列表
    MobileForm(3), // 移动表单
    MobileList(4); // 移动列表
    PageType(int code) {
        this.nCode = (short)code;
    }

    /**
     * 获取枚举的数值
     */
    public short getValue() {
        return this.nCode;
    }
    public static PageType valueOf(short nValue) {
        for (PageType enumItem : PageType.values()) {
            if (enumItem.getValue() == nValue) {
                return enumItem;
            }
        }
        throw new KDException(String.format(ResManager.loadKDString("无法把数值%d转换为PageType枚举类型",
            "PageType_0", "bos-metadata", new Object[0]), nValue));
    }

    /**
     * Narrows to short first, so 65537 becomes 1 and yields Form.
     */
    public static PageType valueOf(int nValue) {
        return valueOf((short)(nValue));
    }

    private short nCode;
}
