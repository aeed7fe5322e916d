/*
 * Exercises the deploy-package flow end to end on a test host. Helpers seed one cloud, one app and
 * an already-built form. They deploy a zipped metadata package through the deploy queue and make
 * package parameters with a fresh task id each. Each test then sends Before or After messages
 * through DeployPublisher and reads back single values with one(). The tests check the package
 * result rows, the tables Before creates, the runtime form rows the After rebuild writes (plain or
 * gray-group tables), the app runtime rows and the deploy log.
 */
package kd.bos.service.upgrade.after;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostTestCase;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.DeployPackageType;
import kd.bos.service.upgrade.DeployPublisher;
import kd.bos.service.upgrade.DeployServiceImpl;
import kd.bos.service.upgrade.deploy.extplugin.DeployBeforeArgs;
import kd.bos.service.upgrade.deploy.extplugin.DeployPluginProvider;
import kd.bos.service.upgrade.deploy.extplugin.IDeployMetaSubPlugin;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployState;

/** Deploy-package before and after: tables, gray tables, the rebuild of forms and apps. */
public class DeployPackageTest extends HostTestCase {

    /**
     * Gives the first column of the first row, or null when there is no row; a Clob is read as a
     * String so text columns such as FDATA and FCONTENT compare equal to String literals.
     */
    static Object one(String sql) {
        return DB.query(DBRoute.base, sql, rs -> rs.next() ? (rs.getObject(1) instanceof java.sql.Clob ? rs.getString(1) : rs.getObject(1)) : null);
    }

    /**
     * Each call draws a new global id as task id, so every message sent in one test gets its own
     * T_BAS_DEPLOYPACKAGE row; appGroup null means no gray group.
     */
    static DeployPackageParam param(DeployPackageType type, String appGroup) {
        DeployPackageParam p = new DeployPackageParam(DB.genGlobalLongId(), "1.0.3", "demo_isv", "demo");
        p.setType(type.getValue());
        p.setAppGroup(appGroup);
        return p;
    }

    /**
     * The design row carries a serialized FormMetadata with one field control, so the rebuild has
     * real data to build; a non-null parentId makes the form an extension of that id, and the
     * version is what the After assertions later find as FDATA.
     */
    static DesignFormMeta form(String id, String number, String parentId, long version) {
        FormMetadata fm = new FormMetadata();
        fm.setId(id);
        fm.setKey(number);
        fm.setName(new LocaleString("Form " + number));
        ControlAp ap = new ControlAp();
        ap.setId(id + "_1");
        ap.setKey("fnumber");
        ap.setType("field");
        fm.getItems().add(ap);
        DesignFormMeta d = new DesignFormMeta();
        d.setId(id);
        d.setNumber(number);
        d.setParentId(parentId);
        d.setVersion(version);
        d.setBizappId("app_a_id");
        d.setData(new DcxmlSerializer(new DomainModelBinder()).serializeToString(fm, null));
        return d;
    }

    /** Deploys, through the deploy queue, a package whose app_a carries two forms, an extension before its base. */
    static void deployMetadata(String id) throws IOException {
        DeployMetadata dm = new DeployMetadata();
        dm.setId(id);
        dm.setBizappId("app_a_id");
        // Form versions chosen here (1 for demo_a_ext, 3 for demo_item) are the FDATA values the
        // After tests expect for the runtime rows.
        dm.getDesignMetas().add(form("f_ext", "demo_a_ext", "f_item", 1));
        dm.getDesignMetas().add(form("f_item", "demo_item", null, 3));
        File dir = Files.createTempDirectory("dmpkg").toFile();
        // The manifest in deploy.json lists app_a's metadata path, which must match the entry name
        // written at the next entry, or the app's metadata would not be found in the zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "meta.zip")))) {
            out.putNextEntry(new ZipEntry("deploy.json"));
            out.write(("{\"product\": \"demo\", \"ver\": \"1.0\", \"iteration\": \"3\", \"apps\": [{\"name\": \"app_a\", "
                    + "\"metadata\": [\"app_a/app_a.app\"]}]}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("app_a/app_a.app"));
            out.write(new DcxmlSerializer(DeployMetadata.getDCBinder()).serializeToString(dm, null).getBytes(StandardCharsets.UTF_8));
        }
        // Points the file service at the temp directory so the name meta.zip passed below is found
        // there; cleared in finally so later tests run without it even when sending fails.
        System.setProperty("fileservice.root", dir.getPath());
        try {
            DeployPublisher.sendMessage(new DeployParam(DB.genGlobalLongId(), "1.0.3", "meta.zip"));
        } finally {
            System.clearProperty("fileservice.root");
        }
    }

    /**
     * Seeds the account, cloud cl1, app app_a_id in that cloud, and form demo_cfg whose design
     * version 2 equals its runtime FDATA '2'.
     */
    static void apps() {
        sql("INSERT INTO t_dc_account (faccountid, ftenantid, fname) VALUES ('acct1', 'tenant1', 'demo')",
                "INSERT INTO T_META_BIZCLOUD (FID, FNUMBER) VALUES ('cl1', 'demo_cloud')",
                "INSERT INTO T_META_BIZAPP (FID, FNUMBER, FBIZCLOUDID, FDBROUTE, FSEQ) VALUES ('app_a_id', 'app_a', 'cl1', 'sys', 1)",
                "INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FMODELTYPE, FBIZAPPID, FVERSION) VALUES ('f_cfg', 'demo_cfg', 'BaseFormModel', 'app_a_id', 2)",
                "INSERT INTO T_META_FORM (FNUMBER, FKEY, FTYPE, FDATA) VALUES ('demo_cfg', 'demo_cfg', 6, '2')");
    }

    @Test
    public void beforeCreatesTheTablesAndRecordsThePackage() {
        DeployPackageParam p = param(DeployPackageType.Before, null);
        DeployPublisher.sendDeployPackageMessage(p);
        // FRESULT '1' on this task's row records the package as handled.
        assertEquals("1", one("select FRESULT from T_BAS_DEPLOYPACKAGE where FID = " + p.getTaskId() + " and FTYPE = '1'"));
        for (String table : new String[] {"T_BAS_GRAYINFO", "T_BAS_GRAYAPP", "T_META_GRAYMETA", "T_BAS_VERSIONCAPTION"}) {
            assertTrue(table, DB.exitsTable(DBRoute.meta, table));
        }
        assertTrue(DB.existColumn(DBRoute.meta, "T_META_FORMDESIGN_L", "FVERSION"));
    }

    @Test
    public void afterRebuildsTheFormsBehindAndThePendingApps() throws Exception {
        apps();
        deployMetadata("app_a_id");
        // A Before message goes first, as in a real deployment, so the tables and columns it
        // creates exist when After runs.
        DeployPublisher.sendDeployPackageMessage(param(DeployPackageType.Before, null));
        DeployPackageParam after = param(DeployPackageType.After, null);
        DeployPublisher.sendDeployPackageMessage(after);
        assertEquals("1", one("select FRESULT from T_BAS_DEPLOYPACKAGE where FID = " + after.getTaskId()));
        // Progress is read back through the service by task id and must reach 100 once the After
        // message has been handled.
        assertEquals(100, new DeployServiceImpl().excuteStatus(after.getTaskId()).get("progress"));
        assertEquals("3", one("select FDATA from T_META_FORM where FNUMBER = 'demo_item' and FTYPE = 6"));
        assertEquals("1", one("select FDATA from T_META_FORM where FNUMBER = 'demo_a_ext' and FTYPE = 6"));
        // demo_cfg starts with one runtime row at its design version, and this checks the rebuild
        // leaves exactly one row for it.
        assertEquals(1L, ((Number) one("select count(*) from T_META_FORM where FNUMBER = 'demo_cfg'")).longValue());
        // The cloud number comes from the seeded cloud cl1 that app_a belongs to.
        assertEquals("demo_cloud", one("select FCLOUDNUM from T_META_APPRUNTIME where FAPPID = 'app_a'"));
        assertTrue(((String) one("select FCONTENT from T_BAS_DEPLOYPACKAGE where FID = " + after.getTaskId()))
                .contains("demo_item:Form demo_item BUILD SUCCESSFUL"));
        // again: nothing is behind and no app is pending
        DeployPackageParam again = param(DeployPackageType.After, null);
        // A second After right after the first should find no form and no app left to rebuild,
        // which the package content reports as a count of 0.
        DeployPublisher.sendDeployPackageMessage(again);
        assertEquals("1", one("select FRESULT from T_BAS_DEPLOYPACKAGE where FID = " + again.getTaskId()));
        assertTrue(((String) one("select FCONTENT from T_BAS_DEPLOYPACKAGE where FID = " + again.getTaskId())).contains("\"count\":0"));
    }

    @Test
    public void aRebuildOfGivenAppsLeavesTheOtherPendingAppsPending() {
        apps();
        // Marks app_a and app_b pending; the first call rebuilds only the listed app_a, so the
        // Deploy call sees {app_b} and reports a count of 1.
        DeployPackageApp.addAfterRebuildApps(new HashSet<>(Arrays.asList("app_a", "app_b")));
        DeployPackageParam p = param(DeployPackageType.After, null);
        p.addAppList(Arrays.asList("app_a"));
        DeployPackageApp app = new DeployPackageApp();
        app.rebuildAllAppMeta(p, null, new DeployState(p.getTaskId()), RebuildType.RebuildAllApp);
        assertEquals(1, app.rebuildAllAppMeta(p, null, new DeployState(p.getTaskId()), RebuildType.Deploy).get("count"));
    }

    @Test
    public void aGrayGroupIsRebuiltIntoItsOwnTables() throws Exception {
        apps();
        deployMetadata("app_a_id");
        DeployPackageParam before = param(DeployPackageType.Before, "g1");
        // With every app gray for group g1, the following rebuild targets the _G1 tables instead
        // of the plain ones.
        before.setAllAppGray(true);
        DeployPublisher.sendDeployPackageMessage(before);
        assertEquals("g1", one("select FAPPGROUP from T_BAS_GRAYAPP where FAPPID = 'app_a_id'"));
        // the rebuild message may come as a map of the parameters
        Map<String, Object> message = new HashMap<>();
        message.put("taskId", DB.genGlobalLongId());
        message.put("ver", "1.0.3");
        message.put("pkName", "demo");
        message.put("isv", "demo_isv");
        message.put("type", (int) DeployPackageType.After.getValue());
        message.put("appGroup", "g1");
        DeployPublisher.sendRebuildMessage(message);
        assertEquals("1", one("select FRESULT from T_BAS_DEPLOYPACKAGE where FID = " + message.get("taskId")));
        // Demo_item's runtime row lands in T_META_FORM_G1 with FDATA equal to its design version
        // 3, while the plain T_META_FORM gets none (next line).
        assertEquals("3", one("select FDATA from T_META_FORM_G1 where FNUMBER = 'demo_item' and FTYPE = 6"));
        assertEquals(0L, ((Number) one("select count(*) from T_META_FORM where FNUMBER = 'demo_item'")).longValue());
        assertEquals("app_a_id", one("select FID from T_META_APPRUNTIME_G1 where FAPPID = 'app_a'"));
        // The start of consuming this task must be logged once, keyed by the task id and the
        // version 1.0.3.
        assertTrue(DB.query(DBRoute.log, "select count(*) from T_LOG_DEPLOY where FPACKAGEID = ? and FVER = '1.0.3' "
                + "and FCONTENT like '%deployPackage开始消费%'", new Object[] {message.get("taskId")}, rs -> rs.next() && rs.getInt(1) == 1));
    }

    /**
     * Only id and parent id matter to the batching under test.
     */
    static BuildFormDesignMeta meta(String id, String parentId) {
        BuildFormDesignMeta m = new BuildFormDesignMeta();
        m.setId(id);
        m.setParentId(parentId);
        return m;
    }

    @Test
    public void rebuildBatchesAreCutRootsFirstForAtMostThreeNodes() {
        List<BuildFormDesignMeta> metas = Arrays.asList(meta("c1", "r1"), meta("r1", null), meta("c2", "r2"), meta("r2", null),
                meta("c3", "r1"), meta("r3", " "), meta("c4", "r2"));
        DeployPackageParam p = param(DeployPackageType.After, "g1");
        List<BuildTaskGroup> groups = RebuildStrategy.getTaskGroup(metas, p);
        List<String> order = new ArrayList<>();
        for (BuildTaskGroup g : groups) {
            for (BuildFormDesignMeta m : g.getMetas()) {
                order.add(m.getId());
            }
            // Each batch carries the package's task id and app group so it can be dispatched
            // alone.
            assertEquals(p.getTaskId(), g.getTaskId());
            assertEquals("g1", g.getAppGroup());
        }
        assertEquals(3, groups.size());
        assertEquals(3, groups.get(0).getMetas().size());
        assertEquals(1, groups.get(2).getMetas().size());
        assertEquals(Arrays.asList("r1", "r2", "r3", "c1", "c3", "c2", "c4"), order);
        assertTrue(groups.get(0).getDispatchTaskId() != groups.get(1).getDispatchTaskId());
        // An empty list yields no batch at all.
        assertEquals(0, RebuildStrategy.getTaskGroup(new ArrayList<>(), p).size());
    }

    /** A deploy plug-in that cancels the metadata of id "cancel_me". */
    public static class CancelPlugin implements IDeployMetaSubPlugin {
        @Override
        public void beforeDeploy(DeployBeforeArgs args) {
            // Only metadata whose id is cancel_me is cancelled; any other passes untouched.
            if ("cancel_me".equals(args.getDeployMetadata().getId())) {
                args.setCancel(true);
                args.setMessage("not now");
            }
        }
    }

    @Test
    public void aDeployPluginCanCancelThePackagesMetadata() throws Exception {
        // Registers the plug-in before deploying so the deploy of cancel_me consults it.
        DeployPluginProvider.addPlugin(IDeployMetaSubPlugin.class, CancelPlugin.class);
        apps();
        deployMetadata("cancel_me");
        // The cancelled package writes no design row for its forms.
        assertEquals(null, one("select FID from T_META_FORMDESIGN where FID = 'f_item'"));
        // The deploy itself is still recorded with result 1, and the plug-in's message reaches the
        // deploy log once.
        assertEquals("1", one("select FRESULT from T_BAS_DEPLOYINFO where FNAME = 'demo'"));
        assertTrue(DB.query(DBRoute.log, "select count(*) from T_LOG_DEPLOY where FCONTENT like '%not now%'",
                rs -> rs.next() && rs.getInt(1) == 1));
    }
}
