/*
 * Drives MetadataServiceImpl, directly or through call, against rows each test inserts. It covers
 * runtime meta rebuilt from design XML, reads served from the cache and then the database, and
 * app, cloud and menu listings filtered by switches and blacklists. It also covers menus of a gray
 * upgrade group, table choice from a use history, and a form's functions. Each test runs in a
 * fresh account from MetaTestCase, so cached values of one test never answer another.
 */
package kd.bos.service.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class MetadataServiceTest extends MetaTestCase {

    private static int count(String sql) {
        // Returns the first column of the first row, or 0 when the query yields no row.
        return DB.query(DBRoute.meta, sql, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    public void clientFormMetaIsRebuiltFromTheDesignRow() {
        // Only the design row exists; loading the client meta builds the runtime rows from it.
        designForm("form01", "demo_bill", "app01", 3, billForm("金额", true, true));
        String client = (String) call("MetadataService", "loadClientFormMeta", "demo_bill");
        JSONArray items = JSON.parseObject(client).getJSONArray("items");
        // The toolbar comes first and nests its bar items, so index 1 is bar_submit with operation
        // key submit.
        assertEquals("toolbarap", items.getJSONObject(0).getString("id"));
        assertEquals("submit", items.getJSONObject(0).getJSONArray("items").getJSONObject(1).getString("opk"));
        // The rebuild leaves five runtime rows under the form number.
        assertEquals(5, count("select count(1) from T_META_FORM where FNUMBER = 'demo_bill'"));
        // The runtime version is the design row's version 3, returned as a string.
        assertEquals("3", call("MetadataService", "getRuntimeFormMetaVersion", "demo_bill"));
    }

    @Test
    public void readerUsesCacheThenDatabaseThenRebuildAndFailsForUnknownNumbers() {
        MetadataService service = new MetadataServiceImpl();
        // database: a runtime row is served as it is, then from the cache
        runtime("T_META_FORM", "f_db", "f_db", RuntimeMetaType.Config.getValue(), "{\"v\":1}");
        // The update that follows changes only the table, and the cached v:1 hides it.
        assertEquals("{\"v\":1}", service.loadFormConfig("f_db"));
        sql("UPDATE T_META_FORM SET FDATA = '{\"v\":2}' WHERE FNUMBER = 'f_db'");
        assertEquals("{\"v\":1}", service.loadFormConfig("f_db"));
        // rebuild: an entity with only its design row gets its runtime rows
        designEntity("ent01", "demo_ent", entity("ent01", "demo_ent"));
        // Table name, an operation by key and the operation keys in design order all come from the
        // rebuilt rows.
        assertEquals("t_demo_bill", JSON.parseObject(service.loadEntityMeta("demo_ent")).getString("tableName"));
        assertEquals("audit", JSON.parseObject(service.loadEntityOperationMeta("demo_ent", "audit")).getString("key"));
        assertEquals(Arrays.asList("save", "audit"), service.getDataEntityOperationKeys(Arrays.asList("demo_ent")).get("demo_ent"));
        // a missing operation is not rebuilt: "" is cached and served even after the row appears
        assertEquals("", service.loadEntityOperationMeta("demo_ent", "unaudit"));
        runtime("T_META_ENTITY", "demo_ent", "unaudit", RuntimeMetaType.Operate.getValue(), "{}");
        assertEquals("", service.loadEntityOperationMeta("demo_ent", "unaudit"));
        // not found: no runtime and no design row
        try {
            // The KDException carries the metaNotFound code.
            service.loadFormConfig("nosuch");
            fail();
        } catch (KDException e) {
            assertEquals(BosErrorCode.metaNotFound.getCode(), e.getErrorCode().getCode());
        }
        // permission items: an empty result is cached as "" and not queried again
        assertTrue(service.loadPermissionItems("demo_ent").isEmpty());
        sql("INSERT INTO T_PERM_FUNCTIONPERM VALUES ('demo_ent', 'p1')");
        assertTrue(service.loadPermissionItems("demo_ent").isEmpty());
    }

    @Test
    public void appInfoLeavesOutDisabledAndBlacklistedCloudsAndApps() {
        // Cloud c4 is hidden, c2 switched off and c1 on, c3 blacklisted; app a2 is switched off,
        // a4 blacklisted, and a3 belongs to c2.
        sql("INSERT INTO T_META_BIZCLOUD (FID, FNUMBER, FSEQ, FVISIBLE) VALUES ('c1','cloud1',1,'1'),('c2','cloud2',2,'1'),('c3','cloud3',3,'1'),('c4','cloud4',4,'0')",
                "INSERT INTO T_META_BIZCLOUD_L VALUES ('c1','zh_CN','云一',''),('c2','zh_CN','云二',''),('c3','zh_CN','云三','')",
                "INSERT INTO T_SMC_APPCONFIG VALUES ('c2',NULL,'0','bizcloud'),(NULL,'a2','0','bizapp'),('c1',NULL,'1','bizcloud')",
                "INSERT INTO t_product_blacklist VALUES ('cloud','c3'),('app','a4')",
                "INSERT INTO T_META_BIZAPP (FID, FNUMBER, FBIZCLOUDID, FTYPE) VALUES ('a1','app1','c1','0'),('a2','app2','c1','0'),('a3','app3','c2','0'),('a4','app4','c1','0')",
                "INSERT INTO T_META_APPRUNTIME (FAPPID, FID, FSEQ, FCLOUDID) VALUES ('app1','a1',1,'c1'),('app2','a2',2,'c1'),('app3','a3',3,'c2'),('app4','a4',4,'c1')",
                "INSERT INTO T_META_APPRUNTIME_L VALUES ('app1','zh_CN','应用一',NULL)",
                "INSERT INTO T_META_MENURUNTIME (FID, FAPPID, FSEQ, FFORMID) VALUES ('m1','app1',1,'f1'),('m2','app2',1,'f2'),('m3','app3',1,'f3')");
        MetadataService service = new MetadataServiceImpl();
        // Only cloud1 remains of the four clouds.
        assertEquals(Arrays.asList("cloud1"), new ArrayList<>(service.loadAllCloudInfo().keySet()));
        Map<String, String> apps = service.loadAllAppInfo();
        assertEquals(Arrays.asList("app1"), new ArrayList<>(apps.keySet()));
        // The app name comes from the localized runtime row, keyed by locale.
        assertEquals("应用一", JSON.parseObject(apps.get("app1")).getJSONObject("name").getString("zh_CN"));
        // menus of app2 (disabled), app3 (its cloud disabled) and app4 (product blacklist) are left out
        sql("INSERT INTO T_META_MENURUNTIME (FID, FAPPID, FSEQ, FFORMID) VALUES ('m4','app4',1,'f4')");
        Map<String, String> menus = service.loadAllAppMenusInfo();
        assertEquals(Arrays.asList("app1"), new ArrayList<>(menus.keySet()));
        // Each menu entry keeps the form id of its runtime row.
        assertEquals("f1", JSON.parseArray(menus.get("app1")).getJSONObject(0).getString("formId"));
    }

    @Test
    public void aGrayGroupsMenusAreAddedOnceForAllItsApps() {
        // The _g1 copies take the shape of the base tables; only the menu copy gets a row, m1 of
        // app1.
        sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FTYPE) VALUES ('a1','app1','0'),('a2','app2','0')",
                "CREATE TABLE T_META_MENURUNTIME_g1 AS SELECT * FROM T_META_MENURUNTIME",
                "CREATE TABLE T_META_MENURUNTIME_L_g1 AS SELECT * FROM T_META_MENURUNTIME_L",
                "CREATE TABLE T_META_FORMDESIGN_g1 AS SELECT * FROM T_META_FORMDESIGN",
                "CREATE TABLE T_META_ENTITYDESIGN_g1 AS SELECT * FROM T_META_ENTITYDESIGN",
                "INSERT INTO T_META_MENURUNTIME_g1 (FID, FAPPID, FSEQ, FFORMID) VALUES ('m1','app1',1,'f1')");
        System.setProperty("gray.upgrade", "true");
        // Both apps map to g1, so the group is read for two apps, yet app1 still gets its one
        // menu.
        System.setProperty("gray.userappgroups", "app1:g1,app2:g1");
        try {
            assertEquals(1, JSON.parseArray(new MetadataServiceImpl().loadAllAppMenusInfo().get("app1")).size());
        } finally {
            System.clearProperty("gray.upgrade");
            System.clearProperty("gray.userappgroups");
        }
    }

    @Test
    public void tableDefineFollowsTheUseHistory() {
        sql("INSERT INTO T_META_ENTITYINFO VALUES ('bill','entry',501),('bill','entry',502),('bill','sub',601),('bill','sub',602),('bill','none',0)",
                "INSERT INTO T_BOTP_TABLEUSERECORD VALUES (1,'bill','entry',502,'2020-01-01 00:00:00'),(2,'bill','entry',999,'2021-01-01 00:00:00')");
        MetadataService service = new MetadataServiceImpl();
        // The history names 502 and, later, 999, which is no table of entry; the answer 502 shows
        // a record must name a table of the entry.
        assertEquals(502L, JSON.parseObject(service.loadTableDefine("bill", "entry")).getLongValue("tableId"));
        // no history: the first table is chosen and recorded
        assertEquals(601L, JSON.parseObject(service.loadTableDefine("bill", "sub")).getLongValue("tableId"));
        assertEquals(1, count("select count(1) from T_BOTP_TABLEUSERECORD where FENTRYKEY = 'sub' and FTABLEID = 601"));
        // A table id of 0 gives null.
        assertNull(service.loadTableDefine("bill", "none"));
        // A lookup by table id gives the entity key of that table.
        JSONObject byId = JSON.parseObject(service.loadTableDefine(602L));
        assertEquals("sub", byId.getString("entityKey"));
        // An unknown table id gives null.
        assertNull(service.loadTableDefine(777L));
    }

    @Test
    public void formFunctionInfoListsToolbarItemsMenusAndButtons() {
        // The design row names app a1, whose runtime and localized rows supply the app name.
        designForm("form01", "demo_bill", "a1", 1, billForm("金额", true, true));
        sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FBIZCLOUDID, FTYPE) VALUES ('a1','app1','c1','0')",
                "INSERT INTO T_META_APPRUNTIME (FAPPID, FID, FSEQ, FCLOUDID) VALUES ('app1','a1',1,'c1')",
                "INSERT INTO T_META_APPRUNTIME_L VALUES ('app1','zh_CN','应用一',NULL)");
        JSONObject info = JSON.parseObject((String) call("MetadataService", "getFormFunctionInfo", "demo_bill", null));
        assertEquals("应用一", info.getString("appName"));
        assertEquals("演示单据", info.getString("formName"));
        JSONArray forms = info.getJSONArray("functionForms");
        assertEquals(4, forms.size());
        // The third entry is the unsubmit menu item, with its key and operation key as args; the
        // fourth is the button, with method click.
        assertEquals("[\"bar_unsubmit\",\"unsubmit\"]", forms.getJSONObject(2).getJSONArray("args").toJSONString());
        assertEquals("撤销", forms.getJSONObject(2).getString("name"));
        assertEquals("click", forms.getJSONObject(3).getString("methodName"));
        // No function lists are built for this form.
        assertTrue(info.getJSONArray("functionLists").isEmpty());
    }
}
