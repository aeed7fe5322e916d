package kd.bos.mservice.runmode;

import java.util.Map;

/**
 * 运行模式服务：当前产品运行模式码及其对应的黑名单
 */
public interface RunModeService {

    /**
     * 当前产品运行模式码
     */
    int getRunModeCode();

    /**
     * 产品运行模式下的表单实体黑名单：实体id -> 实体编码
     */
    Map<String, String> loadEntityBlacklist(int product);
}
