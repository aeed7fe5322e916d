/*
 * Builds plugin proxies keyed by the interface's class name, drawing plugin classes from one
 * DeployPluginProvider whose registry is shared with addPlugin.
 */
package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.extplugin.PluginProxy;

public class PluginProxyImpl implements IPluginProxyUtil {
	private static final DeployPluginProvider pluginProvider = new DeployPluginProvider();

	@Override
	public <R> PluginProxy<R> create(R defaultImpl, Class<R> pluginInterfaceClass) {
		return PluginProxy.create(defaultImpl, pluginInterfaceClass, pluginInterfaceClass.getName(),
				null, pluginProvider);
	}
}
