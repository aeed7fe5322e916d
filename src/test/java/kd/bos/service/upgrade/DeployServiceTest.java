/*
 * Tests deploying packages of SQL, JSON batch and XML scripts, both through the web API and
 * through the deploy queue. Each test writes zip packages into a temporary folder, which is also
 * set as the file service root. Every package holds a deploy.json manifest that lists two apps and
 * their script paths. A deploy runs either through DeployServiceWebApiPlugin, polled by task id,
 * or through DeployPublisher. The tests then check the demo tables and the result records in
 * T_BAS_DEPLOYINFO and its ENTRY and DETAIL tables. Setup inserts the account row, and teardown
 * clears the properties and the MC profile that single tests set.
 */
package kd.bos.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServer;
import kd.bos.host.HostTestCase;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.util.ConfigurationUtil;

/** DM package deploy: the web API and the deploy queue, on packages built here. */
public class DeployServiceTest extends HostTestCase {

    /**
     * Two statements split by GO, each guarded so that running the script again does not fail on
     * an existing table.
     */
    static final String TABLES = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_DEMO_ITEM')\n"
            + "CREATE TABLE T_DEMO_ITEM (FID BIGINT NOT NULL PRIMARY KEY, FNUMBER VARCHAR(30),\n"
            + "  FPRICE DECIMAL(19,4), FCREATETIME DATETIME)\nGO\n"
            + "CREATE TABLE IF NOT EXISTS T_DEMO_CFG (FID BIGINT NOT NULL PRIMARY KEY, FKEY VARCHAR(50))\nGO\n";
    /**
     * Statements end with ';', and the second INSERT spans two lines. The leading DELETE leaves
     * exactly rows 1 and 2 after any run.
     */
    static final String ROWS = "-- rows\nDELETE FROM T_DEMO_ITEM WHERE FID IN (1, 2);\n"
            + "INSERT INTO T_DEMO_ITEM (FID, FNUMBER, FPRICE) VALUES (1, 'A001', 10.5);\n"
            + "INSERT INTO T_DEMO_ITEM (FID, FNUMBER, FPRICE)\n  VALUES (2, 'A002', 20);\n";
    /**
     * Typed columns drive how each parameter is bound. %s is filled with the create time of row
     * 10, whose price is null, and delParams removes row 10 before the insert.
     */
    static final String BATCH = "[{\"columns\": \"fid,fnumber,fprice:decimal,fcreatetime:date\",\n"
            + " \"insertSql\": \"INSERT INTO T_DEMO_ITEM (FID, FNUMBER, FPRICE, FCREATETIME) VALUES (?, ?, ?, ?)\",\n"
            + " \"deleteSql\": \"DELETE FROM T_DEMO_ITEM WHERE FID = ?\", \"delParams\": [[10]],\n"
            + " \"insParams\": [[10, \"B010\", null, \"%s\"]]}]";
    /**
     * FENABLE must exist before the XML rows run, since row 2 of XML sets it. Row 1 leaves it out
     * and so takes the default '1'.
     */
    static final String ALTER = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_DEMO_CFG' "
            + "AND KSQL_COL_NAME = 'FENABLE')\nALTER TABLE T_DEMO_CFG ADD (FENABLE CHAR(1) DEFAULT '1' NOT NULL)\nGO\n";
    static final String XML = "<preinsdata><table name=\"T_DEMO_CFG\" pk=\"FID\">"
            + "<row><FID>1</FID><FKEY>page.size</FKEY></row><row><FID>2</FID><FKEY>theme</FKEY><FENABLE>0</FENABLE></row>"
            + "</table></preinsdata>";

    /**
     * Fresh for each test; it holds every zip built and serves as the file service root.
     */
    File dir;

    @Before
    public void account() throws IOException {
        sql("INSERT INTO t_dc_account (faccountid, ftenantid, fname) VALUES ('acct1', 'tenant1', 'demo')");
        dir = Files.createTempDirectory("dmpkg").toFile();
        // With the root set here, a bare file name such as demo.zip given as the package URL is
        // found in dir.
        System.setProperty("fileservice.root", dir.getPath());
    }

    @After
    public void settings() {
        System.clearProperty("kd.deployapi.execdeprecatedmethod");
        System.clearProperty("fileservice.root");
        // Setting null clears the MC validation profile that only the version test turns on.
        ConfigurationUtil.set("mc.system.profile", null);
    }

    /** The manifest of a package of the product "demo": two apps, the second with the alter and the xml. */
    static String manifest(String ver, String iteration, String appA, String appB) {
        return "{\"product\": \"demo\", \"isv\": \"demo_isv\", \"ver\": \"" + ver + "\", \"iteration\": \"" + iteration
                + "\", \"uid\": \"u1\", \"apps\": [{\"name\": \"app_a\", \"scripts\": [" + appA + "]},"
                + " {\"name\": \"app_b\", \"scripts\": [" + appB + "]}]}";
    }

    /**
     * The schema script is split on GO, and the two preinsdata scripts run on the sys database
     * key; APP_B's XML names no key.
     */
    static final String APP_A = "{\"path\": \"app_a/dbschema/a_1.sql\", \"separator\": \"GO\"},"
            + " {\"path\": \"app_a/preinsdata/a_2.sql\", \"dbKey\": \"sys\"},"
            + " {\"path\": \"app_a/preinsdata/a_3.json\", \"dbKey\": \"sys\"}";
    static final String APP_B = "{\"path\": \"app_b/dbschema/b_1.sql\", \"separator\": \"GO\"},"
            + " {\"path\": \"app_b/preinsdata/b_2.xml\"}";

    /** A zip in the test folder of the given entries (path, content, path, content...). */
    File zip(String name, String... entries) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in path and content pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    File demoPackage(String name, String date) throws IOException {
        // The full package: five scripts, with date filled into the batch JSON. Callers pass the
        // date with two spaces before the time, the form the batch reader accepts.
        return zip(name, "deploy.json", manifest("1.0", "2", APP_A, APP_B), "app_a/dbschema/a_1.sql", TABLES,
                "app_a/preinsdata/a_2.sql", ROWS, "app_a/preinsdata/a_3.json", String.format(BATCH, date),
                "app_b/dbschema/b_1.sql", ALTER, "app_b/preinsdata/b_2.xml", XML);
    }

    static Object one(String sql) {
        // Answers the first column of the first row, or null when there is no row.
        return DB.query(DBRoute.base, sql, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /**
     * Keys and values alternate, and each key must be a String.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> web(String type, Map<String, Object> params) {
        // A call that returns a failed result fails the test with its message. Some refusals throw
        // KDException instead, before the assert.
        ApiResult r = new DeployServiceWebApiPlugin().doCustomService(map("type", type, "params", params));
        assertTrue(r.getMessage(), r.getSuccess());
        return (Map<String, Object>) r.getData();
    }

    /** Deploys through the deploy queue, as MC does, and answers the task's status. */
    static Map<String, Object> consume(String dmUrl, int category) {
        // The version 1.0.2 is compared with the version already deployed; a lower one is refused,
        // as the version test shows.
        DeployParam param = new DeployParam(DB.genGlobalLongId(), "1.0.2", dmUrl);
        param.setCategory(category);
        DeployPublisher.sendMessage(param);
        // Tests read the status right after sendMessage returns and expect a final one: "1" on
        // success and "0" on failure. The progress test shows "2" while a task is still running.
        return new DeployServiceImpl().excuteStatus(param.getTaskId());
    }

    static long count(String table) {
        // table may carry a where clause, as in count("T_BAS_DEPLOYINFODETAIL where FRESULT =
        // '1'").
        return ((Number) one("select count(*) from " + table)).longValue();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void webApiDeploysThePackageAndReportsProgress() throws Exception {
        demoPackage("demo.zip", "2024-03-05  08:30:00");
        // The upload type of the web API is refused unless this setting is true.
        System.setProperty("kd.deployapi.execdeprecatedmethod", "true");
        HttpServer server = FileServer.start(0, dir);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/demo.zip";
            // "u" starts the deploy and returns taskid, "s" and "p" report status and progress,
            // and "l" returns the log lines after logid.
            String taskId = String.valueOf(web("u", map("dmurl", url, "ver", "1.0.2")).get("taskid"));
            Map<String, Object> s = web("s", map("taskid", taskId, "logid", "0"));
            // Polls at most 100 times, 100 ms apart, about 10 seconds, until the status is final.
            for (int i = 0; i < 100 && !"1".equals(s.get("status")) && !"0".equals(s.get("status")); i++) {
                Thread.sleep(100);
                s = web("p", map("taskid", taskId, "logid", "0"));
            }
            assertEquals("1", s.get("status"));
            assertEquals(100, s.get("progress"));
            Map<String, Object> logs = web("l", map("taskid", taskId, "logid", "0"));
            assertTrue(((List<Object>) logs.get("logs")).size() > 10);
            // Asking again from the logid the first call returned yields no lines, so logid marks
            // how far the log was read.
            assertEquals(0, ((List<Object>) web("l", map("taskid", taskId, "logid", String.valueOf(logs.get("logid")))).get("logs")).size());
        } finally {
            server.stop(0);
        }
        // Three rows: 1 and 2 from ROWS and 10 from the batch JSON.
        assertEquals(3L, count("T_DEMO_ITEM"));
        // DECIMAL(19,4) gives 10.5 a scale of 4, and BigDecimal.equals compares scale, so the
        // expected value is 10.5000.
        assertEquals(new BigDecimal("10.5000"), one("select FPRICE from T_DEMO_ITEM where FID = 1"));
        assertEquals(Timestamp.valueOf("2024-03-05 08:30:00"), one("select FCREATETIME from T_DEMO_ITEM where FID = 10"));
        assertEquals("0", one("select FENABLE from T_DEMO_CFG where FID = 2"));
        // One deploy record for product, version and iteration, two app entries that succeeded,
        // and one detail row for each of the five scripts.
        assertEquals("1", one("select FRESULT from T_BAS_DEPLOYINFO where FNAME = 'demo' and FVER = '1.0' and FITERATION = '2'"));
        assertEquals(2L, count("T_BAS_DEPLOYINFOENTRY where FRESULT = '1'"));
        assertEquals(5L, count("T_BAS_DEPLOYINFODETAIL"));
    }

    @Test
    public void consumerDeploysAndADeployAgainSkipsExecutedScripts() throws Exception {
        demoPackage("demo.zip", "2024-03-05  08:30:00");
        assertEquals("1", consume("demo.zip", 0).get("status"));
        sql("DELETE FROM T_DEMO_ITEM");
        // Every script is recorded as run, so the second deploy runs none of them: the deleted
        // rows stay gone and no detail row is added. Each deploy adds its own successful deploy
        // record.
        Map<String, Object> again = consume("demo.zip", 0);
        assertEquals("1", again.get("status"));
        assertEquals(0L, count("T_DEMO_ITEM"));
        assertEquals(5L, count("T_BAS_DEPLOYINFODETAIL"));
        assertEquals(2L, count("T_BAS_DEPLOYINFO where FRESULT = '1'"));
    }

    @Test
    public void oldScriptRecordsAreMovedBeforeTheDeploy() throws Exception {
        // A script record of an older package in T_BAS_SQLVERSION is moved into a deploy record
        // named after its PKNAME, with an ISV of a single space, and into a detail row.
        sql("INSERT INTO T_BAS_SQLVERSION (FID, FVER, FFILENAME, EXECTIME, FAPPID, PKNAME) VALUES (1, '1.0', 'x_1.sql', '2020-01-01 00:00:00', 'bos-app_x', 'old')");
        demoPackage("demo.zip", "2024-03-05  08:30:00");
        assertEquals("1", consume("demo.zip", 0).get("status"));
        assertEquals(" ", one("select FISV from T_BAS_DEPLOYINFO where FNAME = 'old'"));
        assertEquals(1L, count("T_BAS_DEPLOYINFODETAIL where FFILENAME = 'x_1.sql'"));
    }

    static String log(long taskId) {
        StringBuilder sb = new StringBuilder();
        // Joins the contents of the task's log lines from the start.
        for (Object row : (List<?>) new DeployServiceImpl().getLogs(taskId, 0).get("logs")) {
            sb.append(((Map<?, ?>) row).get("content")).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void categoryBitsAndBigTablePackChooseTheScripts() throws Exception {
        // The replace matches both sys entries, so a_2 and a_3 become big-table scripts.
        zip("demo.zip", "deploy.json", manifest("1.0", "2", APP_A.replace("\"dbKey\": \"sys\"}", "\"dbKey\": \"sys\", \"bigTable\": true}"), APP_B),
                "app_a/dbschema/a_1.sql", TABLES, "app_a/preinsdata/a_2.sql", ROWS, "app_a/preinsdata/a_3.json",
                String.format(BATCH, "2024-03-05  08:30:00"), "app_b/dbschema/b_1.sql", ALTER, "app_b/preinsdata/b_2.xml", XML);
        // 0x8: the dbschema .sql files (and the xml, which no bit filters)
        assertEquals("1", consume("demo.zip", 0x8).get("status"));
        // The category ran a_1, b_1 and the XML: no item rows, two config rows and three detail
        // rows.
        assertEquals(0L, count("T_DEMO_ITEM"));
        assertEquals(2L, count("T_DEMO_CFG"));
        assertEquals(3L, count("T_BAS_DEPLOYINFODETAIL"));
        // a big-table pack: only the big-table scripts, whatever the category
        DeployParam param = new DeployParam(DB.genGlobalLongId(), "1.0.2", "demo.zip");
        // No category is set; the big-table flag alone picks a_2 and a_3, adding three item rows
        // and two detail rows, and the log names a_1.sql as skipped.
        param.setBigTablePack(true);
        DeployPublisher.sendMessage(param);
        assertEquals(3L, count("T_DEMO_ITEM"));
        assertEquals(5L, count("T_BAS_DEPLOYINFODETAIL"));
        assertTrue(log(param.getTaskId()).contains("a_1.sql，非大表脚本"));
        // 0x10: the preinsdata .sql files; those already run are skipped
        sql("DELETE FROM T_DEMO_ITEM");
        // a_2 and a_3 already have detail rows, so the preinsdata category runs neither and the
        // table stays empty.
        assertEquals("1", consume("demo.zip", 0x10).get("status"));
        assertEquals(0L, count("T_DEMO_ITEM"));
        assertEquals(5L, count("T_BAS_DEPLOYINFODETAIL"));
    }

    @Test
    public void aScriptErrorStopsTheDeployOnlyAtLevelError() throws Exception {
        // Matches a_2's entry inside APP_A, so errorLevel is added to that script only.
        String bad = "app_a/preinsdata/a_2.sql\", \"dbKey\": \"sys\"";
        for (String level : new String[] {"error", "warn"}) {
            // a_2 inserts into a column that T_DEMO_ITEM lacks, so it always fails.
            zip("bad.zip", "deploy.json", manifest("1.0", "2", APP_A.replace(bad, bad + ", \"errorLevel\": \"" + level + "\""), APP_B),
                    "app_a/dbschema/a_1.sql", TABLES, "app_a/preinsdata/a_2.sql", "INSERT INTO T_DEMO_ITEM (FID, FNOPE) VALUES (1, 2);\n",
                    "app_a/preinsdata/a_3.json", String.format(BATCH, "2024-03-05  08:30:00"), "app_b/dbschema/b_1.sql", ALTER,
                    "app_b/preinsdata/b_2.xml", XML);
            // Either level ends the deploy with status 0.
            assertEquals(level, "0", consume("bad.zip", 0).get("status"));
        }
        // "error": the deploy ends at a_2; "warn": a_3 and app_b run, a_2 stays unrecorded and the result stays 0
        assertEquals(1L, count("T_DEMO_ITEM"));
        assertEquals(2L, count("T_DEMO_CFG"));
        assertEquals(0L, count("T_BAS_DEPLOYINFODETAIL where FFILENAME = 'a_2.sql'"));
        // Four details: a_1 from the "error" run, plus a_3, b_1 and b_2 from the "warn" run, where
        // a_1 was skipped as already run. The one item row is row 10 from a_3.
        assertEquals(4L, count("T_BAS_DEPLOYINFODETAIL"));
        assertEquals(2L, count("T_BAS_DEPLOYINFO where FRESULT = '0'"));
        assertEquals(1L, count("T_BAS_DEPLOYINFOENTRY where FAPPID = 'app_b' and FRESULT = '2'"));
    }

    @Test
    public void aLastStatementWithoutSeparatorRunsAndAMissingScriptFails() throws Exception {
        // app_b lists b_0.sql, which the zip lacks. ROWS loses its final ";\n", so its last INSERT
        // has no terminator.
        zip("demo.zip", "deploy.json", manifest("1.0", "2", APP_A, "{\"path\": \"app_b/dbschema/b_0.sql\"}, " + APP_B),
                "app_a/dbschema/a_1.sql", TABLES, "app_a/preinsdata/a_2.sql", ROWS.substring(0, ROWS.length() - 2),
                "app_a/preinsdata/a_3.json", String.format(BATCH, "2024-03-05  08:30:00"), "app_b/dbschema/b_1.sql", ALTER,
                "app_b/preinsdata/b_2.xml", XML);
        consume("demo.zip", 0);
        // Three rows means the unterminated last INSERT still ran.
        assertEquals(3L, count("T_DEMO_ITEM"));
        assertEquals(0L, count("T_BAS_DEPLOYINFODETAIL where FFILENAME = 'b_0.sql'"));
        // The missing script fails app_b with result 0 and leaves no detail row for it.
        assertEquals(1L, count("T_BAS_DEPLOYINFOENTRY where FAPPID = 'app_b' and FRESULT = '0'"));
    }

    @Test
    public void aFailedMessageMarksNoEarlierTaskFailed() throws Exception {
        demoPackage("demo.zip", "2024-03-05  08:30:00");
        DeployConsumer consumer = new DeployConsumer();
        DeployParam param = new DeployParam(DB.genGlobalLongId(), "1.0.2", "demo.zip");
        // The consumer is driven directly. A second message that is not a DeployParam must not
        // change the result the first task recorded.
        consumer.onMessage(param, "m1", false, id -> { });
        consumer.onMessage("not a deploy message", "m2", false, id -> { });
        assertEquals("1", new DeployServiceImpl().excuteStatus(param.getTaskId()).get("status"));
    }

    @Test
    public void batchJsonTakesDatesWithTwoSpacesAndNullDecimalsAsZero() throws Exception {
        // Only a_1 and the batch JSON, with no scripts for app_b.
        String pkg = manifest("1.0", "2", "{\"path\": \"app_a/dbschema/a_1.sql\", \"separator\": \"GO\"},"
                + " {\"path\": \"app_a/preinsdata/a_3.json\", \"dbKey\": \"sys\"}", "");
        zip("one.zip", "deploy.json", pkg, "app_a/dbschema/a_1.sql", TABLES, "app_a/preinsdata/a_3.json",
                String.format(BATCH, "2024-03-05 08:30:00"));
        // A single space between date and time is not accepted, so the batch fails and inserts
        // nothing.
        assertEquals("0", consume("one.zip", 0).get("status"));
        assertEquals(0L, count("T_DEMO_ITEM"));
        zip("two.zip", "deploy.json", pkg, "app_a/dbschema/a_1.sql", TABLES, "app_a/preinsdata/a_3.json",
                String.format(BATCH, "2024-12-31  23:59:58"));
        assertEquals("1", consume("two.zip", 0).get("status"));
        assertEquals(Timestamp.valueOf("2024-12-31 23:59:58"), one("select FCREATETIME from T_DEMO_ITEM"));
        // compareTo ignores scale, so a null decimal stored as zero matches at any scale.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) one("select FPRICE from T_DEMO_ITEM")));
    }

    @Test
    public void theWebApiSettingLowerVersionsAndMcValidationStopTheDeploy() throws Exception {
        try {
            // Without the deprecated-method setting the upload throws KDException, so the assert
            // inside web() is never reached.
            web("u", map("dmurl", "demo.zip", "ver", "1.0.2"));
            fail();
        } catch (KDException e) {
            assertTrue(e.getMessage().contains("deprecated"));
        }
        demoPackage("demo.zip", "2024-03-05  08:30:00");
        assertEquals("1", consume("demo.zip", 0).get("status"));
        // The manifest alone is enough, since the lower version 1.0.1 is refused before any script
        // runs; the log names the deployed 1.0.2.
        zip("old.zip", "deploy.json", manifest("1.0", "1", APP_A, APP_B));
        DeployParam param = new DeployParam(DB.genGlobalLongId(), "1.0.1", "old.zip");
        DeployPublisher.sendMessage(param);
        assertEquals("0", new DeployServiceImpl().excuteStatus(param.getTaskId()).get("status"));
        assertTrue(log(param.getTaskId()).contains("低于已部署版本1.0.2"));
        // with the MC check on, the MC stand-in refuses and nothing runs
        ConfigurationUtil.set("mc.system.profile", "{\"validate\": true}");
        // Dropping the table makes it visible whether a_1 ran, because a_1 would create it again.
        sql("DROP TABLE T_DEMO_ITEM");
        param = new DeployParam(DB.genGlobalLongId(), "1.0.2", "demo.zip");
        DeployPublisher.sendMessage(param);
        assertEquals("0", new DeployServiceImpl().excuteStatus(param.getTaskId()).get("status"));
        assertTrue(log(param.getTaskId()).contains("MC refuses"));
        assertTrue(!DB.exitsTable(DBRoute.base, "T_DEMO_ITEM"));
    }

    @Test
    public void progressCountsEachAppOnceAndOnlyFinishReachesAHundred() {
        DeployInfo info = new DeployInfo();
        DeployAppInfo done = new DeployAppInfo("a", "a");
        // A progress of 1 marks app a as complete, while b finishes one of its two scripts, 0.5.
        // Their mean, (1 + 0.5) / 2, gives 0.75.
        done.setProgVal(BigDecimal.ONE);
        DeployAppInfo half = new DeployAppInfo("b", "b");
        for (int i = 0; i < 2; i++) {
            half.getScriptInfoList().add(new DeployScriptInfo());
        }
        half.getScriptInfoList().get(0).finish();
        info.addApp(done);
        info.addApp(half);
        assertEquals(0, new BigDecimal("0.75").compareTo(info.getProgVal()));
        long taskId = DB.genGlobalLongId();
        // The state is keyed by task id, and excuteStatus reads it: 0.75 shows as 75 with status
        // "2".
        DeployState state = new DeployState(taskId);
        state.setProgress(info.getProgVal());
        assertEquals(75, new DeployServiceImpl().excuteStatus(taskId).get("progress"));
        assertEquals("2", new DeployServiceImpl().excuteStatus(taskId).get("status"));
        // Adding 0.5 to 0.75 would pass 1, yet progress stops at "99", and setting 1 does too.
        // Only finish() reports 100.
        state.addProgress(new BigDecimal("0.5"));
        assertEquals("99", state.getPropgress());
        state.setProgress(BigDecimal.ONE);
        assertEquals("99", state.getPropgress());
        state.finish();
        assertEquals(100, new DeployServiceImpl().excuteStatus(taskId).get("progress"));
    }
}
