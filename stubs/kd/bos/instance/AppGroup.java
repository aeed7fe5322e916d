package kd.bos.instance;

/** Stand-in of the instance's app group information (gray upgrade), from settings. */
public class AppGroup {
    /** Whether gray upgrade is on: setting "gray.upgrade". */
    public static boolean isGrayUpgrade() {
        return Boolean.parseBoolean(System.getProperty("gray.upgrade", "false"));
    }
}
