/*
 * Base class for the metadata tests: before each test the request context gets a random account
 * id, and after each test the ISV, OEM and app-group properties are cleared. The static builders
 * assemble form and entity XML from strings. designForm, designEntity and runtime insert rows into
 * the design and runtime tables, so subclasses set up metadata with no files.
 */
package kd.bos.service.metadata;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostTestCase;

/** Base of the metadata tests: an account of its own per test (the in-process caches are per account), design rows made from XML. */
public abstract class MetaTestCase extends HostTestCase {

    @Before
    public void ownAccount() {
        // The UUID makes the account id unique, so no two tests share cache entries.
        RequestContext.get().setAccountId("acct-" + UUID.randomUUID());
    }

    @After
    public void clearSettings() {
        // Properties a metadata test may set; clearing them keeps one test's setting from reaching
        // the next.
        for (String key : new String[] {"isv.id", "oem.env", "app.group"}) {
            System.clearProperty(key);
        }
    }

    /** A control of form metadata; null parts are left out. */
    public static String ap(String id, String key, String type, String name, String parent, String opk, Integer lock) {
        // Values are concatenated without XML escaping, so ids, keys and names must not contain
        // markup characters.
        return "<ControlAp><Id>" + id + "</Id><Key>" + key + "</Key><Type>" + type + "</Type>" + (name == null ? "" : "<Name>" + name + "</Name>")
                + (parent == null ? "" : "<ParentId>" + parent + "</ParentId>") + (opk == null ? "" : "<OperationKey>" + opk + "</OperationKey>")
                + (lock == null ? "" : "<Lock>" + lock + "</Lock>") + "</ControlAp>";
    }

    public static String form(String id, String number, String name, String items, String pluginClass, boolean enabled) {
        // The entity id equals the form id, and the Plugins element appears only when a class name
        // is given, with enabled written as true or false.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FormMetadata><Id>" + id + "</Id><Key>" + number + "</Key><Name>" + name
                + "</Name><EntityId>" + id + "</EntityId><Items>" + items + "</Items>" + (pluginClass == null ? ""
                        : "<Plugins><Plugin><ClassName>" + pluginClass + "</ClassName><Enabled>" + enabled + "</Enabled></Plugin></Plugins>")
                + "</FormMetadata>";
    }

    /** The form of the tests: a toolbar (save, submit with an unsubmit menu), fields, a button and a plug-in. */
    public static String billForm(String amountName, boolean withButton, boolean pluginEnabled) {
        // bar_save and bar_submit sit under toolbar tb, the unsubmit menu item under bar_submit;
        // billno carries Lock 16, and btnok, with operation save, exists only when withButton is
        // true.
        String items = ap("tb", "toolbarap", "toolbar", "工具栏", null, null, null) + ap("b1", "bar_save", "baritem", "保存", "tb", "save", null)
                + ap("b2", "bar_submit", "baritem", "提交", "tb", "submit", null) + ap("m1", "bar_unsubmit", "menuitem", "撤销", "b2", "unsubmit", null)
                + ap("f1", "billno", "field", "单据编号", null, null, 16) + ap("f2", "amount", "field", amountName, null, null, null)
                + (withButton ? ap("k1", "btnok", "button", "确定", null, "save", null) : "");
        // Id, number and name are fixed, so each version built here is form01, differing only in
        // the amount name, the button and the plug-in state.
        return form("form01", "demo_bill", "演示单据", items, "kd.demo.BillPlugin", pluginEnabled);
    }

    public static String entity(String id, String number) {
        // Builds an entity on table t_demo_bill with field billno and the operations save and
        // audit, in that order.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><EntityMetadata><Id>" + id + "</Id><Key>" + number + "</Key><TableName>t_demo_bill</TableName>"
                + "<Items><EntityItem><Id>f1</Id><Key>billno</Key><Type>text</Type><FieldName>fbillno</FieldName></EntityItem></Items>"
                + "<Operations><Operation><Id>o1</Id><Key>save</Key><OperationType>save</OperationType></Operation>"
                + "<Operation><Id>o2</Id><Key>audit</Key><OperationType>audit</OperationType></Operation></Operations></EntityMetadata>";
    }

    public static void designForm(String id, String number, String appId, long version, String xml) {
        // The model type is always BillFormModel, and the entity id equals the form id.
        DB.execute(DBRoute.meta, "INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FMODELTYPE, FENTITYID, FBIZAPPID, FVERSION, FDATA) VALUES (?,?,?,?,?,?,?)",
                new Object[] {id, number, "BillFormModel", id, appId, version, xml});
    }

    public static void designEntity(String id, String number, String xml) {
        // The app id is always app01 and the version 1.
        DB.execute(DBRoute.meta, "INSERT INTO T_META_ENTITYDESIGN (FID, FNUMBER, FBIZAPPID, FVERSION, FDATA) VALUES (?,?,?,?,?)",
                new Object[] {id, number, "app01", 1, xml});
    }

    public static void runtime(String table, String number, String key, int type, String data) {
        // Writes one runtime row; callers pass a RuntimeMetaType value as the type.
        DB.execute(DBRoute.meta, "INSERT INTO " + table + " (FNUMBER, FKEY, FTYPE, FDATA) VALUES (?,?,?,?)", new Object[] {number, key, type, data});
    }
}
