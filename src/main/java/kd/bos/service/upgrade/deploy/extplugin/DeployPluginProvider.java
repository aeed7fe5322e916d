/*
 * Serves plugin implementation classes from a static map keyed by interface class name, so every
 * provider instance shares one registry. addPlugin appends implementation classes under an
 * interface, and getPluginClasses looks them up and passes them through filter. The map starts
 * empty, so nothing is returned for an interface until addPlugin has registered it.
 */
package kd.bos.service.upgrade.deploy.extplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.extplugin.PluginFilter;
import kd.bos.extplugin.PluginProvider;

/*
 * Plugin 插件读取机制实现
 */
public class DeployPluginProvider implements PluginProvider {

	private static final Map<String, List<Class<?>>> pluginMap = new ConcurrentHashMap<>();

	@Override
	public List<Class<?>> getPluginClasses(String pluginInterfaceClass, PluginFilter filter) {
		List<Class<?>> ret = pluginMap.get(pluginInterfaceClass);

		// An interface with nothing registered gets an empty immutable list rather than null.
		return ret == null ? Collections.emptyList() : filter(ret, filter);
	}

	@SafeVarargs
	public static <R> void addPlugin(Class<R> pluginInterfaceClass, Class<? extends R>... pluginImplClass) {
		List<Class<?>> list = pluginMap.get(pluginInterfaceClass.getName());
		if (list == null) {
			// computeIfAbsent on the concurrent map makes concurrent first registrations for one
			// interface share a single list; registering the same class twice appends it twice.
			list = pluginMap.computeIfAbsent(pluginInterfaceClass.getName(), k -> new ArrayList<>());
		}
		list.addAll(Arrays.asList(pluginImplClass));
	}

	/**
	 * Ignores the filter and returns the registered list itself rather than a copy; subclasses may
	 * override it to apply the filter.
	 */
	protected List<Class<?>> filter(List<Class<?>> list, PluginFilter filter) {
		return list;
	}
}
