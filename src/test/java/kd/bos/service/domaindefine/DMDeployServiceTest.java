/*
 * Tests DMDeployService.deploy, which takes a JSON request of tenant, account id and a list of url
 * arguments. It fetches each zip, imports the element and model type rows it holds, then evicts
 * from the domainmodeltype cache the model types named by the imported elements. Setup points the
 * file service root at a temporary folder, writes a valid zip and a truncated one, and fills the
 * cache for two accounts; teardown restores the previous root. The tests check the reply's success
 * and error fields, the rows recorded in t_dm_importrow, and that the caller's RequestContext is
 * the same object after every call, failures included.
 */
package kd.bos.service.domaindefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServer;
import kd.bos.host.HostTestCase;

public class DMDeployServiceTest extends HostTestCase {
    /**
     * Holds the file service root and the zips; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Root value before setup, null if it was unset, put back by restoreRoot.
     */
    private String oldRoot;
    /**
     * The cache that deploy evicts from, keyed by account id and model type id.
     */
    private final DistributeSessionlessCache types = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("domainmodeltype");

    @Before
    public void files() throws IOException {
        oldRoot = System.getProperty("fileservice.root");
        System.setProperty("fileservice.root", folder.getRoot().getPath());
        // pay.zip holds two element rows and one model type row; dm01 is a system element and dm02
        // is not.
        write("dm/pay.zip", zip("bos_devp_element.json",
                "[{\"id\":\"dm01\",\"issys\":true,\"modeltype\":\"pay_bill,pay_report\",\"applynumber\":\"x\"},"
                        + "{\"id\":\"dm02\",\"issys\":false,\"modeltype\":\"y\",\"applynumber\":\"isv_pay\"}]",
                "bos_devp_modeltype.json", "[{\"id\":\"mt01\",\"modeltype\":\"z\"}]"));
        // broken.zip is the first half of a valid zip, so reading it runs into end of file.
        byte[] whole = zip("bos_devp_element.json", "[{\"id\":\"dm09\",\"issys\":true,\"modeltype\":\"hr_staff\"}]");
        write("dm/broken.zip", Arrays.copyOf(whole, whole.length / 2));
        // Each id is cached under both accounts with itself as value, so an evicted entry reads
        // null and a kept one reads its id.
        for (String id : new String[] {"pay_bill", "pay_report", "isv_pay", "x", "y", "z", "hr_staff"}) {
            types.put("acct1", id, id);
            types.put("acct2", id, id);
        }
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
    public void deployImportsTheZipAndDropsTheDomainModelTypesOfItsElements() {
        // The download?path= form reads its file from the file service root.
        Map<?, ?> result = deploy("tenant1", "acct1", "http://fileserver/download?path=dm/pay.zip");
        assertEquals(Boolean.TRUE, result.get("success"));
        // Rows are read sorted by entity, then row id.
        assertEquals(Arrays.asList("bos_devp_element/dm01", "bos_devp_element/dm02", "bos_devp_modeltype/mt01"), imported("acct1"));
        // dm01 is a system element, so its comma-separated modeltype yields pay_bill and
        // pay_report; dm02 is not, so its applynumber isv_pay is evicted instead. x, y and the
        // model type row's z stay, and acct2 is untouched.
        for (String id : new String[] {"pay_bill", "pay_report", "isv_pay"}) {
            assertNull(id, types.get("acct1", id));
        }
        for (String id : new String[] {"x", "y", "z"}) {
            assertEquals(id, types.get("acct1", id));
        }
        assertEquals("pay_bill", types.get("acct2", "pay_bill"));
    }

    @Test
    public void urlFormAnotherAccountAndABrokenZipRestoreTheContext() throws IOException {
        RequestContext before = RequestContext.get();
        // A plain HTTP file server over the temp folder exercises the direct URL form.
        HttpServer server = FileServer.start(0, folder.getRoot());
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/dm/";
            assertEquals(Boolean.TRUE, deploy("tenant2", "acct2", base + "pay.zip").get("success"));
            assertEquals(3, imported("acct2").size());
            assertTrue(imported("acct1").isEmpty());
            assertNull(types.get("acct2", "pay_bill"));
            assertEquals("pay_bill", types.get("acct1", "pay_bill"));
            assertSame(before, RequestContext.get());

            // A missing first zip fails the deploy, and the error starts with
            // FileNotFoundException.
            Map<?, ?> missing = deploy("tenant2", "acct2", base + "none.zip", base + "pay.zip");
            assertEquals(Boolean.FALSE, missing.get("success"));
            assertTrue(String.valueOf(missing.get("error")).startsWith("java.io.FileNotFoundException"));
        } finally {
            server.stop(0);
        }
        // A broken first zip fails with EOFException, and nothing is imported for acct3, not even
        // the valid zip listed after it.
        Map<?, ?> broken = deploy("tenant2", "acct3", "http://fileserver/download?path=dm/broken.zip",
                "http://fileserver/download?path=dm/pay.zip");
        assertEquals(Boolean.FALSE, broken.get("success"));
        assertTrue(String.valueOf(broken.get("error")).startsWith("java.io.EOFException"));
        assertTrue(imported("acct3").isEmpty());
        assertSame(before, RequestContext.get());

        try {
            // A request without args throws instead of answering an error, and the context is
            // still the caller's afterwards.
            call("DMDeployService", "deploy", "{\"tenant\":\"tenant2\",\"accountid\":\"acct2\"}");
            fail("a deploy without args");
        } catch (RuntimeException expected) {
            assertSame(before, RequestContext.get());
        }
        // A missing tenant answers an error message rather than throwing.
        Map<?, ?> noTenant = JSON.parseObject((String) call("DMDeployService", "deploy", "{\"accountid\":\"acct2\",\"args\":[]}"), Map.class);
        assertEquals("请指定合法的租户（tenant）|| 账套（accountid）", noTenant.get("error"));
    }

    /**
     * Builds the request JSON with one url map per argument, then parses the reply string into a
     * map.
     */
    private Map<?, ?> deploy(String tenant, String account, String... urls) {
        List<Object> args = new ArrayList<>();
        for (String url : urls) {
            args.add(java.util.Collections.singletonMap("url", url));
        }
        java.util.Map<String, Object> info = new java.util.LinkedHashMap<>();
        info.put("tenant", tenant);
        info.put("accountid", account);
        info.put("args", args);
        return JSON.parseObject((String) call("DMDeployService", "deploy", JSON.toJSONString(info)), Map.class);
    }

    /**
     * Lists the rows recorded for an account as entity/rowid strings.
     */
    private List<String> imported(String account) {
        return DB.query(DBRoute.meta, "SELECT fentity, frowid FROM t_dm_importrow WHERE faccountid = ? ORDER BY fentity, frowid",
                new Object[] {account}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1) + '/' + rs.getString(2));
                    }
                    return list;
                });
    }

    private void write(String path, byte[] bytes) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Creates the parent folders so that nested paths such as dm/pay.zip can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /**
     * Takes alternating entry names and texts and writes each text as a UTF-8 entry; an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] zip(String... nameAndText) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after the zip stream has closed, when the central directory has been written.
        return out.toByteArray();
    }
}
