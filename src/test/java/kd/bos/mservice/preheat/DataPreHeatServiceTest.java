/*
 * Checks that the preheat service reads a JSON map from the kd.data.preheat system property and
 * loads the listed rows into the data entity cache. The map is nested as account, then app, then
 * entity, then a comma-joined field list, then row ids. The service is launched by HostExample's
 * start command. Setup seeds material and unit rows with their entity metadata, and teardown
 * clears both properties so one test's configuration does not reach the next.
 */
package kd.bos.mservice.preheat;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.HostExample;
import kd.bos.host.HostTestCase;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataPreHeatServiceTest extends HostTestCase {

    @Before
    public void rows() {
        sql("INSERT INTO t_dc_account (faccountid, ftenantid, fname) VALUES ('acct1', 'tenant1', 'Demo')",
                "INSERT INTO T_BD_UNIT (FID, FNUMBER, FNAME) VALUES (301, 'pcs', 'Piece')",
                "INSERT INTO T_BD_MATERIAL (FID, FNUMBER, FNAME, FUNITID) VALUES (1001, 'M-001', 'Bolt', 301), (1002, 'M-002', 'Nut', 301)",
                "INSERT INTO t_meta_entity (FNUMBER, FKEY, FTYPE) VALUES ('bd_material', 'bd_material', 11), ('bd_unit', 'bd_unit', 11)");
    }

    @After
    public void clearSettings() {
        System.clearProperty("kd.data.preheat");
        System.clearProperty("kd.data.preheatlimit");
    }

    /**
     * Runs the service's start step through HostExample and returns its answer, which the first
     * test expects to be started.
     */
    private static Object start() {
        return HostExample.run(Arrays.asList("start", DataPreHeatService.class.getName()));
    }

    @Test
    public void configuredRowsAreLoadedIntoTheCache() {
        System.setProperty("kd.data.preheat",
                "{\"acct1\":{\"sys\":{\"bd_material\":{\"number,name\":[1001,1002]},\"bd_customer\":{\"number\":[1]}}}}");
        assertEquals("started", start());
        assertEquals(2, DataEntityCacheManager.size("bd_material"));
        // the cached rows answer later loads of those fields, not the changed table
        sql("UPDATE T_BD_MATERIAL SET FNAME = 'changed'");
        // This sub-entity type is limited to number and name, matching the configured field list,
        // so the load is answered from the cache with the old name.
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(new Object[] {1001L},
                EntityMetadataCache.getSubDataEntityType("bd_material", Arrays.asList("number", "name")));
        assertEquals("Bolt", objs.get(1001L).getString("name"));
    }

    @Test
    public void badConfigOtherAccountsOrAppsAndTheLimitLoadNothing() {
        // Truncated JSON must not throw out of start.
        System.setProperty("kd.data.preheat", "{\"acct1\":");
        start();
        // Rows configured for another account, or for app bos instead of sys, are ignored, so the
        // count stays zero after both starts.
        System.setProperty("kd.data.preheat", "{\"acct9\":{\"sys\":{\"bd_material\":{\"number\":[1001]}}},\"acct1\":{\"bos\":{\"bd_material\":{\"number\":[1001]}}}}");
        start();
        assertEquals(0, DataEntityCacheManager.size("bd_material"));
        System.setProperty("kd.data.preheat",
                "{\"acct1\":{\"sys\":{\"bd_unit\":{\"number\":[301]},\"bd_material\":{\"number\":[1001,1002]}}}}");
        // With a limit of 2 and three ids configured, the test expects the unit entry listed first
        // to be cached and none of the material rows that would bring the total to three.
        System.setProperty("kd.data.preheatlimit", "2");
        start();
        assertEquals(1, DataEntityCacheManager.size("bd_unit"));
        assertEquals(0, DataEntityCacheManager.size("bd_material"));
    }
}
