package kd.bos.instance;

/** Stand-in of the platform's instance information, from settings. */
public class Instance {
    public static String getAppName() {
        return System.getProperty("appName", "mservice-form");
    }

    public static String getInstanceId() {
        return System.getProperty("instance.id", "host-example");
    }

    /** The apps deployed on this node: the setting "appIds", comma-separated; null when not set. */
    public static String[] getAppIds() {
        String ids = System.getProperty("appIds");
        return ids == null || ids.trim().isEmpty() ? null : ids.trim().split("\\s*,\\s*");
    }

    public static boolean isLightWeightDeploy() {
        return false;
    }
}
