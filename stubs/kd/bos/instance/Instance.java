package kd.bos.instance;

/** Stand-in of the platform's instance information, from settings. */
public class Instance {
    public static String getAppName() {
        return System.getProperty("appName", "mservice-form");
    }

    public static String getInstanceId() {
        return System.getProperty("instance.id", "host-example");
    }

    public static boolean isLightWeightDeploy() {
        return false;
    }
}
