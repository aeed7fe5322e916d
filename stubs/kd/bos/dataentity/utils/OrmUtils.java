/*
 * Builds and caches, per class, a data entity type from annotations. The type name comes from the
 * nearest annotated class, else the simple class name, and the route defaults to "sys". Each
 * annotated no-argument getter makes a property. Its bean name drops "get", or "is" for a simple
 * property, and the first getter found from the subclass upward wins for each lower-cased bean
 * name. A setter is matched by name, preferring one whose parameter type equals the getter's
 * return type.
 */
package kd.bos.dataentity.utils;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.clr.SimpleProperty;

/**
 * Stand-in of the platform's ORM helper: the data entity type of a Java class, from its
 * {@code @DataEntityTypeAttribute} (table, route), the {@code @SimplePropertyAttribute} getters
 * (columns) and the {@code @CollectionPropertyAttribute} list getters (items of another annotated
 * class, not stored) of the class and its superclasses.
 */
public class OrmUtils {
    private static final Map<Class<?>, IDataEntityType> TYPES = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return TYPES.computeIfAbsent(type, OrmUtils::build);
    }

    private static IDataEntityType build(Class<?> type) {
        DataEntityTypeAttribute ta = null;
        for (Class<?> c = type; c != null && ta == null; c = c.getSuperclass()) {
            ta = c.getAnnotation(DataEntityTypeAttribute.class);
        }
        String name = ta != null && !ta.name().isEmpty() ? ta.name() : type.getSimpleName();
        DataEntityType dt = new DataEntityType(type, name, ta == null ? null : ta.tableName(),
                ta == null || ta.dbRouteKey().isEmpty() ? "sys" : ta.dbRouteKey());
        Set<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                CollectionPropertyAttribute ca = m.getAnnotation(CollectionPropertyAttribute.class);
                if (ca != null && m.getParameterCount() == 0 && !m.isBridge() && seen.add(m.getName().substring(3).toLowerCase())) {
                    m.setAccessible(true);
                    String bean = m.getName().substring(3);
                    dt.getProperties().add(new CollectionProperty(dt, ca.name().isEmpty() ? Introspector.decapitalize(bean) : ca.name(),
                            m, findSetter(type, "set" + bean, m.getReturnType()), ca.collectionItemPropertyType()));
                    continue;
                }
                SimplePropertyAttribute pa = m.getAnnotation(SimplePropertyAttribute.class);
                if (pa == null || m.getParameterCount() != 0 || m.isBridge() || Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                String bean = m.getName().startsWith("is") ? m.getName().substring(2) : m.getName().substring(3);
                String propName = pa.name().isEmpty() ? Introspector.decapitalize(bean) : pa.name();
                if (!seen.add(bean.toLowerCase())) {
                    continue;
                }
                m.setAccessible(true);
                Method setter = findSetter(type, "set" + bean, m.getReturnType());
                dt.getProperties().add(new SimpleProperty(dt, propName, pa.alias(), pa.isPrimaryKey(), pa.dbType(), m, setter));
            }
        }
        return dt;
    }

    private static Method findSetter(Class<?> type, String name, Class<?> valueType) {
        Method any = null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) {
                    if (m.getParameterTypes()[0] == valueType) {
                        m.setAccessible(true);
                        return m;
                    }
                    if (any == null) {
                        any = m;
                    }
                }
            }
        }
        if (any != null) {
            any.setAccessible(true);
        }
        return any;
    }
}
