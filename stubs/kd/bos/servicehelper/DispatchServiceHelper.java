package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * Stand-in of the platform's cross-service dispatch. invokeBizService calls a service of another
 * cloud/app by name: the stand-ins of those services are registered below ("cloud/app/service" ->
 * class), and the method is found by name and argument count.
 */
public class DispatchServiceHelper {
    private static final Map<String, String> BIZ_SERVICES = new HashMap<>();
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        BIZ_SERVICES.put("isc/iscb/IscWebApiService", "kd.bos.ctsy.isc.IscWebApiService");
        SERVICES.put("kd.bos.openapi.servicehelper/bos/OpenApiEntityService", "kd.bos.openapi.OpenApiEntityService");
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String className = BIZ_SERVICES.get(cloudId + '/' + appId + '/' + serviceName);
        if (className == null) {
            throw new IllegalArgumentException(String.format("service %s/%s/%s is not available", cloudId, appId, serviceName));
        }
        return invoke(TypesContainer.createInstance(className), methodName, args);
    }

    /**
     * A service of a platform service node (e.g. "bos"), called in process: the module's service of
     * that name (ServiceFactory), the arguments passed as they are.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        // appId is not used in this stub: every call reaches the in-process service of that name,
        // unlike the platform, which dispatches the call to the service node of that app.
        return invoke(kd.bos.service.ServiceFactory.getService(serviceName), methodName, args);
    }

    /**
     * Calls a platform service by its factory, app and name: the stand-ins of those services are
     * registered below ("factory/app/service" -> class).
     */
    public static Object invokeService(String factoryType, String appId, String serviceName, String methodName, Object... args) {
        String className = SERVICES.get(factoryType + '/' + appId + '/' + serviceName);
        if (className == null) {
            throw new IllegalArgumentException(String.format("service %s/%s/%s is not available", factoryType, appId, serviceName));
        }
        return invoke(TypesContainer.createInstance(className), methodName, args);
    }

    private static Object invoke(Object service, String methodName, Object[] args) {
        int count = args == null ? 0 : args.length;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getTargetException();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + count + " arguments in " + service.getClass().getName());
    }
}
