package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

/**
 * 本模块的服务工厂：按服务名登记实现类，按名称或接口取服务实例
 */
public class ServiceFactory {

    private static final Map<String, String> serviceMap = new HashMap<>();

    private static final Map<String, Object> serviceInstances = new ConcurrentHashMap<>();

    static {
        serviceMap.put("DispatchService", "kd.bos.service.DispatchServiceImpl");
        serviceMap.put("ImageService", "kd.bos.service.image.ImageServiceImpl");
        serviceMap.put("SystemParamService", "kd.bos.mservice.sysparam.SystemParamServiceImpl");
        serviceMap.put("FlowService", "kd.bos.service.kingflow.KFlowEmptyImpl");
        serviceMap.put("FlowDesignService", "kd.bos.service.kingflow.KFlowDesignEmptyImpl");
        // platform services the module asks for
        serviceMap.put("ParameterHelperService", "kd.bos.param.service.ParameterHelperServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException(String.format("service %s is not registered", serviceName));
        }
        return serviceInstances.computeIfAbsent(className, TypesContainer::createInstance);
    }

    /**
     * 按接口取服务：服务名为接口简名，I 前缀的接口去掉前缀
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        String name = clazz.getSimpleName();
        if (!serviceMap.containsKey(name) && name.length() > 1 && name.charAt(0) == 'I'
                && Character.isUpperCase(name.charAt(1))) {
            name = name.substring(1);
        }
        return (T) getService(name);
    }
}
