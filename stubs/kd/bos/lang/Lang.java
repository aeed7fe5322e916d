package kd.bos.lang;

/** Stand-in of the platform's language enum. */
public enum Lang {
    zh_CN, zh_TW, en_US;

    public String getLocale() {
        return name();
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
