package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.extplugin.PluginProxy;

/*
 * 插件代理类工具
 */
public interface IPluginProxyUtil {
	<R> PluginProxy<R> create(R defaultImpl, Class<R> pluginInterfaceClass);
}
