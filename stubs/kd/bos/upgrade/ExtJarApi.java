package kd.bos.upgrade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarInputStream;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in of the platform's extension-jar store: the jars of the current account in table
 * t_ext_deployjar (one row per jar name), the account's switch in t_ext_deployjar_state (enabled
 * unless disabled). reset(account) loads the account's stored jars on this node when enabled
 * (each read as a jar, its entries counted), as the platform's class loader would.
 */
public class ExtJarApi {
    private static final Log log = LogFactory.getLog(ExtJarApi.class);
    private static final Map<String, List<String>> LOADED = new ConcurrentHashMap<>();

    public static void save(List<Map<String, Object>> jars) {
        RequestContext ctx = RequestContext.get();
        try (TXHandle tx = TX.required("ExtJarApi.save")) {
            for (Map<String, Object> jar : jars) {
                byte[] bytes = (byte[]) jar.get("jar");
                DB.execute(DBRoute.base, "DELETE FROM t_ext_deployjar WHERE faccountid = ? AND fname = ?",
                        new Object[] {ctx.getAccountId(), jar.get("name")});
                DB.execute(DBRoute.base, "INSERT INTO t_ext_deployjar (ftenantid, faccountid, fname, fdesc, fapp, fisv, fsize, fjar, fcreatetime)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {ctx.getTenantId(), ctx.getAccountId(), jar.get("name"),
                        jar.get("desc"), jar.get("app"), jar.get("isv"), bytes.length, bytes, new Timestamp(System.currentTimeMillis())});
                log.info("ext jar stored: " + jar.get("name") + " (" + bytes.length + " bytes, app " + jar.get("app") + ", isv "
                        + jar.get("isv") + ") for tenant " + ctx.getTenantId() + ", account " + ctx.getAccountId());
            }
        }
    }

    public static void reset(String accountId) {
        List<String> loaded = new ArrayList<>();
        if (isEnabled(accountId)) {
            List<Object[]> rows = DB.query(DBRoute.base, "SELECT fname, fjar FROM t_ext_deployjar WHERE faccountid = ? ORDER BY fname",
                    new Object[] {accountId}, rs -> {
                        List<Object[]> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(new Object[] {rs.getString(1), rs.getBytes(2)});
                        }
                        return list;
                    });
            for (Object[] row : rows) {
                // Each stored jar is only opened to count its entries; this stub loads no class
                // from it, unlike the platform's class loader.
                loaded.add(row[0] + " (" + countEntries((byte[]) row[1]) + " entries)");
            }
        }
        LOADED.put(accountId, loaded);
        log.info("ext jars reset for account " + accountId + (isEnabled(accountId) ? ": loaded " + loaded : ": disabled, none loaded"));
    }

    public static void clear() {
        String accountId = RequestContext.get().getAccountId();
        DB.execute(DBRoute.base, "DELETE FROM t_ext_deployjar WHERE faccountid = ?", new Object[] {accountId});
        LOADED.remove(accountId);
        log.info("ext jars cleared for account " + accountId);
    }

    public static void enableDeployJar() {
        setEnabled(true);
    }

    public static void disableDeployJar() {
        setEnabled(false);
    }

    /** The jars that the last reset loaded on this node for the account. */
    public static List<String> getLoadedJars(String accountId) {
        return LOADED.getOrDefault(accountId, Collections.emptyList());
    }

    private static void setEnabled(boolean enabled) {
        String accountId = RequestContext.get().getAccountId();
        try (TXHandle tx = TX.required("ExtJarApi.setEnabled")) {
            DB.execute(DBRoute.base, "DELETE FROM t_ext_deployjar_state WHERE faccountid = ?", new Object[] {accountId});
            DB.execute(DBRoute.base, "INSERT INTO t_ext_deployjar_state (faccountid, fenable) VALUES (?, ?)",
                    new Object[] {accountId, enabled ? "1" : "0"});
        }
        log.info("ext jars " + (enabled ? "enabled" : "disabled") + " for account " + accountId);
    }

    private static boolean isEnabled(String accountId) {
        return DB.query(DBRoute.base, "SELECT fenable FROM t_ext_deployjar_state WHERE faccountid = ?", new Object[] {accountId},
                rs -> !rs.next() || "1".equals(rs.getString(1)));
    }

    private static int countEntries(byte[] jar) {
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
            int n = 0;
            while (in.getNextJarEntry() != null) {
                n++;
            }
            return n;
        } catch (IOException e) {
            throw new UncheckedIOException("not a readable jar", e);
        }
    }
}
