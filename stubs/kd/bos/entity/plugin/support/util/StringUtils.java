package kd.bos.entity.plugin.support.util;

/** Stand-in of the platform's plug-in support string helper. */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
