package kd.bos.logging;

/**
 * Stand-in of the platform's log factory: lines to standard error, from the level of the setting
 * "log.level" (DEBUG, INFO, WARN, ERROR; default WARN), so the host's JSON output stays clean.
 */
public class LogFactory {
    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private boolean on(int level) {
                String set = System.getProperty("log.level", "WARN").toUpperCase();
                for (int i = 0; i < LEVELS.length; i++) {
                    if (LEVELS[i].equals(set)) {
                        return level >= i;
                    }
                }
                return level >= 2;
            }

            private void write(int level, String msg, Throwable t) {
                if (on(level)) {
                    System.err.println(LEVELS[level] + ' ' + name + " - " + msg);
                    if (t != null) {
                        t.printStackTrace();
                    }
                }
            }

            public void debug(String msg) { write(0, msg, null); }
            public void debug(String msg, Throwable t) { write(0, msg, t); }
            public void info(String msg) { write(1, msg, null); }
            public void info(String msg, Throwable t) { write(1, msg, t); }
            public void warn(String msg) { write(2, msg, null); }
            public void warn(String msg, Throwable t) { write(2, msg, t); }
            public void warn(Throwable t) { write(2, String.valueOf(t), t); }
            public void error(String msg) { write(3, msg, null); }
            public void error(String msg, Throwable t) { write(3, msg, t); }
            public void error(Throwable t) { write(3, String.valueOf(t), t); }
            public boolean isDebugEnabled() { return on(0); }
            public boolean isInfoEnabled() { return on(1); }
        };
    }
}
