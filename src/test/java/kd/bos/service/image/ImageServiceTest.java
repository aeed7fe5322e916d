/*
 * Checks how getImageSetting derives imageUploadMaxSize from the byte cap in afs.maxuploadsize and
 * the public system parameter maxuploadimagesize, read in megabytes; the parameter can lower the
 * cap but never raise it.
 */
package kd.bos.service.image;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.host.HostTestCase;

public class ImageServiceTest extends HostTestCase {

    @After
    public void clearCap() {
        // Cleared so a cap set in one test does not reach the next.
        System.clearProperty("afs.maxuploadsize");
    }

    private static Object maxSize() {
        return ((Map<?, ?>) call("ImageService", "getImageSetting")).get("imageUploadMaxSize");
    }

    @Test
    public void parameterLowersTheFileServiceCap() {
        System.setProperty("afs.maxuploadsize", "10485760");
        sql("INSERT INTO t_bas_sysparameter (fsubsystem, fdata) VALUES ('public', '{\"maxuploadimagesize\": 2}')");
        // 2 × 1048576 = 2097152 bytes, below the 10485760-byte cap, so the parameter wins.
        assertEquals(2097152L, maxSize());
    }

    @Test
    public void parameterUnsetOrZeroKeepsTheCap() {
        System.setProperty("afs.maxuploadsize", "10485760");
        assertEquals(10485760L, maxSize());
        sql("INSERT INTO t_bas_sysparameter (fsubsystem, fdata) VALUES ('public', '{\"maxuploadimagesize\": 0}')");
        assertEquals(10485760L, maxSize());
    }

    @Test
    public void parameterNeverRaisesTheCap() {
        System.setProperty("afs.maxuploadsize", "1048576");
        sql("INSERT INTO t_bas_sysparameter (fsubsystem, fdata) VALUES ('public', '{\"maxuploadimagesize\": 5}')");
        // 5 × 1048576 = 5242880 is above the 1048576-byte cap, so the cap is kept.
        assertEquals(1048576L, maxSize());
    }

    @Test
    public void largeParameterDoesNotOverflow() {
        sql("INSERT INTO t_bas_sysparameter (fsubsystem, fdata) VALUES ('public', '{\"maxuploadimagesize\": 4096}')");
        // No cap property is set; 4096 × 1048576 = 4294967296 lies past the int range, and the
        // result is still the 52428800 fallback.
        assertEquals(52428800L, maxSize());
    }

    @Test
    public void nonPositiveCapFallsBackToFiftyMegabytes() {
        System.setProperty("afs.maxuploadsize", "0");
        // A cap of zero falls back to 52428800 bytes.
        assertEquals(52428800L, maxSize());
    }
}
