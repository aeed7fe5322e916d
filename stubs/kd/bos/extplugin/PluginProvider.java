package kd.bos.extplugin;

import java.util.List;

/** Stand-in of the platform's extension plug-in provider: the plug-in classes registered for an interface. */
public interface PluginProvider {
    List<Class<?>> getPluginClasses(String pluginInterfaceClass, PluginFilter filter);
}
