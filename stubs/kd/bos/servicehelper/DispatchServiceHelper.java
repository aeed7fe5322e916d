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

    static {
        BIZ_SERVICES.put("isc/iscb/IscWebApiService", "kd.bos.ctsy.isc.IscWebApiService");
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String className = BIZ_SERVICES.get(cloudId + '/' + appId + '/' + serviceName);
        if (className == null) {
            throw new IllegalArgumentException(String.format("service %s/%s/%s is not available", cloudId, appId, serviceName));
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
