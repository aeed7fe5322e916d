package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

/**
 * Stand-in of the platform server's boot: the database of "db.url" with the module's schema
 * (schema.sql) and the rows of the script named by the setting "db.script", if any, and the request context of the settings "tenant.id", "account.id", "user.id".
 */
public class Platform {
    private static volatile String bootedUrl;

    public static synchronized void boot() {
        String url = DB.url();
        if (!url.equals(bootedUrl)) {
            try (Connection c = DB.openConnection(); Statement st = c.createStatement()) {
                for (String sql : readSchema()) {
                    st.execute(sql);
                }
                String script = System.getProperty("db.script");
                if (script != null && !script.isEmpty()) {
                    st.execute("RUNSCRIPT FROM '" + script.replace("'", "''") + "' CHARSET 'UTF-8'");
                }
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("schema: " + e.getMessage(), e);
            }
            bootedUrl = url;
        }
        RequestContext ctx = RequestContext.create();
        ctx.setTenantId(System.getProperty("tenant.id", "tenant1"));
        ctx.setAccountId(System.getProperty("account.id", "acct1"));
        ctx.setUserId(System.getProperty("user.id", "1001"));
        ctx.setUserName(System.getProperty("username", "admin"));
        kd.bos.lang.Lang lang = kd.bos.lang.Lang.from(System.getProperty("lang", "zh_CN"));
        if (lang != null) {
            ctx.setLang(lang);
        }
    }

    /** Opens a server's sockets. */
    public interface ServerOpener {
        void open() throws IOException;
    }

    /**
     * The host's "start" of a loopback server: opened from a daemon thread, so its dispatcher thread
     * is a daemon too and the host ends after its commands.
     */
    public static void openOnDaemonThread(ServerOpener opener) throws IOException {
        IOException[] failed = new IOException[1];
        Thread thread = new Thread(() -> {
            try {
                opener.open();
            } catch (IOException e) {
                failed[0] = e;
            }
        });
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    private static java.util.List<String> readSchema() throws IOException {
        java.util.List<String> statements = new java.util.ArrayList<>();
        try (InputStream in = Platform.class.getResourceAsStream("/schema.sql")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sb.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    String sql = sb.toString().trim();
                    statements.add(sql.substring(0, sql.length() - 1));
                    sb.setLength(0);
                }
            }
        }
        return statements;
    }
}
