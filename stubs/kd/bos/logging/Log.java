package kd.bos.logging;

/** Stand-in of the platform's logger. */
public interface Log {
    void debug(String msg);
    void debug(String msg, Throwable t);
    void info(String msg);
    void info(String msg, Throwable t);
    void warn(String msg);
    void warn(String msg, Throwable t);
    void warn(Throwable t);
    void error(String msg);
    void error(String msg, Throwable t);
    void error(Throwable t);
    boolean isDebugEnabled();
    boolean isInfoEnabled();

    /** A message with "{}" marks filled by the arguments in order; a last Throwable argument is logged with it. */
    default void error(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        for (int at = format.indexOf("{}"); at >= 0 && args != null && i < args.length; at = format.indexOf("{}", from)) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        Object last = args == null || args.length == 0 ? null : args[args.length - 1];
        if (last instanceof Throwable) {
            error(sb.toString(), (Throwable) last);
        } else {
            error(sb.toString());
        }
    }

    /** A message with "{}" marks filled by the arguments in order. */
    static String fill(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        for (int at = format.indexOf("{}"); at >= 0 && args != null && i < args.length; at = format.indexOf("{}", from)) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }

    default void info(String format, Object... args) {
        if (isInfoEnabled()) {
            info(fill(format, args));
        }
    }

    default void debug(String format, Object... args) {
        if (isDebugEnabled()) {
            debug(fill(format, args));
        }
    }

    default void warn(String format, Object... args) {
        warn(fill(format, args));
    }
}
