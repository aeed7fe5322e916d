package kd.bos.util;

/** Stand-in: told when a setting changes. */
public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
