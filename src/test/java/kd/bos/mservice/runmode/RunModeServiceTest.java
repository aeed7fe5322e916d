/*
 * Covers the run-mode service. getRunModeCode derives a product code from the licence row, and the
 * load methods return app, cloud and entity blacklists filtered by that code. Setup first drops
 * every cached blacklist with removeCache all. It then seeds apps, some pointing to a master app
 * through FMASTERID, and blacklist rows for products 1 and 2, so each test reads the database
 * rather than an earlier test's cache. The last test shows that results stay cached until
 * removeCache is called for the matching kind.
 */
package kd.bos.mservice.runmode;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.HostTestCase;

public class RunModeServiceTest extends HostTestCase {

    @Before
    public void rows() {
        call("RunModeService", "removeCache", "all");
        // A6 and A8 have FTYPE 2 and master A7; pm in cloud C3 is blacklisted only for product 1,
        // and gl is not blacklisted at first.
        sql("INSERT INTO T_META_BIZAPP (FID, FNUMBER, FBIZCLOUDID, FMASTERID, FTYPE) VALUES"
                + " ('A1', 'gl', 'C1', 'A1', '0'), ('A2', 'hrmp', 'C2', 'A2', '0'), ('A6', 'fa_ext', 'C1', 'A7', '2'),"
                + " ('A7', 'fa', 'C1', 'A7', '0'), ('A8', 'fa_ext2', 'C1', 'A7', '2'), ('A9', 'pm', 'C3', 'A9', '0')",
                "INSERT INTO T_META_APPBLACKLIST (FAPPID, FAPPNUM, FPRODUCT) VALUES ('A6', 'fa_ext', 2), ('A9', 'pm', 1)",
                "INSERT INTO T_META_CLOUDBLACKLIST (FCLOUDID, FCLOUDNUM, FPRODUCT) VALUES ('C2', 'hr', 2)",
                "INSERT INTO T_META_ENTITYBLACKLIST (FENTITYID, FENTITYNUM, FAPPNUM, FPRODUCT) VALUES"
                        + " ('E1', 'bd_material', 'gl', 2), ('E2', 'bd_unit', 'fa', 2), ('E3', 'bd_customer', 'gl', 1)");
    }

    @Test
    public void runModeAndBlacklistsOfTheLicensedProduct() {
        // A licence row with this industry value is expected to give code 2; the Retail row in the
        // next test gives 1.
        sql("INSERT INTO t_lic_license (fid, fnumber, findustry) VALUES (1, 'L1', 'Galaxy')");
        int product = (Integer) call("RunModeService", "getRunModeCode");
        assertEquals(2, product);
        Map<String, String> clouds = new HashMap<>();
        clouds.put("C2", "hr");
        // Besides the seeded C2, the product-2 cloud list holds one more entry that no row in
        // setup supplies.
        clouds.put("2HGKCE94QELW", "nocode");
        assertEquals(clouds, call("RunModeService", "loadCloudBlacklist", product));
        Map<String, String> entities = new HashMap<>();
        entities.put("E1", "bd_material");
        entities.put("E2", "bd_unit");
        // E3 is listed for product 1 only, so it is absent here.
        assertEquals(entities, call("RunModeService", "loadEntityBlacklist", product));
        // Filtering by app number gl keeps only E1, because E2 belongs to fa.
        assertEquals(Arrays.asList("bd_material"), call("RunModeService", "loadEntityBlacklistByAppNumber", product, "gl"));
    }

    @Test
    public void standardModeWithoutGalaxyLicence() {
        sql("INSERT INTO t_lic_license (fid, fnumber, findustry) VALUES (1, 'L1', 'Retail')");
        assertEquals(1, call("RunModeService", "getRunModeCode"));
    }

    @Test
    public void appBlacklistIsTheUnionOfListedAppsCloudAppsAndAppsOfTheirMasters() {
        Map<String, String> apps = new HashMap<>();
        apps.put("A2", "hrmp"); // in the blacklisted cloud C2
        apps.put("A6", "fa_ext"); // listed; an extension of A7
        apps.put("A7", "fa"); // master of A6
        apps.put("A8", "fa_ext2"); // another app of master A7
        // A9 is listed only for product 1, and A1 is not listed at all, so neither appears.
        assertEquals(apps, call("RunModeService", "loadAppBlacklist", 2));
    }

    @Test
    public void blacklistsComeFromTheCacheUntilRemoved() {
        // For product 1 only pm (A9) is listed.
        Map<?, ?> first = (Map<?, ?>) call("RunModeService", "loadAppBlacklist", 1);
        assertEquals(1, first.size());
        first.clear(); // the caller's own map, not the cached one
        assertEquals(Arrays.asList("bd_customer"), call("RunModeService", "loadEntityBlacklistByAppNumber", 1, "gl"));
        // New blacklist rows are inserted after both lists are cached; the next two asserts still
        // see the old contents.
        sql("INSERT INTO T_META_APPBLACKLIST (FAPPID, FAPPNUM, FPRODUCT) VALUES ('A1', 'gl', 1)",
                "INSERT INTO T_META_ENTITYBLACKLIST (FENTITYID, FENTITYNUM, FAPPNUM, FPRODUCT) VALUES ('E4', 'bd_unit', 'gl', 1)");
        assertEquals(Arrays.asList("bd_customer"), call("RunModeService", "loadEntityBlacklistByAppNumber", 1, "gl"));
        assertEquals(1, ((Map<?, ?>) call("RunModeService", "loadAppBlacklist", 1)).size());
        // Removing the app cache refreshes the app list to two entries, but the entity list stays
        // stale until the entity cache is removed too.
        call("RunModeService", "removeCache", "app");
        assertEquals(2, ((Map<?, ?>) call("RunModeService", "loadAppBlacklist", 1)).size());
        assertEquals(Arrays.asList("bd_customer"), call("RunModeService", "loadEntityBlacklistByAppNumber", 1, "gl"));
        call("RunModeService", "removeCache", "entity");
        assertEquals(Arrays.asList("bd_customer", "bd_unit"), call("RunModeService", "loadEntityBlacklistByAppNumber", 1, "gl"));
    }
}
