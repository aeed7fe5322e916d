package kd.bos.lang;

/** Stand-in of the platform's language enum. */
public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of the current request; zh_CN outside one. */
    public static Lang get() {
        kd.bos.context.RequestContext ctx = kd.bos.context.RequestContext.get();
        return ctx == null || ctx.getLang() == null ? zh_CN : ctx.getLang();
    }

    public static Lang from(String locale) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(locale)) {
                return l;
            }
        }
        return null;
    }
}
