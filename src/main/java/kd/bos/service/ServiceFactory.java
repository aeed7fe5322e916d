/*
 * Maps service names to implementation class names in a fixed table filled once by the static
 * initializer. It hands out one shared instance per implementation class, created on first
 * request. getService(Class) turns an interface into a service name and defers to
 * getService(String), which does the table lookup and the instance caching. Instances are cached
 * by class name rather than by service name, so two names mapped to the same class share one
 * object.
 */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

/**
 * 本模块的服务工厂：按服务名登记实现类，按名称或接口取服务实例
 */
public class ServiceFactory {

    /**
     * Maps each service name to a fully qualified class name. It is written only in the static
     * block and only read afterwards.
     */
    private static final Map<String, String> serviceMap = new HashMap<>();

    /**
     * Keyed by class name. computeIfAbsent on a ConcurrentHashMap runs the factory at most once
     * per key, even when several first calls arrive together.
     */
    private static final Map<String, Object> serviceInstances = new ConcurrentHashMap<>();

    static {
        serviceMap.put("DispatchService", "kd.bos.service.DispatchServiceImpl");
        serviceMap.put("ImageService", "kd.bos.service.image.ImageServiceImpl");
        serviceMap.put("SystemParamService", "kd.bos.mservice.sysparam.SystemParamServiceImpl");
        serviceMap.put("FlowService", "kd.bos.service.kingflow.KFlowEmptyImpl");
        serviceMap.put("FlowDesignService", "kd.bos.service.kingflow.KFlowDesignEmptyImpl");
        serviceMap.put("DMDeployService", "kd.bos.service.domaindefine.DMDeployServiceImpl");
        serviceMap.put("JarDeployService", "kd.bos.service.upgrade.JarDeployServiceImpl");
        serviceMap.put("NoCodeMetadataService", "kd.bos.service.metadata.NoCodeMetadataServiceImpl");
        serviceMap.put("NoCodeRuntimeService", "kd.bos.service.nocode.NoCodeRuntimeServiceImpl");
        serviceMap.put("CtsyApiDispatchService", "kd.bos.service.ctsy.CtsyApiDispatchServiceImpl");
        serviceMap.put("MetadataService", "kd.bos.service.metadata.MetadataServiceImpl");
        serviceMap.put("MetadataLogService", "kd.bos.service.metadata.log.MetadataLogServiceImpl");
        serviceMap.put("DomainModelTypeService", "kd.bos.service.metadata.design.DomainModelTypeService");
        serviceMap.put("FormService", "kd.bos.mservice.form.FormServiceImpl");
        serviceMap.put("ListService", "kd.bos.mservice.list.ListServiceImpl");
        serviceMap.put("SchTaskFormService", "kd.bos.mservice.task.SchTaskFormServiceImpl");
        serviceMap.put("NotificationFormService", "kd.bos.mservice.notification.NotificationFormServiceImpl");
        serviceMap.put("AuditLogService", "kd.bos.mservice.form.auditlog.AuditLogServiceImpl");
        serviceMap.put("RunModeService", "kd.bos.mservice.runmode.RunModeServiceImpl");
        serviceMap.put("BaseDataControllerService", "kd.bos.mservice.basedata.BaseDataControllerServiceImpl");
        serviceMap.put("MetaFragmentTemplateService", "kd.bos.mservice.metatemplate.fragment.MetaFragmentTemplateServiceImpl");
        serviceMap.put("MetaSchemeTemplateService", "kd.bos.mservice.metatemplate.scheme.MetaSchemeTemplateServiceImpl");
        serviceMap.put("CtsyMetadataService", "kd.bos.service.metadata.CtsyMetadataServiceImpl");
        serviceMap.put("DynamicPluginService", "kd.bos.service.dynplugin.DynamicPluginServiceImpl");
        serviceMap.put("HotTipsService", "kd.bos.service.tips.HotTipsServiceImpl");
        // platform services the module asks for
        serviceMap.put("ScheduleManager", "kd.bos.schedule.server.ScheduleManagerImpl");
        serviceMap.put("ParameterHelperService", "kd.bos.param.service.ParameterHelperServiceImpl");
        serviceMap.put("ParameterReaderService", "kd.bos.param.service.ParameterReaderServiceImpl");
        serviceMap.put("LicenseService", "kd.bos.license.service.LicenseServiceImpl");
        // CoreProductSettingService and ProductSettingService name the same class, so both names
        // return one cached instance.
        serviceMap.put("CoreProductSettingService", "kd.bos.product.ProductSettingServiceImpl");
        serviceMap.put("ProductSettingService", "kd.bos.product.ProductSettingServiceImpl");
        serviceMap.put("InteService", "kd.bos.inte.service.InteServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name fails with IllegalArgumentException instead of returning null.
        if (className == null) {
            throw new IllegalArgumentException(String.format("service %s is not registered", serviceName));
        }
        // TypesContainer.createInstance receives the class name. If it returns null, the map
        // stores nothing and the next call tries again.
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
        // The cast is unchecked. A registered class that does not implement clazz shows up as a
        // ClassCastException where the caller uses the result.
        return (T) getService(name);
    }
}
