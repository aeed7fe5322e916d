package kd.bos.dataentity.resource;

/** Stand-in of the platform's resource manager: returns the given text. */
public class ResManager {
    /**
     * Key, project and args are ignored here; the text comes back as given rather than looked up
     * by key.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
