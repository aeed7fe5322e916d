package kd.bos.extplugin;

/** Stand-in of the platform's extension plug-in filter: decides whether a plug-in class takes part. */
public interface PluginFilter {
    boolean accept(Class<?> pluginClass);
}
