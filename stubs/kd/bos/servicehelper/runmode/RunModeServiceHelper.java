package kd.bos.servicehelper.runmode;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.service.ServiceFactory;

/**
 * Stand-in of the platform's run-mode service helper: asks the module's "RunModeService" (by name,
 * as the platform dispatches) for the blacklists of the current run mode.
 */
public class RunModeServiceHelper {

    public static Map<String, String> getCloudBlacklist() {
        return blacklist("loadCloudBlacklist");
    }

    public static Map<String, String> getAppBlacklist() {
        return blacklist("loadAppBlacklist");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> blacklist(String methodName) {
        Object service = ServiceFactory.getService("RunModeService");
        try {
            int product = (Integer) service.getClass().getMethod("getRunModeCode").invoke(service);
            Method m = service.getClass().getMethod(methodName, int.class);
            return (Map<String, String>) m.invoke(service, product);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }
}
