/*
 * Tests the hot-tips service against a tips server started for each test. Syncing pulls the served
 * tips into t_bas_hottips, and getHotTips returns a page's stored tips, nested by where each
 * control sits. Setup starts the server and copies its host settings into system properties. It
 * then clears the hot-tips cache and inserts the client metadata of two forms; teardown stops the
 * server and removes those properties. Tests either serve tips and call sync, or write rows
 * straight into the table. They then compare stored rows as sorted strings and page tips as sets
 * of parsed JSON, so neither entry order nor key order matters.
 */
package kd.bos.service.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostTestCase;
import kd.bos.host.tips.TipsServer;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;

public class HotTipsServiceTest extends HostTestCase {
    /**
     * Sent as the modify time of the first round of tips in the re-sync test; the second round
     * leaves modifyTime out.
     */
    private static final String PAST = "2024-01-01 00:00:00";
    private TipsServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and hostSettings then carries the address and
        // keys the service needs to reach it.
        server = TipsServer.start(0, "hottips", "poa", "k1", "");
        // System properties are JVM-wide, which is why stopServer removes each of these keys
        // again; otherwise they would leak into later tests.
        for (Map.Entry<String, String> e : server.hostSettings().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
        // Without this, a page's tips cached by an earlier test could be served instead of the
        // rows this test writes.
        call("HotTipsService", "clearHotTipsCache");
        // the forms' client metadata: the save button's tips are shown by the bill itself
        sql("INSERT INTO T_META_FORM (FNUMBER, FKEY, FTYPE, FDATA) VALUES ('demo_bill', 'demo_bill', 3, "
                        + "'{\"items\":[{\"id\":\"btnsave\",\"type\":\"button\",\"tips\":{\"type\":\"bill\"}}]}')",
                "INSERT INTO T_META_FORM (FNUMBER, FKEY, FTYPE, FDATA) VALUES ('demo_bill_mob', 'demo_bill_mob', 3, '{\"items\":[]}')");
    }

    @After
    public void stopServer() {
        server.stop();
        // hostSettings is still read after stop, so the same key set is cleared that startServer
        // set.
        for (String key : server.hostSettings().keySet()) {
            System.clearProperty(key);
        }
        // Only disabledTipsSyncNothing sets this switch; it is cleared here so later tests see hot
        // tips on again.
        System.clearProperty("tenant1.bos.hottips.on");
    }

    /**
     * Builds one tip as the server serves it, always for demo_bill. formType and modifyTime are
     * left out when null, which lets tests check how sync handles their absence. The content is
     * spliced into JSON text as is, so it must not hold a double quote or backslash.
     */
    private static Map<String, Object> tip(String controlId, String formType, String content, String modifyTime) {
        Map<String, Object> tip = new LinkedHashMap<>();
        tip.put("formId", "demo_bill");
        tip.put("controlId", controlId);
        if (formType != null) {
            tip.put("formType", formType);
        }
        tip.put("version", "1");
        tip.put("isDeleted", false);
        tip.put("tips", JSON.parseObject("{\"content\":\"" + content + "\"}"));
        if (modifyTime != null) {
            tip.put("modifyTime", modifyTime);
        }
        return tip;
    }

    private static void sync() {
        // The cast passes a single null argument to the varargs call instead of a null argument
        // array.
        call("HotTipsService", "syncTips", (Object) null);
    }

    /** Stored tips as "key type content", sorted. */
    private static List<String> rows() {
        // Ordering by key and then form type makes the list comparable with equals; each row
        // reads, for example, "amount 2 Amount".
        return DB.query(DBRoute.base, "select FKEY, FFORMTYPE, FTIPSDATA from t_bas_hottips order by FKEY, FFORMTYPE", rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + ' ' + rs.getString(2) + ' ' + JSON.parseObject(rs.getString(3)).getString("content"));
            }
            return rows;
        });
    }

    private static String page(FormShowParameter parameter, String formId) {
        parameter.setFormId(formId);
        // createConfig answers a map whose pageId is what getHotTips takes to find the page's form
        // and view kind.
        return (String) ((Map<?, ?>) call("FormService", "createConfig", parameter)).get("pageId");
    }

    private static ListShowParameter list(ListShowParameter parameter) {
        // List pages get the tips of demo_bill through the bill form id, not through their own
        // form id.
        parameter.setBillFormId("demo_bill");
        return parameter;
    }

    /** The page's tips, as a set of JSON values. */
    private static Set<Object> tips(String pageId) {
        Set<Object> set = new HashSet<>();
        for (Object item : (List<?>) call("HotTipsService", "getHotTips", pageId)) {
            // The round trip through JSON text turns each item, whatever map type it is, into the
            // same kind of value that json() builds, so the sets compare with equals.
            set.add(JSON.parse(JSON.toJSONString(item)));
        }
        return set;
    }

    private static Set<Object> json(String... items) {
        Set<Object> set = new HashSet<>();
        for (String item : items) {
            // fastjson accepts the relaxed literals used in the asserts, with unquoted keys and
            // single-quoted strings, such as {billno:{tips:{content:'Bill number'}}}.
            set.add(JSON.parse(item));
        }
        return set;
    }

    /**
     * Writes a tip row directly, bypassing sync; deleted is '0' or '1', and a '1' row is never
     * returned for a page.
     */
    private static void storedTip(long id, String key, String formType, String content, String deleted) {
        sql(String.format("INSERT INTO t_bas_hottips (FID, FFORMID, FKEY, FFORMTYPE, FTIPSDATA, FISDELETE) "
                + "VALUES (%d, 'demo_bill', '%s', '%s', '{\"content\":\"%s\"}', '%s')", id, key, formType, content, deleted));
    }

    @Test
    public void syncStoresTheServedTipsAndClearsTheirPageCache() {
        // The page is opened and asked for tips before the sync. Its tips then show up afterwards,
        // which proves the sync dropped that page's cache.
        String pageId = page(new FormShowParameter(), "demo_bill");
        assertTrue(tips(pageId).isEmpty());
        server.put(tip("billno", "1", "Bill number", null));
        server.put(tip("material", "1", "Material", null));
        server.put(tip("amount", "2", "Amount", null));
        sync();
        // All three served tips are stored, including the type 2 one. The form page shows only the
        // type 1 tips: billno at the top level and material under entryentity.
        assertEquals(Arrays.asList("amount 2 Amount", "billno 1 Bill number", "material 1 Material"), rows());
        assertEquals(json("{billno:{tips:{content:'Bill number'}}}", "{entryentity:{material:{tips:{content:'Material'}}}}"), tips(pageId));
    }

    @Test
    public void pageTipsAreNestedAsTheBuildersMakeThem() {
        storedTip(1, "billno", "1", "Bill number", "0");
        storedTip(2, "price", "1", "Price", "0");
        storedTip(3, "btnsave", "1", "Save", "0");
        storedTip(4, "qty", "1", "Quantity", "1");
        String pageId = page(new FormShowParameter(), "demo_bill");
        // btnsave is omitted because the form metadata marks that button's tips as shown by the
        // bill, and qty is omitted because its row is deleted.
        assertEquals(json("{billno:{tips:{content:'Bill number'}}}", "{entryentity:{price:{tips:{content:'Price'}}}}"), tips(pageId));
        // An unknown page id yields an empty list rather than an error.
        assertTrue(tips("no-such-page").isEmpty());
    }

    @Test
    public void taskSyncsTheTips() {
        server.put(tip("billno", "1", "Bill number", null));
        // The scheduled task with an empty parameter map syncs exactly like a direct syncTips
        // call.
        new HotTipsSyncTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(Arrays.asList("billno 1 Bill number"), rows());
    }

    @Test
    public void disabledTipsSyncNothing() {
        System.setProperty("tenant1.bos.hottips.on", "false");
        server.put(tip("billno", "1", "Bill number", null));
        // With the tenant-keyed switch off, enableHotTips reports false, and the sync then sends
        // no request and stores nothing.
        assertFalse((Boolean) call("HotTipsService", "enableHotTips"));
        sync();
        assertTrue(server.getRequests().isEmpty());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void thirdAppNotAppliedOrSignatureRefusedFails() {
        server.put(tip("billno", "1", "Bill number", null));
        // A wrong public key fails the sync on the signature. Removing the target URL then fails
        // it earlier, with a different message, so the order of these two steps matters.
        System.setProperty("openapi.thirdapp.publickey", "wrong");
        assertSyncFails("signature mismatch");
        System.clearProperty("openapi.thirdapp.targeturl");
        assertSyncFails("第三方应用参数申请中");
        // Neither failure reached the tips server.
        assertTrue(server.getRequests().isEmpty());
        assertTrue(rows().isEmpty());
    }

    /**
     * fail() throws AssertionError, an Error, so the catch below does not swallow it when sync
     * unexpectedly succeeds.
     */
    private static void assertSyncFails(String message) {
        try {
            sync();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void emptyPayloadStillRecordsTheSyncTime() {
        sql("INSERT INTO T_BAS_INDUSTRYVERSION (FPRODUCTNUMBER, FVERSION, FSEQ) VALUES ('cosmic_bos', '5.0.012.3', 1), ('cosmic_scm', '6.1', 2)");
        sync();
        // The sync time row is written even though the server had no tips to send.
        assertNotNull(DB.query(DBRoute.base, "select FSYNCTIME from T_BAS_HOTTIPS_SYNCINFO where FID = 1", rs -> rs.next() ? rs.getTimestamp(1) : null));
        sync();
        // getRequests keeps every request body in order: the first sync sends no lastSyncTime, and
        // the second sends the time the first one recorded.
        Map<?, ?> first = (Map<?, ?>) server.getRequests().get(0).get("syncTipsParaIn");
        Map<?, ?> second = (Map<?, ?>) server.getRequests().get(1).get("syncTipsParaIn");
        assertNull(first.get("lastSyncTime"));
        assertNotNull(second.get("lastSyncTime"));
        // no licensed edition: the constellation product and its versions
        assertEquals("constellation", first.get("product"));
        assertEquals("5.0.012", first.get("cosmicVersion"));
        assertEquals("6.1.0", first.get("bizVersion"));
        assertEquals("acct1", first.get("dataCenterId"));
    }

    @Test
    public void reSyncReplacesChangedTipsWithoutDuplicates() {
        server.put(tip("billno", "1", "Bill number", PAST));
        server.put(tip("material", "1", "Material", PAST));
        // qty is served without a formType and is stored as type 1, as the later rows show.
        server.put(tip("qty", null, "Quantity", PAST));
        sync();
        server.put(tip("billno", "1", "Bill number, coded", null));
        server.put(tip("qty", null, "Quantity in units", null));
        sync();
        // Each changed tip replaced its row, with no second row for billno or qty; material,
        // served only once, is kept as it was.
        assertEquals(Arrays.asList("billno 1 Bill number, coded", "material 1 Material", "qty 1 Quantity in units"), rows());
        String pageId = page(new FormShowParameter(), "demo_bill");
        assertTrue(tips(pageId).contains(JSON.parse("{qty:{tips:{content:'Quantity in units'}}}")));

        // a failed save keeps the old tips and the sync time: all or nothing
        Object syncTime = DB.query(DBRoute.base, "select FSYNCTIME from T_BAS_HOTTIPS_SYNCINFO", rs -> rs.next() ? rs.getTimestamp(1) : null);
        server.put(tip("material", "1", "Material of the row", null));
        Map<String, Object> bad = tip("price", "1", "Price", null);
        // Sixty characters do not fit FVERSION, so saving this batch fails, and the error names
        // the column.
        bad.put("version", new String(new char[60]).replace('\0', 'v'));
        server.put(bad);
        assertSyncFails("FVERSION");
        // The changed material tip in the same failed batch was not saved either.
        assertEquals(Arrays.asList("billno 1 Bill number, coded", "material 1 Material", "qty 1 Quantity in units"), rows());
        assertEquals(syncTime, DB.query(DBRoute.base, "select FSYNCTIME from T_BAS_HOTTIPS_SYNCINFO", rs -> rs.next() ? rs.getTimestamp(1) : null));
    }

    @Test
    public void pageTypeFollowsTheViewKind() {
        // Types 1 to 4 belong to the form, list, mobile form and mobile list views in that order,
        // as the asserts below show.
        storedTip(1, "billno", "1", "Form", "0");
        storedTip(2, "amount", "2", "List column", "0");
        storedTip(3, "memo", "2", "Not a column", "0");
        storedTip(4, "billno", "3", "Mobile form", "0");
        storedTip(5, "amount", "4", "Mobile list column", "0");
        assertEquals(json("{billlistap:{amount:{tips:{content:'List column'}}}}", "{memo:{tips:{content:'Not a column'}}}"),
                tips(page(list(new ListShowParameter()), "bos_list")));
        assertEquals(json("{billlistap:{amount:{tips:{content:'Mobile list column'}}}}"),
                tips(page(list(new MobileListShowParameter()), "bos_moblist")));
        // a mobile form without design metadata of its own shows its desktop form's mobile tips
        assertEquals(json("{billno:{tips:{content:'Mobile form'}}}"), tips(page(new FormShowParameter(), "demo_bill_mob")));
        // The desktop form gets only its type 1 tip, not the mobile form's type 3 tip for the same
        // key.
        assertEquals(json("{billno:{tips:{content:'Form'}}}"), tips(page(new FormShowParameter(), "demo_bill")));
    }
}
