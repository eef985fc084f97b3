// Stands in for the host server's logger: a named logger over java.util.logging, whose levels
// (and so whose configuration, e.g. -Djava.util.logging.config.file) decide what is written.
package org.voltcore.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class VoltLogger {
    static {
        // one line per message, unless the run sets its own format
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s [%3$s] %5$s%6$s%n");
        }
    }

    private final Logger m_logger;

    public VoltLogger(String name) {
        m_logger = Logger.getLogger(name);
    }

    private void log(Level level, Object message, Throwable t) {
        if (m_logger.isLoggable(level)) {
            m_logger.log(level, String.valueOf(message), t);
        }
    }

    public boolean isTraceEnabled() { return m_logger.isLoggable(Level.FINER); }
    public boolean isDebugEnabled() { return m_logger.isLoggable(Level.FINE); }
    public boolean isInfoEnabled() { return m_logger.isLoggable(Level.INFO); }

    public void trace(Object message) { log(Level.FINER, message, null); }
    public void trace(Object message, Throwable t) { log(Level.FINER, message, t); }
    public void debug(Object message) { log(Level.FINE, message, null); }
    public void debug(Object message, Throwable t) { log(Level.FINE, message, t); }
    public void info(Object message) { log(Level.INFO, message, null); }
    public void info(Object message, Throwable t) { log(Level.INFO, message, t); }
    public void warn(Object message) { log(Level.WARNING, message, null); }
    public void warn(Object message, Throwable t) { log(Level.WARNING, message, t); }
    public void error(Object message) { log(Level.SEVERE, message, null); }
    public void error(Object message, Throwable t) { log(Level.SEVERE, message, t); }
    public void fatal(Object message) { log(Level.SEVERE, "FATAL: " + message, null); }
    public void fatal(Object message, Throwable t) { log(Level.SEVERE, "FATAL: " + message, t); }

    private final java.util.Map<String, Long> m_lastRateLimited = new java.util.concurrent.ConcurrentHashMap<>();

    /** Logs a message given by its key (the key stands for the localized text). */
    public void l7dlog(org.voltcore.logging.Level level, String key, Throwable t) {
        rateLimitedLog(0, level, t, "%s", key);
    }

    /** Logs the formatted message at most once per suppressSeconds for the same format. */
    public void rateLimitedLog(long suppressSeconds, org.voltcore.logging.Level level, Throwable t, String format, Object... args) {
        long now = System.currentTimeMillis();
        Long last = m_lastRateLimited.get(format);
        if (last != null && now - last < suppressSeconds * 1000) {
            return;
        }
        m_lastRateLimited.put(format, now);
        Level jul = level == org.voltcore.logging.Level.TRACE ? Level.FINER
                : level == org.voltcore.logging.Level.DEBUG ? Level.FINE
                : level == org.voltcore.logging.Level.INFO ? Level.INFO
                : level == org.voltcore.logging.Level.WARN ? Level.WARNING : Level.SEVERE;
        log(jul, String.format(format, args), t);
    }
}
