/*
 * Turns bound objects into dcxml text and back. Writing and reading each have a full path (write,
 * read) and a diff path (writeDiff and writeListDiff, apply and applyList). Every simple value
 * goes out through toText and comes back through fromText, so the two must stay in step for a
 * value to round-trip. The flags set on the instance steer both directions, so a diff should be
 * read with the same flags it was written with.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.args.EditElementArgs;
import kd.bos.dataentity.serialization.args.EditPropertyArgs;
import kd.bos.dataentity.serialization.args.RemoveElementArgs;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * Stand-in of the platform's dcxml serializer (XML through dom4j). An object is an element named by
 * its class (see DcBinder), each property a child element: text for a simple one, the value in the
 * binder's locale for a LocaleString, bound item elements for a List.
 * <p>
 * With a base object, serializeToString writes only the differences: changed properties,
 * {@code action="setnull"} for a value gone, and list items marked {@code action="add"},
 * {@code action="remove"} or (edited) {@code action="edit"}, each with its {@code oid}. Reading such
 * a diff with the same base applies it to a copy of the base, telling the diff listener, if any,
 * of every change.
 * <p>
 * Locale mode (setOnlyLocaleVale): a diff holds only LocaleString values in the binder's locale
 * (list items matched by oid; none added or removed; an empty text counts as none), and reading a diff onto a base keeps the
 * base's values in every other locale ({@code action="setnull"} clears the binder's locale only).
 */
public class DcxmlSerializer {
    private static final String ACTION = "action";
    private static final String OID = "oid";

    private final DcBinder binder;
    private boolean ignorePKValue;
    private boolean indent;
    private boolean newlines;
    private DcxmlDiffListener diffListener;
    private boolean onlyLocaleValue;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public DcBinder getBinder() {
        return binder;
    }

    /** When set, list items of a diff are always added, never matched to base items by oid. */
    public void setColloctionIgnorePKValue(boolean ignorePKValue) {
        this.ignorePKValue = ignorePKValue;
    }

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public void setNewlines(boolean newlines) {
        this.newlines = newlines;
    }

    public void setOnlyLocaleVale(boolean onlyLocaleValue) {
        this.onlyLocaleValue = onlyLocaleValue;
    }

    /** The stand-in writes a LocaleString in the binder's locale only; all locales in one element are not supported. */
    public void setIsLocaleValueFull(boolean isLocaleValueFull) {
        if (isLocaleValueFull) {
            throw new UnsupportedOperationException("the dcxml stand-in writes locale values in the binder's locale only");
        }
    }

    public void setDiffListener(DcxmlDiffListener diffListener) {
        this.diffListener = diffListener;
    }

    // ---------------------------------------------------------------- writing

    public String serializeToString(Object obj, Object base) {
        Document doc = DocumentHelper.createDocument();
        doc.add(base == null ? write(obj) : writeDiff(obj, base));
        OutputFormat format = new OutputFormat(indent ? "  " : "", newlines, "UTF-8");
        StringWriter out = new StringWriter();
        try {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(doc);
            writer.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private Element write(Object obj) {
        Element el = DocumentHelper.createElement(binder.getElementName(obj.getClass()));
        for (DcProperty p : binder.getProperties(obj.getClass())) {
            Object value = p.getValue(obj);
            if (p.isCollection()) {
                List<?> items = (List<?>) value;
                if (items != null && !items.isEmpty()) {
                    Element list = el.addElement(p.getName());
                    for (Object item : items) {
                        list.add(write(item));
                    }
                }
            } else {
                String text = toText(p, value);
                if (text != null) {
                    el.addElement(p.getName()).setText(text);
                }
            }
        }
        return el;
    }

    private Element writeDiff(Object obj, Object base) {
        Element el = DocumentHelper.createElement(binder.getElementName(obj.getClass()));
        for (DcProperty p : binder.getProperties(obj.getClass())) {
            if (p.isCollection()) {
                Element list = writeListDiff(p, (List<?>) p.getValue(obj), (List<?>) p.getValue(base));
                if (list != null) {
                    el.add(list);
                }
                continue;
            }
            if (onlyLocaleValue && !p.isLocale()) {
                continue;
            }
            String text = toText(p, p.getValue(obj));
            String baseText = toText(p, p.getValue(base));
            if (onlyLocaleValue) {
                text = "".equals(text) ? null : text;
                baseText = "".equals(baseText) ? null : baseText;
            }
            if (!Objects.equals(text, baseText)) {
                Element prop = el.addElement(p.getName());
                if (text == null) {
                    prop.addAttribute(ACTION, "setnull");
                } else {
                    prop.setText(text);
                }
            }
        }
        return el;
    }

    private Element writeListDiff(DcProperty p, List<?> items, List<?> baseItems) {
        Element list = DocumentHelper.createElement(p.getName());
        List<Object> matched = new ArrayList<>();
        for (Object item : items == null ? new ArrayList<>() : items) {
            Object baseItem = find(baseItems, binder.getOid(item));
            // An item whose oid matches a base item of another class is written as added, and that
            // base item, left unmatched, is written as removed, so a change of class shows as a
            // removal plus an addition.
            if (baseItem == null || baseItem.getClass() != item.getClass()) {
                if (!onlyLocaleValue) {
                    list.add(write(item).addAttribute(ACTION, "add").addAttribute(OID, binder.getOid(item)));
                }
            } else {
                matched.add(baseItem);
                Element diff = writeDiff(item, baseItem);
                // A matched item is written only when its own diff found a change; an unchanged
                // item leaves no element.
                if (diff.hasContent()) {
                    list.add(diff.addAttribute(ACTION, "edit").addAttribute(OID, binder.getOid(item)));
                }
            }
        }
        for (Object baseItem : baseItems == null ? new ArrayList<>() : baseItems) {
            if (!matched.contains(baseItem) && !onlyLocaleValue) {
                Element removed = list.addElement(binder.getElementName(baseItem.getClass()));
                removed.addAttribute(ACTION, "remove").addAttribute(OID, binder.getOid(baseItem));
            }
        }
        return list.hasContent() ? list : null;
    }

    private Object find(List<?> items, String oid) {
        if (items != null && oid != null) {
            for (Object item : items) {
                if (oid.equals(binder.getOid(item))) {
                    return item;
                }
            }
        }
        return null;
    }

    private String toText(DcProperty p, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getItem(binder.getLCId());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    // ---------------------------------------------------------------- reading

    public Object deserializeFromString(String xml, Object base) {
        Element root;
        try {
            root = DocumentHelper.parseText(xml).getRootElement();
        } catch (DocumentException e) {
            throw new IllegalArgumentException("not a dcxml document: " + e.getMessage(), e);
        }
        if (base == null) {
            return read(root);
        }
        // Outside locale mode the base is copied by writing it in full and reading it back, which
        // keeps LocaleString values in the binder's locale only; locale mode copies field by field
        // so the other locales survive.
        Object copy = onlyLocaleValue ? copy(base) : deserializeFromString(serializeToString(base, null), null);
        StringBuilder desc = diffListener == null ? new StringBuilder() : diffListener.getDesc();
        apply(root, copy, desc);
        return copy;
    }

    private Object read(Element el) {
        Class<?> type = binder.bindToType(el.getName());
        if (type == null) {
            throw new IllegalArgumentException("element " + el.getName() + " is not bound to a type");
        }
        Object obj = binder.createInstance(OrmUtils.getDataEntityType(type));
        if (obj == null) {
            return null;
        }
        for (Element child : el.elements()) {
            DcProperty p = binder.getProperty(type, child.getName());
            if (p == null) {
                continue;
            }
            if (p.isCollection()) {
                List<Object> list = list(p, obj);
                for (Element item : child.elements()) {
                    Object itemObj = read(item);
                    if (itemObj != null) {
                        list.add(itemObj);
                    }
                }
            } else {
                p.setValue(obj, fromText(p, child.getText(), p.getValue(obj)));
            }
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private List<Object> list(DcProperty p, Object obj) {
        List<Object> list = (List<Object>) p.getValue(obj);
        if (list == null) {
            list = new ArrayList<>();
            p.setValue(obj, list);
        }
        return list;
    }

    private void apply(Element el, Object target, StringBuilder desc) {
        if (diffListener != null) {
            diffListener.beginEditElement(new EditElementArgs(target, desc));
        }
        for (Element child : el.elements()) {
            DcProperty p = binder.getProperty(target.getClass(), child.getName());
            if (p == null) {
                continue;
            }
            EditPropertyArgs args = new EditPropertyArgs(target, p, child, desc);
            String action = child.attributeValue(ACTION);
            if (p.isCollection()) {
                applyList(child, target, p, desc);
            } else if ("setnull".equals(action) && onlyLocaleValue && p.isLocale() && p.getValue(target) != null) {
                ((LocaleString) p.getValue(target)).remove(binder.getLCId());
                notify(args, "setnull");
            } else if ("setnull".equals(action)) {
                // A primitive property cannot hold null, so setnull gives it the empty-text value
                // from fromText: 0, false or '\0'.
                p.setValue(target, p.getPropertyType().isPrimitive() ? fromText(p, "", null) : null);
                notify(args, "setnull");
            } else if ("reset".equals(action)) {
                p.setValue(target, fromText(p, "", null));
                notify(args, "reset");
            } else {
                p.setValue(target, fromText(p, child.getText(), p.getValue(target)));
                notify(args, "edit");
            }
        }
        if (diffListener != null) {
            diffListener.endEditElement(new EditElementArgs(target, desc));
        }
    }

    private void applyList(Element listEl, Object target, DcProperty p, StringBuilder desc) {
        List<Object> list = list(p, target);
        if ("clear".equals(listEl.attributeValue(ACTION))) {
            list.clear();
            notify(new EditPropertyArgs(target, p, listEl, desc), "clear");
        }
        for (Element itemEl : listEl.elements()) {
            String action = itemEl.attributeValue(ACTION);
            // With ignorePKValue no match is looked up, so every item element not marked remove is
            // read as a new item and every remove does nothing; a remove whose oid matches no item
            // likewise changes nothing and tells the listener nothing.
            Object match = ignorePKValue ? null : find(list, itemEl.attributeValue(OID));
            if ("remove".equals(action)) {
                if (match != null) {
                    list.remove(match);
                    if (diffListener != null) {
                        diffListener.remove(new RemoveElementArgs(match, desc));
                    }
                }
            } else if (match == null || "add".equals(action)) {
                Object added = read(itemEl);
                if (added != null) {
                    list.add(added);
                    notify(new EditPropertyArgs(target, p, itemEl, desc), "add");
                }
            } else {
                apply(itemEl, match, desc);
            }
        }
    }

    /** A copy of the object with its lists and the LocaleString values of every locale. */
    private Object copy(Object obj) {
        Object copy = binder.createInstance(obj.getClass());
        for (DcProperty p : binder.getProperties(obj.getClass())) {
            Object value = p.getValue(obj);
            if (value instanceof List) {
                List<Object> items = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    items.add(copy(item));
                }
                value = items;
            } else if (value instanceof LocaleString) {
                LocaleString locale = new LocaleString();
                locale.putAll((LocaleString) value);
                value = locale;
            }
            p.setValue(copy, value);
        }
        return copy;
    }

    private void notify(EditPropertyArgs args, String action) {
        if (diffListener == null) {
            return;
        }
        switch (action) {
            case "setnull":
                diffListener.setNullProperty(args);
                break;
            case "reset":
                diffListener.resetProperty(args);
                break;
            case "clear":
                diffListener.clear(args);
                break;
            case "add":
                diffListener.add(args);
                break;
            default:
                diffListener.editProperty(args);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object fromText(DcProperty p, String text, Object current) {
        Class<?> t = p.getPropertyType();
        if (p.isLocale()) {
            LocaleString ls = current == null ? new LocaleString() : (LocaleString) current;
            ls.setItem(binder.getLCId(), text);
            return ls;
        }
        if (t == String.class) {
            return text;
        }
        // A String property has already returned its text as given, spaces included; for the other
        // types, text that is null or only spaces gives null for a wrapper and a zero value for a
        // primitive.
        boolean empty = text == null || text.trim().isEmpty();
        if (t == boolean.class || t == Boolean.class) {
            return empty ? (t.isPrimitive() ? Boolean.FALSE : null) : Boolean.valueOf(text.trim());
        }
        if (empty) {
            return t.isPrimitive() ? (t == char.class ? Character.valueOf('\0') : convertNumber(t, "0")) : null;
        }
        if (t.isEnum()) {
            return Enum.valueOf((Class<Enum>) t, text.trim());
        }
        if (t == char.class || t == Character.class) {
            return text.charAt(0);
        }
        return convertNumber(t, text.trim());
    }

    private static Object convertNumber(Class<?> t, String s) {
        if (t == int.class || t == Integer.class) {
            return Integer.valueOf(s);
        }
        if (t == long.class || t == Long.class) {
            return Long.valueOf(s);
        }
        if (t == short.class || t == Short.class) {
            return Short.valueOf(s);
        }
        if (t == byte.class || t == Byte.class) {
            return Byte.valueOf(s);
        }
        if (t == double.class || t == Double.class) {
            return Double.valueOf(s);
        }
        if (t == float.class || t == Float.class) {
            return Float.valueOf(s);
        }
        // Any type not matched above is parsed as a BigDecimal.
        return new java.math.BigDecimal(s);
    }
}
