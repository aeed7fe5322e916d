/*
 * Checks the metadata log service against the log database. addMetaLog writes one operation header
 * per log id into T_LOG_METAOPERATE and one T_LOG_METAVERSION row per call. When isv.id is set as
 * in the second test, BOTP and schedule logging writes only once a system parameter forces it, and
 * blank ids and language files are skipped. cleanLog removes headers older than the kept months
 * together with every version row that has no header left. The column helper reads results back
 * for the assertions.
 */
package kd.bos.service.metadata.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.metadata.MetaTestCase;

public class MetadataLogServiceTest extends MetaTestCase {

    /**
     * Runs the query on DBRoute.log and collects the first column of every row as a string, in
     * result order. It returns an empty list when there are no rows.
     */
    private static List<String> column(String sql) {
        return DB.query(DBRoute.log, sql, rs -> {
            List<String> list = new java.util.ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    @Test
    public void addMetaLogWritesTheHeaderOnceAndAVersionRowPerCall() {
        // Designs form form01, numbered demo_bill, in app01 at version 3, together with its
        // entity, so the log calls have design metadata to load.
        designForm("form01", "demo_bill", "app01", 3, billForm("金额", true, true));
        designEntity("form01", "demo_bill", entity("form01", "demo_bill"));
        // The two overloads are called with the same log id 7001, the first with operate type 1
        // and the second with type 2.
        call("MetadataLogService", "addMetaLog", "form01", 1, 7001L, 1);
        call("MetadataLogService", "addMetaLog", "form01", "demo_bill", 2, 7001L, 1);
        // Only one header row exists and it keeps type 1, so the second call for id 7001 added no
        // header and did not overwrite the first.
        assertEquals(Arrays.asList("1"), column("select FOPERATETYPE from T_LOG_METAOPERATE where FID = 7001"));
        // Each call adds its own version row, taking the number, version and application from the
        // design rows.
        assertEquals(Arrays.asList("demo_bill|3|app01", "demo_bill|3|app01"),
                column("select FMETANUMBER || '|' || FVERSION || '|' || FBIZAPPID from T_LOG_METAVERSION where FID = 7001"));
        // The stored data is an XML document that wraps both design metas, with the inner form XML
        // escaped as text, as the &lt; entity shows.
        String data = column("select FDATA from T_LOG_METAVERSION where FID = 7001").get(0);
        assertTrue(data.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        assertTrue(data.contains("<DesignFormMeta>") && data.contains("<DesignEntityMeta>") && data.contains("&lt;FormMetadata&gt;"));
        // queryMetaIds returns one id per matching version row, so form01 appears twice and the
        // unknown id adds nothing.
        assertEquals(Arrays.asList("form01", "form01"), call("MetadataLogService", "queryMetaIds", Arrays.asList("form01", "other")));
    }

    @Test
    public void kingdeeEnvironmentsLogOnlyWhenForced() {
        System.setProperty("isv.id", "kingdee");
        MetadataLogServiceImpl service = new MetadataLogServiceImpl();
        // Under this isv.id and without the force flag, nothing reaches the header table.
        service.addBotpMetaLog("rule01", "botp_rule", "<Rule/>", 7, 7101L, "app01", "botp saved");
        assertTrue(column("select FID from T_LOG_METAOPERATE").isEmpty());
        // The system parameter row's data sets meta_log_force_add to true, after which both BOTP
        // and schedule logging write.
        sql("INSERT INTO t_bas_sysparameter (fsubsystem, fviewtypeid, forgid, fdata) VALUES ('application/bos/83bfebc800003dac', '15', 100000, '{\"meta_log_force_add\": true}')");
        service.addBotpMetaLog("rule01", "botp_rule", "<Rule/>", 7, 7101L, "app01", "botp saved");
        service.addScheduleDeployMetaLog("form01", "demo_bill", "<Schedule/>", 8, 7102L, "app01", "scheduled");
        // Headers record the ISV and the content text, while version rows keep the data string
        // exactly as it was passed.
        assertEquals(Arrays.asList("kingdee|botp saved", "kingdee|scheduled"),
                column("select FISV || '|' || FCONTENT from T_LOG_METAOPERATE order by FID"));
        assertEquals(Arrays.asList("<Rule/>", "<Schedule/>"), column("select FDATA from T_LOG_METAVERSION order by FID"));
        // a blank id or a language file is not logged
        service.addMetaLog("", "x", "<DeployMetadata/>", 2, 7103L, 1);
        // This data has Multilanguage set to true, so like the blank id it is skipped and the
        // count stays at the two rows from before.
        service.addMetaLog("form01", "demo_bill", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeployMetadata><Multilanguage>true</Multilanguage></DeployMetadata>", 2, 7104L, 1);
        assertEquals(2, column("select FID from T_LOG_METAOPERATE").size());
    }

    @Test
    public void cleanLogRemovesWhatIsOlderThanTheKeptMonths() {
        // The headers are dated 7 months, 6 months plus one day, and 5 months back, and version
        // row 41 points at header 4, which does not exist.
        sql("INSERT INTO T_LOG_METAOPERATE (FID, FOPERATETYPE, FOPERATETIME) VALUES (1, 1, DATEADD(MONTH, -7, CURRENT_TIMESTAMP)),"
                + " (2, 1, DATEADD(DAY, -1, DATEADD(MONTH, -6, CURRENT_TIMESTAMP))), (3, 1, DATEADD(MONTH, -5, CURRENT_TIMESTAMP))",
                "INSERT INTO T_LOG_METAVERSION (FENTRYID, FID, FMETAID) VALUES (11, 1, 'a'), (21, 2, 'b'), (31, 3, 'c'), (41, 4, 'orphan')");
        call("MetadataLogService", "cleanLog");
        // Only header 3 survives, so even one day past six months is too old. Version rows lose
        // their header and go, including the orphan row 41.
        assertEquals(Arrays.asList("3"), column("select FID from T_LOG_METAOPERATE"));
        assertEquals(Arrays.asList("c"), column("select FMETAID from T_LOG_METAVERSION"));
    }
}
