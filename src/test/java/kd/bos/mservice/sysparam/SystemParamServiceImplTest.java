/*
 * Tests the system parameter service against parameter rows inserted by each test. These cover
 * bill parameters by form id, public parameters, and system parameters keyed by app, view type,
 * org and book. The base parameter JSON read by checkIsPrivateCloud, getYzjUrl and isEnableKdWeiBo
 * is tested as well. The private-cloud tests show that the account's fusersourcetype is consulted
 * first and the base parameter's yzjdeploymentmode only when it is empty.
 */
package kd.bos.mservice.sysparam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostTestCase;

public class SystemParamServiceImplTest extends HostTestCase {

    /**
     * Builds the insert by concatenation, so ids and types must not contain single quotes; tenant
     * and name are fixed filler.
     */
    private static void account(String id, String userSourceType) {
        sql("INSERT INTO t_dc_account (faccountid, ftenantid, fname, fusersourcetype) VALUES ('" + id + "', 't', 'a', '" + userSourceType + "')");
    }

    /**
     * Stores json as the fdata of the SYS/base row with view type 15 and org 100000; the same
     * quoting limit applies.
     */
    private static void baseParam(String json) {
        sql("INSERT INTO t_bas_sysparameter (fsubsystem, fviewtypeid, forgid, fdata) VALUES ('application/SYS/base', '15', 100000, '" + json + "')");
    }

    @Test
    public void readsBillPublicAndSystemParameters() {
        sql("INSERT INTO t_bas_billparameter (fformid, fdata) VALUES ('sal_order', '{\"copies\": 3}')",
                "INSERT INTO t_bas_sysparameter (fsubsystem, fdata) VALUES ('public', '{\"maxuploadimagesize\": 2}')",
                "INSERT INTO t_bas_sysparameter (fsubsystem, fviewtypeid, forgid, facctbookid, fdata) VALUES ('application/FI/gl', '15', 1, 2, '{\"autopost\": true}')");
        // Values come back with their JSON types: an integer here and a boolean below.
        assertEquals(3, call("SystemParamService", "getBillParameter", "sal_order", "copies"));
        assertEquals(2, call("SystemParamService", "loadPublicParameterFromCache", "maxuploadimagesize"));
        Map<?, ?> sys = (Map<?, ?>) call("SystemParamService", "loadSystemParameterFromCache", "FI", "gl", "15", 1L, 2L);
        assertEquals(Boolean.TRUE, sys.get("autopost"));
    }

    @Test
    public void privateCloudFollowsUserSourceTypeFirst() {
        // A source type containing 0 answers false even though base mode 2 alone would answer
        // true, while 1 alone answers true.
        account("pc-zero", "0,1");
        account("pc-one", "1");
        baseParam("{\"yzjdeploymentmode\":\"2\"}");
        assertFalse((Boolean) call("SystemParamService", "checkIsPrivateCloud", "pc-zero"));
        assertTrue((Boolean) call("SystemParamService", "checkIsPrivateCloud", "pc-one"));
    }

    @Test
    public void privateCloudFallsBackToDeploymentMode() {
        account("pc-mode1", "");
        account("pc-none", "");
        // With no base parameter row at all, the fallback answers false.
        assertFalse((Boolean) call("SystemParamService", "checkIsPrivateCloud", "pc-none"));
        baseParam("{\"yzjdeploymentmode\":\"1\"}");
        assertFalse((Boolean) call("SystemParamService", "checkIsPrivateCloud", "pc-mode1"));
        // An account id with no row also answers false rather than throwing.
        assertFalse((Boolean) call("SystemParamService", "checkIsPrivateCloud", "pc-missing-account"));
    }

    @Test
    public void deploymentModeOtherThanOneIsPublicCloud() {
        account("pc-mode2", "");
        baseParam("{\"yzjdeploymentmode\":\"2\"}");
        // Mode 2 with an empty source type answers true, the opposite of mode 1 in the previous
        // test.
        assertTrue((Boolean) call("SystemParamService", "checkIsPrivateCloud", "pc-mode2"));
    }

    @Test
    public void yzjUrlAndWeiboFromBaseParameters() {
        baseParam("{\"yzjurl\":\"https://yzj.test/\",\"syncmode\":\"1\"}");
        // The trailing slash of the stored yzjurl is dropped.
        assertEquals("https://yzj.test", call("SystemParamService", "getYzjUrl", "url-acct"));
        // No weibo setting is stored, and that reads as disabled.
        assertFalse((Boolean) call("SystemParamService", "isEnableKdWeiBo", "weibo-acct"));
        // getBasSysparameter answers the parsed base JSON; the account argument here matches no
        // row.
        assertEquals("1", ((JSONObject) call("SystemParamService", "getBasSysparameter", "any")).getString("syncmode"));
    }
}
