/*
 * Tests the JarDeployService deployJar call, which takes JSON naming a tenant, account, ISV, app,
 * operation type and a download URL. A deploy fetches the zip and keeps each .jar inside it as a
 * row of t_ext_deployjar. Other operations reset, clear, disable or enable those rows, and
 * ExtJarApi shows which jars an account has loaded. Setup points the file service root at a
 * temporary folder and writes ext/jars.zip holding two jars and a text file. Teardown puts the
 * earlier root back.
 */
package kd.bos.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServer;
import kd.bos.host.HostTestCase;
import kd.bos.upgrade.ExtJarApi;

public class JarDeployServiceTest extends HostTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Saved so teardown restores the root that was set before this test.
     */
    private String oldRoot;
    /**
     * Kept to check which stored row holds exactly these bytes.
     */
    private byte[] jarA;

    @Before
    public void files() throws IOException {
        oldRoot = System.getProperty("fileservice.root");
        System.setProperty("fileservice.root", folder.getRoot().getPath());
        jarA = jar("kd/ext/A.txt");
        // readme.txt is not a jar, so only the two jars are expected as rows.
        write("ext/jars.zip", zip("lib/pay-ext.jar", jarA, "lib/pay-report.jar", jar("kd/ext/B.txt"), "readme.txt", "notes".getBytes()));
    }

    @After
    public void restoreRoot() {
        if (oldRoot == null) {
            System.clearProperty("fileservice.root");
        } else {
            System.setProperty("fileservice.root", oldRoot);
        }
    }

    @Test
    public void deployStoresEachJarOfTheZipWithAppAndIsv() {
        Map<?, ?> result = deployJar("deploy", "tenant1", "acct1", "ext/jars.zip");
        assertEquals(Boolean.TRUE, result.get("success"));
        List<String> rows = jars("acct1");
        // Each row is name|app|ISV|whether the stored bytes equal jarA; only pay-ext.jar holds
        // jarA, and readme.txt has no row.
        assertEquals(Arrays.asList("lib/pay-ext.jar|pay|isv1|true", "lib/pay-report.jar|pay|isv1|false"), rows);
    }

    @Test
    public void opTypesResetClearDisableEnable() {
        deployJar("deploy", "tenant1", "acct1", "ext/jars.zip");
        assertEquals(Boolean.TRUE, deployJar("init", "tenant1", "acct1", null).get("success"));
        // Each jar shows two entries: META-INF/x.txt and its single named file.
        assertEquals(Arrays.asList("lib/pay-ext.jar (2 entries)", "lib/pay-report.jar (2 entries)"), ExtJarApi.getLoadedJars("acct1"));

        // Disabling takes effect at the next init, which then loads nothing; enabling and init
        // again load both jars.
        deployJar("disable", "tenant1", "acct1", null);
        deployJar("init", "tenant1", "acct1", null);
        assertTrue(ExtJarApi.getLoadedJars("acct1").isEmpty());
        deployJar("enable", "tenant1", "acct1", null);
        deployJar("init", "tenant1", "acct1", null);
        assertEquals(2, ExtJarApi.getLoadedJars("acct1").size());

        assertEquals(Boolean.TRUE, deployJar("clear", "tenant1", "acct1", null).get("success"));
        assertTrue(jars("acct1").isEmpty());

        // An unknown type fails with a message naming it, and a missing type fails too. An empty
        // tenant fails as well and stores nothing.
        Map<?, ?> unknown = deployJar("upload", "tenant1", "acct1", null);
        assertEquals(Boolean.FALSE, unknown.get("success"));
        assertEquals("非法的操作类型：upload", unknown.get("error"));
        assertEquals(Boolean.FALSE, deployJar(null, "tenant1", "acct1", null).get("success"));
        assertEquals(Boolean.FALSE, deployJar("deploy", "", "acct1", "ext/jars.zip").get("success"));
        assertTrue(jars("acct1").isEmpty());
    }

    @Test
    public void onlyZipFilesPassTheSignatureCheck() throws Exception {
        write("ext/notes.txt", "just text".getBytes(StandardCharsets.UTF_8));
        // a RAR archive holding a jar: its signature, then content the zip reader finds nothing in
        byte[] rar = new byte[64];
        System.arraycopy(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00}, 0, rar, 0, 7);
        write("ext/jars.rar", rar);
        for (String file : new String[] {"ext/notes.txt", "ext/jars.rar"}) {
            Map<?, ?> result = deployJar("deploy", "tenant1", "acct1", file);
            // The text file and the RAR file both fail the zip check, and nothing is stored for
            // either.
            assertEquals(file, Boolean.FALSE, result.get("success"));
            assertTrue(String.valueOf(result.get("error")), String.valueOf(result.get("error")).contains("deployJar deploy error"));
        }
        assertTrue(jars("acct1").isEmpty());

        HttpServer server = FileServer.start(0, folder.getRoot());
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ext/jars.zip";
            // A plain HTTP URL, not only the file service download form, is fetched too.
            assertEquals(Boolean.TRUE, deployJarAt("tenant1", "acct1", url).get("success"));
        } finally {
            server.stop(0);
        }
        assertEquals(2, jars("acct1").size());
    }

    @Test
    public void anotherAccountIsServedInItsContextAndNotifiedByQueue() {
        RequestContext before = RequestContext.get();
        // The deploy for acct2 runs in acct2's context, stores its rows under tenant2, and leaves
        // acct1's rows untouched.
        deployJar("deploy", "tenant2", "acct2", "ext/jars.zip");
        assertEquals(2, jars("acct2").size());
        assertTrue(jars("acct1").isEmpty());
        String tenant = DB.query(DBRoute.base, "SELECT DISTINCT ftenantid FROM t_ext_deployjar", rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("tenant2", tenant);
        deployJar("disable", "tenant2", "acct2", null);
        // The very same context object is back afterwards, not only an equal one.
        assertTrue(before == RequestContext.get());
        assertEquals("acct1", RequestContext.get().getAccountId());

        deployJar("enable", "tenant2", "acct2", null);
        // The notification loads acct2's enabled jars without switching the caller's context.
        JarDeployServiceImpl.notifyDeployJar("tenant2", "acct2");
        assertEquals(2, ExtJarApi.getLoadedJars("acct2").size());
        assertTrue(before == RequestContext.get());
    }

    @Test
    public void aFailedStoreForAnotherAccountRestoresTheContext() throws IOException {
        RequestContext before = RequestContext.get();
        // A 300-character jar name makes storing fail for an account other than the current one,
        // and the context must still be restored.
        write("ext/long.zip", zip("lib/" + new String(new char[300]).replace('\0', 'x') + ".jar", jarA));
        assertEquals(Boolean.FALSE, deployJar("deploy", "t9", "a9", "ext/long.zip").get("success"));
        assertTrue(before == RequestContext.get());
    }

    private Map<?, ?> deployJar(String opType, String tenant, String account, String path) {
        // A path becomes a download URL of the file service; a null path sends no args at all.
        return deployJarAt(tenant, account, path == null ? null : "http://fileserver/download?path=" + path, opType);
    }

    private Map<?, ?> deployJarAt(String tenant, String account, String url) {
        return deployJarAt(tenant, account, url, "deploy");
    }

    private Map<?, ?> deployJarAt(String tenant, String account, String url, String opType) {
        // Values are appended without escaping, so they must not hold double quotes; isv and app
        // are always isv1 and pay.
        StringBuilder json = new StringBuilder("{\"tenant\":\"").append(tenant).append("\",\"accountid\":\"").append(account)
                .append("\",\"isv\":\"isv1\",\"app\":\"pay\"");
        if (opType != null) {
            json.append(",\"opType\":\"").append(opType).append('"');
        }
        if (url != null) {
            json.append(",\"args\":[{\"url\":\"").append(url).append("\"}]");
        }
        // deployJar answers JSON text holding success and, on failure, error.
        return JSON.parseObject((String) call("JarDeployService", "deployJar", json.append('}').toString()), Map.class);
    }

    private List<String> jars(String account) {
        return DB.query(DBRoute.base, "SELECT fname, fapp, fisv, fjar FROM t_ext_deployjar WHERE faccountid = ? ORDER BY fname",
                new Object[] {account}, rs -> {
                    List<String> list = new java.util.ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1) + '|' + rs.getString(2) + '|' + rs.getString(3) + '|' + Arrays.equals(jarA, rs.getBytes(4)));
                    }
                    return list;
                });
    }

    private void write(String path, byte[] bytes) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Creates parent folders such as ext before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    static byte[] jar(String entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out)) {
            // putNextEntry closes the open entry, so META-INF/x.txt stays empty and the named
            // entry holds its own name as content.
            jar.putNextEntry(new JarEntry("META-INF/x.txt"));
            jar.putNextEntry(new JarEntry(entry));
            jar.write(entry.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static byte[] zip(Object... nameAndBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Names and bytes alternate; a value of the wrong type throws ClassCastException.
            for (int i = 0; i < nameAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameAndBytes[i]));
                zip.write((byte[]) nameAndBytes[i + 1]);
            }
        }
        return out.toByteArray();
    }
}
