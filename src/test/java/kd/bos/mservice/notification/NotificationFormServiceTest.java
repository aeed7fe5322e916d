/*
 * Exercises the notification form service through the host's call dispatcher. Setup seeds an
 * account and three notification rows for two users, then opens a form page whose id every later
 * call must pass. Button clicks are parsed as JSON action arrays. Each result is checked against
 * the row's fstatus column and the last message recorded by NotificationServiceHelper.getSent, so
 * every assertion ties a client action to a database change and an outgoing notice. Further tests
 * cover both forms of clearNotifications and how getAppId resolves a page's app, including unknown
 * and blank page ids.
 */
package kd.bos.mservice.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostTestCase;
import kd.bos.servicehelper.notification.NotificationServiceHelper;

public class NotificationFormServiceTest extends HostTestCase {
    /**
     * Page id of the demo_bill form opened in setup with app id fi; the click helper and the clear
     * calls send it so the service can find the page.
     */
    private String page;

    @Before
    public void notifications() {
        // n1 carries a form id and bill id, so viewing it can open that bill; n2 has neither; n3
        // belongs to user 1002, and viewing it is expected to report that it does not exist.
        sql("INSERT INTO t_dc_account (faccountid, ftenantid, fname) VALUES ('acct1', 'tenant1', 'Demo')",
                "INSERT INTO t_ntf_notification (fid, fuserid, ftitle, fformid, fbillid, fappid) VALUES"
                        + " ('n1', 1001, 'Approve B1', 'demo_bill', '1', 'bos'), ('n2', 1001, 'Info', NULL, NULL, 'bos'),"
                        + " ('n3', 1002, 'Other user', NULL, NULL, 'bos')");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("demo_bill");
        p.setAppId("fi");
        // createConfig answers a map, and only its pageId entry is kept.
        page = (String) ((Map<?, ?>) call("FormService", "createConfig", p)).get("pageId");
    }

    /**
     * Calls notificationButtonClick with the setup page and an empty JSON parameter object, then
     * parses the string reply as an array of client actions; callers read the action name a and
     * the parameter list p of its elements.
     */
    private JSONArray click(String id, String button) {
        return JSON.parseArray((String) call("NotificationFormService", "notificationButtonClick", page, id, button, "{}"));
    }

    /**
     * Reads the fstatus of one notification straight from the base route, giving null when no row
     * has that id.
     */
    private static String status(String id) {
        return DB.query(DBRoute.base, "select fstatus from t_ntf_notification where fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Latest recorded message; an empty list makes get(-1) throw, so call it only after an action
     * that sends one.
     */
    private static Map<String, Object> lastSent() {
        List<Map<String, Object>> sent = NotificationServiceHelper.getSent();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void buttonClicksActOnTheNotification() {
        // Viewing n1 must open its bill form, named in the first parameter of the first action,
        // and mark the row read.
        JSONArray view = click("n1", "view");
        assertEquals("demo_bill", view.getJSONObject(0).getJSONArray("p").getJSONObject(0).getString("formId"));
        assertEquals("read", status("n1"));
        // Ignoring n2 answers a closeNotification action, marks the row ignored and sends an
        // ignore message whose ids value is the single id as a string.
        assertEquals("closeNotification", click("n2", "ignore").getJSONObject(0).getString("a"));
        assertEquals("ignored", status("n2"));
        assertEquals("ignore", lastSent().get("type"));
        assertEquals("n2", lastSent().get("ids"));
        // Another user's notification and an unknown button are not thrown; they come back as
        // actions whose JSON text holds the error wording.
        assertTrue(click("n3", "view").toJSONString().contains("does not exist"));
        assertTrue(click("n1", "approve").toJSONString().contains("no button approve"));
        // An unknown page id gets no action array at all but a fixed failure object with error
        // code 100, compared as exact text.
        assertEquals("{\"success\":false,\"error_desc\":\"pageId timeout\",\"error_code\":100}",
                call("NotificationFormService", "notificationButtonClick", "gone", "n1", "view", "{}"));
    }

    @Test
    public void clearNotificationsInBothForms() {
        // The three-argument form passes a level, which reaches the sent message as 2, and answers
        // one action.
        String three = (String) call("NotificationFormService", "clearNotifications", page, Arrays.asList("n1"), 2);
        assertEquals(1, JSON.parseArray(three).size());
        assertEquals(2, lastSent().get("level"));
        // The two-argument form closes the notification, sets fstatus to closed and sends ids as a
        // list, unlike the single string an ignore click sends.
        String two = (String) call("NotificationFormService", "clearNotifications", page, Arrays.asList("n2"));
        assertEquals("closeNotification", JSON.parseArray(two).getJSONObject(0).getString("a"));
        assertEquals("closed", status("n2"));
        assertEquals(Arrays.asList("n2"), lastSent().get("ids"));
    }

    @Test
    public void appIdOfThePage() {
        // The page keeps the app id it was opened with.
        assertEquals("fi", call("NotificationFormService", "getAppId", page));
        FormShowParameter home = new FormShowParameter();
        home.setFormId("demo_home");
        // demo_home is opened without an app id and is expected to resolve to bos.
        String homePage = (String) ((Map<?, ?>) call("FormService", "createConfig", home)).get("pageId");
        assertEquals("bos", call("NotificationFormService", "getAppId", homePage));
        // Unknown and blank page ids answer an empty string rather than null or an exception.
        assertEquals("", call("NotificationFormService", "getAppId", "gone"));
        assertEquals("", call("NotificationFormService", "getAppId", " "));
    }
}
