package kd.bos.util;

/** Stand-in of the platform's string helpers (util package). */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
