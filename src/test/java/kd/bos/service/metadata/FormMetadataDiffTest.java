/*
 * Compares two logged versions of one bill form with compareFormMetadata and checks the JSON
 * result: a compatibility flag, a readable description and a list of typed diffs. Each logVersion
 * call replaces the design rows and then logs that version, so the log builds up while the design
 * tables hold only the latest version.
 */
package kd.bos.service.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;

public class FormMetadataDiffTest extends MetaTestCase {

    /**
     * Deletes and rewrites both design rows at the given version, then logs it; addMetaLog gets
     * 9000 plus the version, a distinct value per version.
     */
    private void logVersion(long version, String xml) {
        sql("DELETE FROM T_META_FORMDESIGN", "DELETE FROM T_META_ENTITYDESIGN");
        designForm("form01", "demo_bill", "app01", version, xml);
        designEntity("form01", "demo_bill", entity("form01", "demo_bill"));
        call("MetadataLogService", "addMetaLog", "form01", 1, 9000L + version, 1);
    }

    @Test
    public void comparesTwoLoggedVersions() {
        logVersion(3, billForm("金额", true, true));
        logVersion(4, billForm("合计金额", false, false));
        JSONObject diff = JSON.parseObject((String) call("MetadataService", "compareFormMetadata", "form01", 3L, 4L));
        assertEquals(false, diff.getBoolean("compatibility"));
        String desc = diff.getString("description");
        // The description starts with the form name; each change is indented by four spaces, its
        // details by eight, with CRLF line ends.
        assertTrue(desc, desc.startsWith("演示单据变更明细:\r\n"));
        assertTrue(desc, desc.contains("    金额(amount)控件属性变更明细:\r\n        属性:Name被修改\r\n"));
        assertTrue(desc, desc.contains("    控件:确定(btnok)被删除\r\n"));
        assertTrue(desc, desc.contains("        kd.demo.BillPlugin被禁用\r\n"));
        // Diff types come in this order: property change, control removal, plug-in enable change.
        assertEquals("[\"property_modify\",\"ctrl_remove\",\"plugin_enable\"]",
                JSON.toJSONString(JSON.parseArray(diff.getString("diffs")).stream().map(d -> ((JSONObject) d).getString("type")).toArray()));
    }

    @Test
    public void onlyKeyChangesRemovalsAndDisabledPluginsBreakCompatibility() {
        logVersion(1, billForm("金额", true, false));
        logVersion(2, billForm("合计金额", true, true));
        JSONObject diff = JSON.parseObject(new MetadataServiceImpl().compareFormMetadata("form01", 1, 2));
        // From version 1 to 2 the amount name changes and the plug-in is enabled, yet the result
        // stays compatible with a single diff.
        assertEquals(true, diff.getBoolean("compatibility"));
        assertEquals(1, diff.getJSONArray("diffs").size());
        // Changing the amount field's key gives a key_modify diff and breaks compatibility.
        logVersion(5, billForm("金额", true, false).replace("<Key>amount</Key>", "<Key>total</Key>"));
        diff = JSON.parseObject(new MetadataServiceImpl().compareFormMetadata("form01", 1, 5));
        assertEquals(false, diff.getBoolean("compatibility"));
        assertEquals("key_modify", diff.getJSONArray("diffs").getJSONObject(0).getString("type"));
        try {
            // Version 9 was never logged, so a KDException naming the form is thrown.
            new MetadataServiceImpl().compareFormMetadata("form01", 1, 9);
            fail();
        } catch (KDException e) {
            assertTrue(e.getMessage().contains("form01"));
        }
    }
}
