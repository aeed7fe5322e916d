package kd.bos.openapi.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.open.res.service.ThirdAppApplyClientService;

/** Stand-in of the open platform's service dispatch: calls a method of a registered open-platform service by name. */
public class DispatchApiServiceHelper {
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ThirdAppApplyClientService.class.getSimpleName(), ThirdAppApplyClientService.class);
    }

    public static Object invokeApiService(String serviceName, String methodName, Object[] args) {
        Class<?> cls = SERVICES.get(serviceName);
        if (cls == null) {
            throw new IllegalArgumentException("open api service " + serviceName + " is not registered");
        }
        int count = args == null ? 0 : args.length;
        try {
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                    return m.invoke(cls.newInstance(), args);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
    }
}
