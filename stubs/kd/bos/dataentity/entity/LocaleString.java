package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

/** Stand-in of the platform's multi-language text: texts by locale id, read in the request's language. */
public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String localeId, String value) {
        setItem(localeId, value);
    }

    static String defaultLocale() {
        RequestContext ctx = RequestContext.get();
        return ctx == null || ctx.getLang() == null ? "zh_CN" : ctx.getLang().toString();
    }

    public void setItem(String localeId, String value) {
        put(localeId, value);
    }

    public String getItem(String localeId) {
        return get(localeId);
    }

    /** The text in the request's language, else the Chinese one, else any. */
    public String getLocaleValue() {
        String v = get(defaultLocale());
        if (v == null) {
            v = get("zh_CN");
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(defaultLocale(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
