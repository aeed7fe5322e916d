package kd.bos.service.tips;

import java.util.List;
import java.util.Map;

/**
 * 在线提示服务：从运营平台同步提示，按页面取提示
 */
public interface IHotTipsService {

    /**
     * 从运营平台同步提示
     *
     * @param param 可为空；"dateTime"、"lastSyncTime"（Date）覆盖本次请求时间和上次同步时间
     */
    void syncTips(Map<String, Object> param);

    /**
     * 页面上控件的提示
     *
     * @param pageId 页面标识
     */
    List<Object> getHotTips(String pageId);

    /**
     * 在线提示是否启用（租户参数 bos.hottips.on，默认启用）
     */
    boolean enableHotTips();

    /**
     * 清除当前账套的提示缓存
     */
    void clearHotTipsCache();
}
