package kd.bos.servicehelper.notification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Stand-in of the platform's notification sender: records (and logs) what it sends to the users' clients. */
public class NotificationServiceHelper {
    private static final Log log = LogFactory.getLog(NotificationServiceHelper.class);
    private static final List<Map<String, Object>> SENT = new ArrayList<>();

    public static void sendIgnoreNotification(String userId, String notificationId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "ignore");
        m.put("userId", userId);
        m.put("ids", notificationId);
        send(m);
    }

    public static void sendClearNotification(String userId, List<String> notificationIds, int level) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "clear");
        m.put("userId", userId);
        m.put("ids", new ArrayList<>(notificationIds));
        m.put("level", level);
        send(m);
    }

    /**
     * This stub only keeps the message in memory for getSent and logs it; the platform delivers it
     * to the user's clients.
     */
    private static void send(Map<String, Object> m) {
        synchronized (SENT) {
            SENT.add(m);
        }
        log.info("notification sent: " + m);
    }

    public static List<Map<String, Object>> getSent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
