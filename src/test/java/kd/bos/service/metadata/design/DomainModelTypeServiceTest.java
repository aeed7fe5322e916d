/*
 * Checks how the domain model type service rewrites a stored model type JSON according to the
 * environment and settings. The @Before method seeds one BillFormModel row. Its FieldAp element
 * has the properties Hidden, TabLayout and VoucherEditor, and a SpreadAp element is listed in the
 * Base category beside an empty HideElements category. Each test parses the served JSON and
 * inspects it through the property and category helpers. The first test calls with defaults
 * through the test case's call helper. The second sets custom parameters, the language, isv.id and
 * oem.env, and then calls a service it constructs itself.
 */
package kd.bos.service.metadata.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.service.metadata.MetaTestCase;

public class DomainModelTypeServiceTest extends MetaTestCase {

    @Before
    public void modelType() {
        sql("INSERT INTO T_META_DOMAINMODELTYPE VALUES ('BillFormModel', '{\"id\":\"BillFormModel\",\"elementTypes\":["
                + "{\"id\":\"FieldAp\",\"properties\":[{\"propertyName\":\"Hidden\"},{\"propertyName\":\"TabLayout\"},{\"propertyName\":\"VoucherEditor\"}]},"
                + "{\"id\":\"SpreadAp\",\"properties\":[]}],"
                + "\"categories\":[{\"id\":\"Base\",\"elementTypes\":[\"FieldAp\",\"SpreadAp\"]},{\"id\":\"HideElements\",\"elementTypes\":[]}]}')");
    }

    /**
     * Reads elementTypes in the served JSON as an object keyed by element id, unlike the array in
     * the seeded row. Returns the FieldAp property whose propertyName equals name, or null, and
     * callers then dereference that result without a check.
     */
    private static JSONObject property(JSONObject type, String name) {
        for (Object p : type.getJSONObject("elementTypes").getJSONObject("FieldAp").getJSONArray("properties")) {
            if (name.equals(((JSONObject) p).getString("propertyName"))) {
                return (JSONObject) p;
            }
        }
        return null;
    }

    /**
     * Returns the elementTypes of the category at that position as JSON text, which callers parse
     * again. In seed order, index 0 is Base and index 1 is HideElements.
     */
    private static String category(JSONObject type, int index) {
        return type.getJSONArray("categories").getJSONObject(index).getJSONArray("elementTypes").toJSONString();
    }

    @Test
    public void servesTheModelTypeRewrittenForTheDefaults() {
        JSONObject type = JSON.parseObject((String) call("DomainModelTypeService", "getDomainModelType", "BillFormModel"));
        // By default Hidden gets no action menu, TabLayout is marked hidden and VoucherEditor is
        // not.
        assertNull(property(type, "Hidden").get("action"));
        assertEquals(true, property(type, "TabLayout").getJSONObject("hide").get("hide"));
        assertNull(property(type, "VoucherEditor").get("hide"));
        // no ISV: the spreadsheet moves to the hidden category
        assertEquals(1, JSON.parseArray(category(type, 0)).size());
        assertEquals("SpreadAp", JSON.parseArray(category(type, 1)).getJSONObject(0).getString("id"));
    }

    @Test
    public void eachSettingChangesItsPart() {
        DomainModelTypeService service = new DomainModelTypeService();
        // Both custom parameters are switched on, and the language and isv.id are set before the
        // service reads them.
        sql("INSERT INTO t_bas_customparam VALUES ('bos_domainmodel_showhiddenproperty', 'true'), ('bos_tablayout_enable', 'true')");
        RequestContext.get().setLang(Lang.en_US);
        System.setProperty("isv.id", "kingdee");
        JSONObject type = JSON.parseObject(service.getDomainModelType("BillFormModel"));
        // The Hidden property now carries an action whose first menu item is named hideproperty.
        assertEquals("hideproperty", property(type, "Hidden").getJSONObject("action").getJSONArray("items").getJSONObject(0)
                .getJSONObject("action").getString("name"));
        assertNull(property(type, "TabLayout").get("hide"));
        assertEquals(true, property(type, "VoucherEditor").getJSONObject("hide").get("hide"));
        // Both seeded elements stay in Base, so SpreadAp is not moved under these settings.
        assertEquals(2, JSON.parseArray(category(type, 0)).size());
        // an OEM environment hides the spreadsheet even for kingdee
        System.setProperty("oem.env", "true");
        type = JSON.parseObject(service.getDomainModelType("BillFormModel"));
        // With oem.env also set, HideElements again receives one element, even though isv.id is
        // unchanged.
        assertEquals(1, JSON.parseArray(category(type, 1)).size());
        // An unknown model id raises KDException with code bos.metaNotFound instead of returning
        // null or empty text.
        try {
            service.getDomainModelType("NoSuchModel");
            fail();
        } catch (KDException e) {
            assertEquals("bos.metaNotFound", e.getErrorCode().getCode());
        }
    }
}
