package kd.bos.entity.gray;

/**
 * Stand-in of the platform's app group (gray upgrade) helper: the current group comes from the
 * setting "app.group" (default "defaultGroup"); a gray group's tables carry its name as suffix.
 */
public class AppGroupUtils {
    public static final String DEFAULT_GROUP = "defaultGroup";

    public static String getCurrentAppGroup() {
        String group = System.getProperty("app.group");
        return group == null || group.trim().isEmpty() ? DEFAULT_GROUP : group.trim();
    }

    public static boolean isGrayGroup() {
        return isGrayGroup(getCurrentAppGroup());
    }

    private static boolean isGrayGroup(String appGroup) {
        return appGroup != null && !appGroup.trim().isEmpty() && !DEFAULT_GROUP.equals(appGroup);
    }

    /** "T_META_FORM" of group "g1" is "T_META_FORM_g1"; the default group keeps the name. */
    public static String getAppGroupTableName(String appGroup, String tableName) {
        return isGrayGroup(appGroup) ? tableName + "_" + appGroup : tableName;
    }

    /** Whether the gray-group trace lines are logged: setting "app.group.log". */
    public static boolean isOutLog() {
        return Boolean.getBoolean("app.group.log");
    }
}
