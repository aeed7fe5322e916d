/*
 * Notification actions scoped to a page: a button click with its params, clearing notifications by
 * id (optionally with a level), and finding the page's app.
 */
package kd.bos.mservice.notification;

import java.util.List;

/**
 * 通知表单服务：通知按钮点击、清除通知、页面所属应用
 */
public interface NotificationFormService {

    String notificationButtonClick(String pageId, String notificationId, String buttonKey, String params);

    String clearNotifications(String pageId, List<String> notificationIds);

    String clearNotifications(String pageId, List<String> notificationIds, int level);

    String getAppId(String pageId);
}
