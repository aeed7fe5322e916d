/*
 * Shared record field names, output key, and a build hook defaulting to null.
 */
package kd.bos.service.tips.builder;

import java.util.List;

public interface IHottipsBuilder {

    String CONTROL_KEY = "controlkey";

    String TIPSDATA_KEY = "tipsdata";

    String TIPS = "tips";

    /**
     * 构建tips
     */
    default List<Object> build() {
        return null;
    }
}
