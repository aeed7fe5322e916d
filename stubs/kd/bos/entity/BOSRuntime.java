package kd.bos.entity;

/** Stand-in of the platform's runtime information: the version from the setting "bos.version". */
public class BOSRuntime {
    public static String getVersion() {
        return System.getProperty("bos.version", "1.0");
    }
}
