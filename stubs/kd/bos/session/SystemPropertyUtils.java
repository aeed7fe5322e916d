package kd.bos.session;

/**
 * Stand-in of the platform's tenant system properties: the setting "&lt;tenant&gt;.&lt;key&gt;",
 * else the setting "&lt;key&gt;", else null.
 */
public class SystemPropertyUtils {
    public static String getProptyByTenant(String key, String tenantId) {
        String value = tenantId == null ? null : System.getProperty(tenantId + '.' + key);
        return value != null ? value : System.getProperty(key);
    }
}
