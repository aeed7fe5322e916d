package kd.bos.notification;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * Stand-in of the platform's notification button handling: loads the current user's notification
 * (t_ntf_notification) and acts on it and on the page: "view" marks it read and shows its bill,
 * "ignore" marks it ignored and closes it; close marks it closed.
 */
public class NotificationClickProxy {
    private final IFormView view;
    private final String notificationId;

    public NotificationClickProxy(IFormView view, String notificationId) {
        this.view = view;
        this.notificationId = notificationId;
    }

    public void click(String buttonKey) {
        Map<String, Object> n = DB.query(DBRoute.base,
                "select fformid, fbillid, fappid from t_ntf_notification where fid = ? and fuserid = ?",
                new Object[] {notificationId, RequestContext.get().getCurrUserId()}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("formId", rs.getString(1));
                    p.put("pkId", rs.getString(2));
                    p.put("appId", rs.getString(3));
                    return p;
                });
        if (n == null) {
            throw new KDBizException(new ErrorCode("bos.notification.notFound", "notification %s does not exist"), notificationId);
        }
        if ("view".equals(buttonKey)) {
            setStatus("read");
            n.put("notificationId", notificationId);
            addAction("showForm", n);
        } else if ("ignore".equals(buttonKey)) {
            setStatus("ignored");
            addAction("closeNotification", notificationId);
        } else {
            throw new KDBizException(new ErrorCode("bos.notification.noButton", "notification %s has no button %s"),
                    notificationId, buttonKey);
        }
    }

    public void close() {
        setStatus("closed");
        addAction("closeNotification", notificationId);
    }

    private void setStatus(String status) {
        DB.execute(DBRoute.base, "update t_ntf_notification set fstatus = ? where fid = ? and fuserid = ?",
                new Object[] {status, notificationId, RequestContext.get().getCurrUserId()});
    }

    private void addAction(String name, Object p) {
        if (view != null) {
            view.addAction(name, p);
        }
    }
}
