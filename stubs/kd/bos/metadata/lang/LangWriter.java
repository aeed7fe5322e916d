package kd.bos.metadata.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;

/**
 * Stand-in of the platform's writer of translations into metadata. Each locale item is
 * {@code {KEY: {key: KEY, locale: LOCALE, value: TEXT}}}; KEY is "ELEMENT_PROPERTY": ELEMENT the key
 * (or id) of the metadata itself or of one of its elements at any depth, PROPERTY the name of one of
 * that element's text properties (e.g. "textfield1_name"), split at the last "_".
 */
public class LangWriter {
    private static final Log log = LogFactory.getLog(LangWriter.class);

    private final DcBinder binder;
    private final AbstractMetadata metadata;
    private final List<Map<String, Map<String, Object>>> localeItems;

    public LangWriter(DcBinder binder, AbstractMetadata metadata, List<Map<String, Map<String, Object>>> localeItems) {
        this.binder = binder;
        this.metadata = metadata;
        this.localeItems = localeItems;
    }

    /** Writes each item's text in its locale, for the items whose locale is one of the target languages. */
    public void setLoaceValue(List<String> tlangs) {
        for (Map<String, Map<String, Object>> item : localeItems) {
            for (Map.Entry<String, Map<String, Object>> entry : item.entrySet()) {
                Object locale = entry.getValue() == null ? null : entry.getValue().get("locale");
                if (locale == null || !tlangs.contains(locale.toString())) {
                    continue;
                }
                LocaleString text = find(entry.getKey());
                if (text != null) {
                    Object value = entry.getValue().get("value");
                    text.setItem(locale.toString(), value == null ? null : value.toString());
                }
            }
        }
    }

    /** For the items' texts that have no value in the target language, the source language's value. */
    public void setNullLoaceValue(String tlang, String slang) {
        for (Map<String, Map<String, Object>> item : localeItems) {
            for (String key : item.keySet()) {
                LocaleString text = find(key);
                if (text != null && isBlank(text.getItem(tlang)) && !isBlank(text.getItem(slang))) {
                    text.setItem(tlang, text.getItem(slang));
                }
            }
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The text property of the key, created empty when the element has none yet; null when the key names none. */
    private LocaleString find(String key) {
        int cut = key == null ? -1 : key.lastIndexOf('_');
        if (cut <= 0) {
            log.info("locale key " + key + " names no element property");
            return null;
        }
        Object element = findElement(metadata, key.substring(0, cut));
        DcProperty property = element == null ? null : binder.getProperty(element.getClass(), key.substring(cut + 1));
        if (property == null || !property.isLocale()) {
            log.info("locale key " + key + " names no text property of the metadata " + metadata.getKey());
            return null;
        }
        LocaleString text = (LocaleString) property.getValue(element);
        if (text == null) {
            text = new LocaleString();
            property.setValue(element, text);
        }
        return text;
    }

    private Object findElement(Object obj, String elementKey) {
        List<Object> items = new ArrayList<>();
        for (DcProperty p : binder.getProperties(obj.getClass())) {
            Object value = p.getValue(obj);
            if (value instanceof List) {
                items.addAll((List<?>) value);
            } else if (("Key".equals(p.getName()) || "Id".equals(p.getName())) && elementKey.equals(value)) {
                return obj;
            }
        }
        for (Object item : items) {
            Object found = findElement(item, elementKey);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
