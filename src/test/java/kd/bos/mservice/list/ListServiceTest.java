/*
 * Checks the counts, sums and parameter checks of ListService over three demo bills and their
 * entries. Bill 1 has two entries, bill 2 has one and bill 3 has none. Bills 1 and 3 have status
 * C, which the filter scheme audited selects. Each call returns a ListServiceResult that holds
 * data on success or a code when a check fails.
 */
package kd.bos.mservice.list;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.list.SummaryResult;
import kd.bos.host.HostTestCase;

public class ListServiceTest extends HostTestCase {

    @Before
    public void bills() {
        sql("INSERT INTO t_demo_bill (fid, fbillno, fbillstatus, famount) VALUES (1, 'B1', 'C', 100.50), (2, 'B2', 'A', 20.25), (3, 'B3', 'C', 7)",
                "INSERT INTO t_demo_billentry (fentryid, fid, fmaterial, fprice) VALUES (11, 1, 'M1', 10), (12, 1, 'M2', 15.5), (21, 2, 'M1', 20.25)",
                "INSERT INTO t_bas_filterscheme (fid, fformid, fdata) VALUES ('audited', 'demo_bill', '[{\"field\":\"status\",\"op\":\"=\",\"value\":\"C\"}]')");
    }

    /**
     * List form, bill form, app id and filter scheme id; the tests pass null for the scheme when
     * no filter is wanted.
     */
    private static ListQueryParameter param(String formId, String billFormId, String appId, String scheme) {
        ListQueryParameter p = new ListQueryParameter();
        p.setFormId(formId);
        p.setBillFormId(billFormId);
        p.setAppId(appId);
        p.setFilterSchemeId(scheme);
        return p;
    }

    private static ListServiceResult<?> result(String method, Object... args) {
        return (ListServiceResult<?>) call("ListService", method, args);
    }

    @Test
    public void countsAndSumsOverTheBillTable() {
        // the list shows entry columns: one row per entry row, bill 3 without entries once
        assertEquals(4, result("getListRealCount", param("bos_list", "demo_bill", "bos", null)).getData());
        // The bill count ignores entries: three bills.
        assertEquals(3, result("getBillDataCount", param("bos_list", "demo_bill", "bos", null)).getData());
        // amount sums each bill once, 100.50 + 20.25 + 7 = 127.75; entryentity.price sums the
        // entries, 10 + 15.5 + 20.25 = 45.75, and is reported as price without the entry prefix.
        List<?> sums = (List<?>) result("getListSummaryResult", param("bos_list", "demo_bill", "bos", null),
                new String[] {"amount", "entryentity.price"}).getData();
        assertEquals(0, new BigDecimal("127.75").compareTo(((SummaryResult) sums.get(0)).getValue()));
        assertEquals("price", ((SummaryResult) sums.get(1)).getFieldName());
        assertEquals(0, new BigDecimal("45.75").compareTo(((SummaryResult) sums.get(1)).getValue()));
    }

    @Test
    public void filterSchemeLimitsCountsAndSums() {
        ListQueryParameter audited = param("bos_list", "demo_bill", "bos", "audited");
        // The scheme keeps bills 1 and 3: 2 + 1 = 3 list rows, 2 bills, and an amount of 100.50 +
        // 7 = 107.5.
        assertEquals(3, result("getListRealCount", audited).getData());
        assertEquals(2, result("getBillDataCount", audited).getData());
        List<?> sums = (List<?>) result("getListSummaryResult", audited, new String[] {"amount"}).getData();
        assertEquals(0, new BigDecimal("107.5").compareTo(((SummaryResult) sums.get(0)).getValue()));
    }

    @Test
    public void parameterChecksGiveTheirCodes() {
        // Each check has its own code: 1001 for a null parameter, 1002 for a blank bill form, 1003
        // for a null list form and 1004 for an empty app id.
        assertEquals("1001", result("getListRealCount", (Object) null).getCode());
        assertEquals("1002", result("getBillDataCount", param("bos_list", " ", "bos", null)).getCode());
        assertEquals("1003", result("getListRealCount", param(null, "demo_bill", "bos", null)).getCode());
        assertEquals("1004", result("getListRealCount", param("bos_list", "demo_bill", "", null)).getCode());
        ListQueryParameter ok = param("bos_list", "demo_bill", "bos", null);
        // 1008 for an empty field array, 1010 for an unknown field, and 1011 for a non-decimal
        // field among decimal ones, with success false.
        assertEquals("1008", result("getListSummaryResult", ok, new String[0]).getCode());
        assertEquals("1010", result("getListSummaryResult", ok, new String[] {"nosuch"}).getCode());
        ListServiceResult<?> notDecimal = result("getListSummaryResult", ok, new String[] {"amount", "billno"});
        assertEquals("1011", notDecimal.getCode());
        assertEquals(Boolean.FALSE, notDecimal.getSuccess());
        // a bill form is not a list form: its page is no list view
        assertEquals("1006", result("getListRealCount", param("demo_bill", "demo_bill", "bos", null)).getCode());
    }
}
