// Stand-in for the IntelliJ Platform: the idea log; the stand-in writes it to standard error (debug when -Didea.log.debug=true).
package com.intellij.openapi.diagnostic;

public class Logger {
    private final String category;

    protected Logger(String category) { this.category = category; }

    public static Logger getInstance(String category) { return new Logger(category); }

    public static Logger getInstance(Class<?> cls) { return new Logger("#" + cls.getName()); }

    public boolean isDebugEnabled() { return Boolean.getBoolean("idea.log.debug"); }

    /**
     * This is always false here, so trace(String) drops every message. The platform's logger reads
     * the level from its log configuration.
     */
    public boolean isTraceEnabled() { return false; }

    private void log(String level, String message, Throwable t) {
        System.err.println(level + " - " + category + " - " + message);
        if (t != null) t.printStackTrace();
    }

    public void trace(String message) {}
    public void debug(String message) { if (isDebugEnabled()) log("DEBUG", message, null); }
    public void debug(String message, Throwable t) { if (isDebugEnabled()) log("DEBUG", message, t); }
    public void debug(Throwable t) { if (isDebugEnabled()) log("DEBUG", String.valueOf(t), t); }
    public void info(String message) { log("INFO", message, null); }
    public void info(String message, Throwable t) { log("INFO", message, t); }
    public void info(Throwable t) { log("INFO", String.valueOf(t), t); }
    public void warn(String message) { log("WARN", message, null); }
    public void warn(String message, Throwable t) { log("WARN", message, t); }
    public void warn(Throwable t) { log("WARN", String.valueOf(t), t); }
    public void error(String message) { log("ERROR", message, null); }
    public void error(String message, Throwable t) { log("ERROR", message, t); }
    public void error(Throwable t) { log("ERROR", String.valueOf(t), t); }
}
