package kd.bos.dataentity.serialization;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/**
 * Stand-in of the platform's dcxml binder: binds XML element names to the classes it knows (an
 * element is named by the class's simple name), lists the serializable properties of a class and
 * gives the locale (LCId) in which LocaleString values are written and read.
 */
public class DcBinder {
    private static final Map<Class<?>, List<DcProperty>> PROPERTIES = new ConcurrentHashMap<>();
    private final Map<String, Class<?>> types = new LinkedHashMap<>();
    private String lcid = "zh_CN";

    public DcBinder(Class<?>... classes) {
        register(classes);
    }

    public DcBinder register(Class<?>... classes) {
        for (Class<?> c : classes) {
            types.put(c.getSimpleName(), c);
        }
        return this;
    }

    /** The class bound to an element name, or null. */
    public Class<?> bindToType(String elementName) {
        return types.get(elementName);
    }

    public String getElementName(Class<?> type) {
        return type.getSimpleName();
    }

    public Object createInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    /**
     * The new instance of an element's type (DcxmlSerializer asks this for each element it reads);
     * a binder may answer null to skip the element.
     */
    public Object createInstance(IDataEntityType dt) {
        return dt instanceof DataEntityType ? createInstance(((DataEntityType) dt).getJavaType()) : dt.createInstance();
    }

    /** Reads a text or LocaleString (in LCId) property from its element into the entity; true when read. */
    public boolean readSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
        DcProperty p = entity == null ? null : getProperty(entity.getClass(), property.getName());
        if (p == null) {
            return false;
        }
        if (p.isLocale()) {
            LocaleString value = (LocaleString) p.getValue(entity);
            if (value == null) {
                value = new LocaleString();
                p.setValue(entity, value);
            }
            value.setItem(getLCId(), propElement.getText());
            return true;
        }
        if (p.getPropertyType() == String.class) {
            p.setValue(entity, propElement.getText());
            return true;
        }
        return false;
    }

    public String getLCId() {
        return lcid;
    }

    public void setLCId(String lcid) {
        this.lcid = lcid;
    }

    /** The serializable properties of a class, in name order. */
    public List<DcProperty> getProperties(Class<?> type) {
        return PROPERTIES.computeIfAbsent(type, t -> {
            List<DcProperty> list = new ArrayList<>();
            try {
                BeanInfo info = Introspector.getBeanInfo(t, Object.class);
                for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                    if (pd.getReadMethod() != null && pd.getWriteMethod() != null && DcProperty.isSerializable(pd.getPropertyType())) {
                        list.add(new DcProperty(pd));
                    }
                }
            } catch (IntrospectionException e) {
                throw new IllegalStateException(e);
            }
            return Collections.unmodifiableList(list);
        });
    }

    public DcProperty getProperty(Class<?> type, String elementName) {
        for (DcProperty p : getProperties(type)) {
            if (p.getName().equalsIgnoreCase(elementName)) {
                return p;
            }
        }
        return null;
    }

    /** The identity of a collection item in a diff: its Id, else its Key, else its ClassName. */
    public String getOid(Object item) {
        for (String name : new String[] {"Id", "Key", "ClassName"}) {
            DcProperty p = getProperty(item.getClass(), name);
            Object v = p == null ? null : p.getValue(item);
            if (v != null && !v.toString().isEmpty()) {
                return v.toString();
            }
        }
        return null;
    }
}
