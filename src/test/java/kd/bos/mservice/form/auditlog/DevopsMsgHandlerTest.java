/*
 * Checks AuditLogService.createBugs against a local DevopsServer. Each test starts the server with
 * module bos on route 1001 and secret s3cret, points devops.host and the secret property at it,
 * and afterwards stops it and clears both properties. A bug is created and its number returned, a
 * host URL without its trailing slash still works, and an unknown module or a wrong secret fails
 * without creating any bug.
 */
package kd.bos.mservice.form.auditlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.host.HostTestCase;
import kd.bos.host.devops.DevopsServer;

public class DevopsMsgHandlerTest extends HostTestCase {
    private DevopsServer server;

    @Before
    public void startServer() throws Exception {
        Map<String, String> modules = new HashMap<>();
        modules.put("bos", "1001");
        // Port 0 is passed to the server; the tests then read its address back through getUrl.
        server = DevopsServer.start(0, "patchother", "AuditLog", "s3cret", modules);
        System.setProperty("devops.host", server.getUrl());
        System.setProperty("devops.auditlog.appsecuret", "s3cret");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("devops.host");
        System.clearProperty("devops.auditlog.appsecuret");
    }

    private static CreateBugResult report(String appId) {
        // The failure as the service receives it; the expected bug name keeps the message text
        // between the colon and " at step" and appends the method.
        Map<String, Object> failure = new HashMap<>();
        failure.put("appId", appId);
        failure.put("formId", "demo_bill");
        failure.put("method", "save");
        failure.put("message", "save of demo_bill: 性能审计(save 3200ms) at step 2");
        return (CreateBugResult) call("AuditLogService", "createBugs", failure);
    }

    @Test
    public void bugIsCreatedAndItsNumberComesBack() {
        CreateBugResult result = report("bos");
        assertTrue(result.isSuccess());
        assertEquals("BUG00001", result.getBugCode());
        Map<String, Object> bug = server.getBugs().get(0);
        assertEquals("1001", bug.get("route"));
        assertEquals("【性能审计超标】性能审计(save 3200ms)save", bug.get("name"));
        // The tenant id comes from elsewhere than the failure map, which carries none.
        assertTrue(((String) bug.get("bugdes")).contains("Tenantid:tenant1"));
    }

    @Test
    public void hostWithoutTrailingSlashFindsTheModule() {
        String url = server.getUrl();
        // Drops the last character of the URL, the slash, and expects the module to be found all
        // the same.
        System.setProperty("devops.host", url.substring(0, url.length() - 1));
        assertEquals("BUG00001", report("bos").getBugCode());
    }

    @Test
    public void refusedTokenOrUnknownModuleFail() {
        // Module hr is not in the server's map, so the call fails with a message naming it.
        CreateBugResult unknown = report("hr");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage().contains("hr"));
        System.setProperty("devops.auditlog.appsecuret", "wrong");
        CreateBugResult refused = report("bos");
        assertFalse(refused.isSuccess());
        // Neither failing call left a bug on the server.
        assertTrue(server.getBugs().isEmpty());
    }
}
