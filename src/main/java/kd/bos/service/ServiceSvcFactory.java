/*
 * Static pass-through; getService adds no caching or checks over ServiceFactory.
 */
package kd.bos.service;

/**
 * 平台服务的取用入口，服务来自 ServiceFactory 的登记
 */
public class ServiceSvcFactory {

    public static <T> T getService(Class<T> clazz) {
        return ServiceFactory.getService(clazz);
    }
}
