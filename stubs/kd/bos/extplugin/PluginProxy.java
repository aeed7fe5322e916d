package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in of the platform's extension plug-in proxy: calls the default implementation and then each
 * plug-in the provider names for the key (a new instance of each class per proxy).
 */
public class PluginProxy<R> {
    private final R defaultImpl;
    private final List<R> plugins = new ArrayList<>();

    private PluginProxy(R defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    @SuppressWarnings("unchecked")
    public static <R> PluginProxy<R> create(R defaultImpl, Class<R> pluginInterfaceClass, String key, PluginFilter filter,
            PluginProvider provider) {
        PluginProxy<R> proxy = new PluginProxy<>(defaultImpl);
        for (Class<?> cls : provider.getPluginClasses(key, filter)) {
            if (pluginInterfaceClass.isAssignableFrom(cls) && (filter == null || filter.accept(cls))) {
                try {
                    proxy.plugins.add((R) cls.newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plug-in " + cls.getName() + " cannot be created", e);
                }
            }
        }
        return proxy;
    }

    /** Calls the default implementation, then every plug-in, in order. */
    public void callAfter(Consumer<R> call) {
        if (defaultImpl != null) {
            call.accept(defaultImpl);
        }
        for (R plugin : plugins) {
            call.accept(plugin);
        }
    }
}
