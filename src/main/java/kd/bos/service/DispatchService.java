/*
 * Calls methodName with paras on the service found by factory and service name.
 */
package kd.bos.service;

/**
 * 服务调度入口：按服务工厂和服务名找到服务，调用其方法
 */
public interface DispatchService {

    Object invoke(String appServiceFacory, String serviceName, String methodName, Object... paras);
}
