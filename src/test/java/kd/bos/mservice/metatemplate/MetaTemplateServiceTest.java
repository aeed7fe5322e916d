/*
 * Checks the template services behind the designer. MetaFragmentTemplateService builds a tree of
 * enabled fragment groups that hold enabled fragments, drops groups with nothing under them at
 * every level, and returns a fragment's stored design data or an empty string.
 * MetaSchemeTemplateService returns the scheme templates of one control type, grouped by title.
 * Within a group, items with a positive order come first in ascending order and items with order
 * zero come last. Each test inserts its own rows into a fresh database.
 */
package kd.bos.mservice.metatemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostTestCase;

public class MetaTemplateServiceTest extends HostTestCase {

    private static void categories() {
        // The group tree has g1 with leaves g1_1 (order 2) and g1_2 (order 1), an empty top group
        // g2, a group g3 whose only child is empty, g0 ordered first and a disabled g9. Among the
        // fragments, a card and a disabled one sit in g1_1, a form with NULL data sits in g0, and
        // one sits in g9.
        sql("INSERT INTO T_META_FRAGTPLCAT (FID, FNUMBER, FNAME, FLONGNUMBER, FLEVEL, FISLEAF, FPARENTID, FORDER, FENABLE) VALUES"
                + " (1, 'g1', 'Layouts', 'g1', 1, '0', 0, 1, '1'), (2, 'g1_1', 'Cards', 'g1.g1_1', 2, '1', 1, 2, '1'),"
                + " (3, 'g1_2', 'Empty', 'g1.g1_2', 2, '1', 1, 1, '1'), (4, 'g2', 'Empty top', 'g2', 1, '1', 0, 3, '1'),"
                + " (5, 'g3', 'Empty child only', 'g3', 1, '0', 0, 4, '1'), (6, 'g3_1', 'Empty child', 'g3.g3_1', 2, '1', 5, 1, '1'),"
                + " (7, 'g0', 'Forms', 'g0', 1, '1', 0, 0, '1'), (8, 'g9', 'Disabled', 'g9', 1, '1', 0, 5, '0')",
                "INSERT INTO T_META_FRAGTPL (FID, FNUMBER, FNAME, FGROUPID, FSRC, FDATA_TAG, FENABLE) VALUES"
                        + " (11, 'frag_card', 'Card', 2, 'card.png', '{\"type\":\"card\"}', '1'),"
                        + " (12, 'frag_off', 'Off', 2, 'off.png', '{\"type\":\"off\"}', '0'),"
                        + " (13, 'frag_form', 'Form', 7, 'form.png', NULL, '1'), (14, 'frag_lost', 'Lost', 8, 'lost.png', '{}', '1')");
    }

    private static List<String> groupIds(JSONArray nodes) {
        // Collects the groupId of each node in order; a null array gives an empty list.
        List<String> ids = new ArrayList<>();
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            ids.add(nodes.getJSONObject(i).getString("groupId"));
        }
        return ids;
    }

    @Test
    public void fragmentGroupTreeAndFragmentMetadata() {
        categories();
        JSONArray tree = JSON.parseArray((String) call("MetaFragmentTemplateService", "getFragmentTemplates"));
        // g0 (order 0) comes before g1 (order 1); g2, g3 and g9 show no fragment, so they are left
        // out.
        assertEquals("[g0, g1]", groupIds(tree).toString());
        // Cards is g1's only child here, because g1_2 holds no fragment yet.
        JSONObject cards = tree.getJSONObject(1).getJSONArray("children").getJSONObject(0);
        assertEquals("Cards", cards.getString("name"));
        assertEquals("frag_card", cards.getJSONArray("tempFragments").getJSONObject(0).getString("number"));
        // frag_off is disabled, so only frag_card is listed.
        assertEquals(1, cards.getJSONArray("tempFragments").size());
        // The metadata is the FDATA_TAG text exactly as stored.
        assertEquals("{\"type\":\"card\"}", call("MetaFragmentTemplateService", "getDesignerFragmentMetadata", "frag_card"));
    }

    @Test
    public void emptyGroupsArePrunedAtEveryLevelAndChildrenKeepTheirOrder() {
        categories();
        // frag_sub gives g1_2 a fragment, so both children of g1 appear.
        sql("INSERT INTO T_META_FRAGTPL (FID, FNUMBER, FNAME, FGROUPID, FENABLE) VALUES (15, 'frag_sub', 'Sub', 3, '1')");
        JSONArray tree = JSON.parseArray((String) call("MetaFragmentTemplateService", "getFragmentTemplates"));
        // g2 (no fragment) and g3 (only an empty child) are gone; g1_2 (order 1) comes before g1_1 (order 2)
        assertEquals("[g0, g1]", groupIds(tree).toString());
        assertEquals("[g1_2, g1_1]", groupIds(tree.getJSONObject(1).getJSONArray("children")).toString());
    }

    @Test
    public void missingOrDisabledFragmentsGiveEmptyMetadata() {
        categories();
        // A disabled fragment, a fragment with NULL data and an unknown number all give an empty
        // string.
        assertEquals("", call("MetaFragmentTemplateService", "getDesignerFragmentMetadata", "frag_off"));
        assertEquals("", call("MetaFragmentTemplateService", "getDesignerFragmentMetadata", "frag_form"));
        assertEquals("", call("MetaFragmentTemplateService", "getDesignerFragmentMetadata", "nothing"));
    }

    /**
     * Inserts one scheme template: number s<id>, name S<id>, enabled, a group id given as SQL
     * text, the JSON, a title, '1' or '0' for the multi-column and small-image flags, an order,
     * and value id * 10.
     */
    private static void scheme(int id, String group, String title, String mulColums, String smallImg, int order, String json) {
        sql(String.format("INSERT INTO T_META_SCHEMETPL (FID, FNUMBER, FNAME, FENABLE, FGROUPID, FJSON_TAG, FTITLE, FMULCOLUMS,"
                + " FSMALLIMG, FIMAGE, FORDER, FVALUE) VALUES (%d, 's%d', 'S%d', '1', %s, '%s', '%s', '%s', '%s', 'i.png', %d, %d)",
                id, id, id, group, json, title, mulColums, smallImg, order, id * 10));
    }

    @Test
    public void schemeTemplatesOfAControlTypeByTitleAndOrder() {
        sql("INSERT INTO T_META_SCHEMETPLGROUP (FID, FNUMBER, FNAME) VALUES (1, 'button', 'Button'), (2, 'tab', 'Tab')");
        // Under button there are three Basic templates with orders 2, 0 and 1 and one More
        // template; Tabs belongs to tab and is left out.
        scheme(1, "1", "Basic", "1", "1", 2, "{\"s\":1}");
        scheme(2, "1", "Basic", "1", "0", 0, "{\"s\":2}");
        scheme(3, "1", "Basic", "1", "0", 1, "{\"s\":3}");
        scheme(4, "1", "More", "0", "1", 3, "[1]");
        scheme(5, "2", "Tabs", "0", "0", 1, "{}");
        JSONObject parent = JSON.parseArray((String) call("MetaSchemeTemplateService", "getTemplateScheme", "button")).getJSONObject(0);
        assertEquals("button", parent.getString("controlName"));
        JSONArray children = parent.getJSONArray("children");
        assertEquals(2, children.size());
        JSONObject basic = children.getJSONObject(0);
        assertEquals("Basic", basic.getString("title"));
        assertTrue(basic.getBoolean("mulColums"));
        JSONArray items = basic.getJSONArray("items");
        // Items come out as s3 (order 1), s1 (order 2), s2 (order 0): positive orders ascending,
        // zero last.
        assertEquals("s3", items.getJSONObject(0).getString("key"));
        assertEquals("s1", items.getJSONObject(1).getString("key"));
        assertEquals("s2", items.getJSONObject(2).getString("key"));
        // A flag stored as '1' reads as true, value is id * 10, and json is parsed from FJSON_TAG.
        assertTrue(items.getJSONObject(1).getBoolean("smallImg"));
        assertEquals(10, items.getJSONObject(1).getIntValue("value"));
        assertEquals(1, items.getJSONObject(1).getJSONObject("json").getIntValue("s"));
        JSONObject more = children.getJSONObject(1);
        assertFalse(more.getBoolean("mulColums"));
        // More's FJSON_TAG is the array [1], and its item is expected to have no json.
        assertNull(more.getJSONArray("items").getJSONObject(0).get("json"));
    }

    @Test
    public void manyTemplatesWithoutOrderSortAfterTheOrderedOnes() {
        sql("INSERT INTO T_META_SCHEMETPLGROUP (FID, FNUMBER, FNAME) VALUES (1, 'button', 'Button')");
        // Of 120 templates, the 40 ids divisible by three get order 0 and the rest get (i * 7) %
        // 50 + 1, from 1 to 50; for example id 1 gives 8, id 7 gives 50 and id 8 gives 7.
        for (int i = 1; i <= 120; i++) {
            scheme(i, "1", "All", "0", "0", i % 3 == 0 ? 0 : (i * 7) % 50 + 1, "{}");
        }
        JSONArray items = JSON.parseArray((String) call("MetaSchemeTemplateService", "getTemplateScheme", "button"))
                .getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("items");
        assertEquals(120, items.size());
        int last = 0;
        for (int i = 0; i < items.size(); i++) {
            // Recovers the id from value, which scheme() set to id * 10, and recomputes its order.
            int id = items.getJSONObject(i).getIntValue("value") / 10;
            int order = id % 3 == 0 ? 0 : (id * 7) % 50 + 1;
            // The 80 ordered items must fill positions 0 to 79 without decreasing, and the 40
            // zero-order items must follow them; last holds the previous item's order.
            assertTrue("order " + order + " after " + last, order == 0 ? i >= 80 : order >= last && i < 80);
            last = order;
        }
    }
}
