/*
 * Drives form pages through FormService as the host does. createConfig opens a page and returns
 * its id, and batchInvokeAction runs a JSON array of actions on that page and answers with a JSON
 * array of client actions. The tests cover a value update saved to the table, the
 * forbidden-operation list read from a system property, and the error actions for bad input, an
 * unknown control and an unknown page. Each test starts with the account row acct1 of tenant1, and
 * the property is cleared after each test.
 */
package kd.bos.mservice.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.host.HostTestCase;

public class FormServiceTest extends HostTestCase {
    /**
     * The property name joins the tenant and account ids of the row that account() inserts.
     */
    private static final String FORBIDDEN = "tenant1acct1.forbiddenprop";

    @Before
    public void account() {
        sql("INSERT INTO t_dc_account (faccountid, ftenantid, fname) VALUES ('acct1', 'tenant1', 'Demo')");
    }

    @After
    public void clearForbidden() {
        // Cleared so that a forbidden list set by one test cannot refuse actions in the next.
        System.clearProperty(FORBIDDEN);
    }

    private static String page(String formId) {
        // Only formId is set on the show parameter, which is parsed from a JSON literal.
        FormShowParameter p = JSON.parseObject("{\"formId\":\"" + formId + "\"}", FormShowParameter.class);
        return (String) ((Map<?, ?>) call("FormService", "createConfig", p)).get("pageId");
    }

    /**
     * Sends a one-element array of {key, methodName, args} and parses the answer string as an
     * array of actions.
     */
    private static JSONArray invoke(String pageId, String key, String method, Object... args) {
        JSONObject action = new JSONObject();
        action.put("key", key);
        action.put("methodName", method);
        action.put("args", args);
        return JSON.parseArray((String) call("FormService", "batchInvokeAction", pageId, "[" + action + "]"));
    }

    private static JSONObject firstParam(JSONArray actions) {
        return actions.getJSONObject(0).getJSONArray("p").getJSONObject(0);
    }

    /**
     * Builds one forbidden entry: form f, control k, method m, argument JSON a, start st and end
     * et as date-time text, and e always true.
     */
    private static String entry(String formId, String key, String method, String args, String start, String end) {
        return String.format("{\"f\":\"%s\",\"k\":\"%s\",\"m\":\"%s\",\"a\":%s,\"st\":\"%s\",\"et\":\"%s\",\"e\":true}",
                formId, key, method, args, start, end);
    }

    @Test
    public void createdPageRunsActionsAndSavesTheBill() {
        String pageId = page("demo_bill");
        // updateValue answers with an update action u whose first parameter v holds the value;
        // compareTo ignores scale.
        JSONArray actions = invoke(pageId, "amount", "updateValue", "12.5");
        assertEquals("u", actions.getJSONObject(0).getString("a"));
        assertEquals(0, new java.math.BigDecimal("12.5").compareTo(firstParam(actions).getBigDecimal("v")));
        invoke(pageId, "btnsave", "click");
        // The column reads back with four decimals, so 12.5 comes out as 12.5000.
        assertEquals("12.5000", query("select famount from t_demo_bill"));
    }

    @Test
    public void forbiddenOnlyInsideItsTimeWindowAndThenForTheWholePage() {
        // Two entries: the qty rule ended in 2001 and no longer applies, while the billno rule
        // runs to 2999 and is in force.
        System.setProperty(FORBIDDEN, "[" + entry("demo_bill", "qty", "updateValue", "[\"1\"]", "2000-01-01 00:00:00", "2001-01-01 00:00:00")
                + "," + entry("demo_bill", "billno", "updateValue", "[\"X\"]", "2000-01-01 00:00:00", "2999-01-01 00:00:00") + "]");
        String pageId = page("demo_bill");
        assertEquals("u", invoke(pageId, "qty", "updateValue", "1").getJSONObject(0).getString("a"));
        assertEquals("showMessage", invoke(pageId, "billno", "updateValue", "X").getJSONObject(0).getString("a"));
        // the page keeps the flag: an allowed action is refused too
        assertEquals("showMessage", invoke(pageId, "qty", "updateValue", "2").getJSONObject(0).getString("a"));
    }

    @Test
    public void forbiddenDecimalArgumentIsRefused() {
        System.setProperty(FORBIDDEN, "[" + entry("demo_bill", "amount", "updateValue", "[12.5]", "2000-01-01 00:00:00", "2999-01-01 00:00:00") + "]");
        // The rule lists the JSON number 12.5 and the call passes a double, so a numeric argument
        // is matched as well.
        assertEquals("showMessage", invoke(page("demo_bill"), "amount", "updateValue", 12.5).getJSONObject(0).getString("a"));
    }

    @Test
    public void forbiddenTreeMenuClickIsNotRemembered() {
        // A rule on the home page's navigation bar that refuses a tree click on demo_bill.
        System.setProperty(FORBIDDEN, "[" + entry("demo_home", "navigationbar", "treeMenuClick", "[\"demo_bill\"]",
                "2000-01-01 00:00:00", "2999-01-01 00:00:00") + "]");
        String pageId = page("demo_home");
        assertEquals("showMessage", invoke(pageId, "navigationbar", "treeMenuClick", "demo_bill").getJSONObject(0).getString("a"));
        // Unlike the updateValue case, a refused tree click does not mark the page, so another
        // menu item still opens its form.
        JSONArray allowed = invoke(pageId, "navigationbar", "treeMenuClick", "bos_list");
        assertEquals("showForm", allowed.getJSONObject(0).getString("a"));
        assertEquals("bos_list", firstParam(allowed).getString("formId"));
    }

    @Test
    public void failuresAnswerTheErrorAction() {
        String pageId = page("demo_bill");
        // Text that is not a number gives a notification that names the bad value.
        JSONArray notNumber = invoke(pageId, "amount", "updateValue", "abc");
        assertEquals("ShowNotificationMsg", notNumber.getJSONObject(0).getString("a"));
        assertTrue(firstParam(notNumber).getString("content").contains("abc"));
        // An unknown control key gives showErrMsg with the key in the title, and an unknown page
        // id gives content that names that id.
        JSONArray noControl = invoke(pageId, "nosuch", "click");
        assertEquals("showErrMsg", noControl.getJSONObject(0).getString("a"));
        assertTrue(firstParam(noControl).getString("errorTitle").contains("nosuch"));
        JSONArray noPage = invoke("gone", "amount", "updateValue", "1");
        assertTrue(firstParam(noPage).getString("content").contains("gone"));
    }

    private static String query(String sql) {
        // Returns the first column of the first row, or null when the query finds no rows.
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, sql, rs -> rs.next() ? rs.getString(1) : null);
    }
}
