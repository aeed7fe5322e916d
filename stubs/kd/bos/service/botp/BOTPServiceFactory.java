package kd.bos.service.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.service.botp.metadata.BOTPMetadataReaderProxy;
import kd.bos.service.botp.metadata.IBOTPMetadataReaderProxy;

/** Stand-in of the BOTP (bill conversion) service factory: one in-process instance per service interface. */
public class BOTPServiceFactory {
    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Class<?>> IMPLS = new ConcurrentHashMap<>();

    static {
        IMPLS.put(IBOTPMetadataReaderProxy.class, BOTPMetadataReaderProxy.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSingletonService(Class<T> serviceClass) {
        return (T) SINGLETONS.computeIfAbsent(serviceClass, c -> {
            Class<?> impl = IMPLS.get(c);
            if (impl == null) {
                throw new IllegalArgumentException("BOTP service " + c.getName() + " is not available");
            }
            try {
                return impl.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
