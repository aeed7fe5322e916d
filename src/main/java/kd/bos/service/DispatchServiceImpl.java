/*
 * Calls a service method by reflection. The factory class is looked up by name and its static
 * getService(String) supplies the service object, which is cached per factory-and-service key. The
 * target method is found by case-insensitive name and argument count and cached per class, name
 * and count. The call runs inside a trace span and an audit scope. On failure, setResponseError
 * records an error on the response header before the exception is rethrown or wrapped with a
 * localized message.
 */
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.response.ResponseHeader;

public class DispatchServiceImpl implements DispatchService {
	
	/**
	 * Service objects keyed by "factory.serviceName"; only the first object stored for a key is
	 * kept.
	 */
	private Map<String, Object> serviceObjectMap = new ConcurrentHashMap<String, Object>();
	
	/**
	 * Resolved methods keyed by "className#method#argCount", filled by findServiceMethod.
	 */
	private Map<String, Method> serviceMethodMap = new ConcurrentHashMap<String, Method>();
	
	public static final String BOS_MSERVICE_FORM = "bos-mservice-form";

	@Override
	public Object invoke(String appServiceFacory, String serviceName, String methodName, Object... paras) {
		Class<?> factory = TypesContainer.getOrRegister(appServiceFacory);
		String serviceKey = appServiceFacory + "." + serviceName;
		try (EntityTraceSpan span = EntityTracer.create(serviceKey, methodName)) {
			try (Auditable auditable = Audit.audit(AUDIT_NAME, serviceKey + '.' + methodName, paras)) {
				// getService runs on every call because the argument is evaluated before
				// putIfAbsent, but only the first result stored for the key is ever used.
				serviceObjectMap.putIfAbsent(serviceKey, factory.getMethod("getService", String.class).invoke(null, serviceName));
				Object serviceObject = serviceObjectMap.get(serviceKey);
				// A null argument array counts as zero arguments, so only no-arg methods can
				// match.
				Method serviceMethod = findServiceMethod(serviceObject.getClass(), methodName, paras == null ? 0 : paras.length);
				
				Audit audit = RequestContext.get().getAudit();
				// Only the first dispatch in a request names the audit, so nested dispatches do
				// not overwrite it.
				if (audit.getServiceName() == null){
					audit.setServiceName(serviceName + '.' + methodName);
				}
				
				return serviceMethod.invoke(serviceObject, paras);
			} 
		} catch (NoSuchMethodException e) {
			setResponseError(e);
			
			String msg = String.format(
					ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]),
					Instance.getAppName(), serviceName, methodName, e.getMessage());
			throw new RuntimeException(msg, e);
		} catch (SecurityException e) {
			setResponseError(e);
			String msg = String.format(
					ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]),
					Instance.getAppName(), serviceName, methodName, e.getMessage());
			throw new RuntimeException(msg, e);
		} catch (IllegalAccessException e) {
			setResponseError(e);
			String msg = String.format(
					ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]),
					Instance.getAppName(), serviceName, methodName, e.getMessage());
			throw new RuntimeException(msg, e);
		} catch (IllegalArgumentException e) {
			setResponseError(e);
			String msg = String.format(
					ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]),
					Instance.getAppName(), serviceName, methodName, e.getMessage());
			throw new RuntimeException(msg, e);
		} catch (InvocationTargetException e) {
			String msg = String.format(
					ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]),
					Instance.getAppName(), serviceName, methodName, e.getTargetException().getMessage());
			setResponseError(e);
			// Unchecked exceptions from the service are rethrown unchanged so callers see their
			// original type; checked ones are wrapped with the localized message.
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(msg, e.getTargetException());
		}
	}
	
	/**
	 * Walks the target exception's cause chain and reports the first KDException found; otherwise
	 * reports a code built from the class name, e.g. "mserviceInvoke/IllegalAccessException".
	 */
	private void setResponseError(Exception e){
		if(e instanceof InvocationTargetException){
			Throwable cause = ((InvocationTargetException) e).getTargetException(); 
			while(cause != null){
				if(cause instanceof KDException){
					ResponseHeader.get().error((KDException)cause);
					return;
				}
				cause = cause.getCause();
			}
		}
		ResponseHeader.get().error(new ErrorCode("mserviceInvoke/"+e.getClass().getSimpleName(), e.getMessage()));
	}

	
	/**
	 * 获取方法
	 */
	private Method findServiceMethod(Class<?> clazz, String method, int paramterLenght) {
		// For example, method save with two arguments on class a.Foo gives the key "a.Foo#save#2".
		String key = clazz.getName() + '#' + method + '#' + paramterLenght;
		Method serviceMethod = serviceMethodMap.get(key);
		//判断是否存在，存在则不查询
		if (serviceMethod == null) {
			for (Method m : clazz.getMethods()) {
				// The first public method in getMethods order wins, so same-named overloads with
				// equal argument counts are not told apart.
				if (m.getName().equalsIgnoreCase(method) && m.getParameterCount() == paramterLenght) {
					serviceMethod = m;
					serviceMethodMap.putIfAbsent(key, m);
					break;
				}
			}
			
			if (serviceMethod == null) {
				throw new KDException(new ErrorCode("###", String.format(ResManager.loadKDString("未发现类%1$s的方法%2$s", "DispatchServiceImpl_1", BOS_MSERVICE_FORM, new Object[0]),clazz.getName(),method)));
			}
		}
		return serviceMethod;
	}
	/**
	 * Audit label under which each dispatch's cost is recorded.
	 */
	private static final String AUDIT_NAME = "mservice_cost";

}
