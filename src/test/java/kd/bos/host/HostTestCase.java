package kd.bos.host;

import java.util.UUID;

import org.junit.Before;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.DispatchServiceImpl;

/** Base of the tests: a fresh in-memory database with the schema, calls as the host makes them. */
public abstract class HostTestCase {
    private static final DispatchServiceImpl DISPATCH = new DispatchServiceImpl();

    @Before
    public void bootPlatform() {
        // A random name gives every test its own database. DB_CLOSE_DELAY=-1 keeps it alive while
        // no connection is open. MODE=MSSQLServer lets H2 accept SQL Server syntax.
        System.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        Platform.boot();
    }

    protected static void sql(String... statements) {
        for (String s : statements) {
            DB.execute(DBRoute.base, s);
        }
    }

    protected static Object call(String serviceName, String methodName, Object... args) {
        // Calls go through the same dispatch entry the host uses, not straight to the service.
        return DISPATCH.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, args);
    }
}
