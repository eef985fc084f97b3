// Stands in for the host server's rate-limited logger: a message is written at most once per
// interval; the static form keeps one limiter per message format.
package org.voltcore.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;

public class RateLimitedLogger {
    private static final ConcurrentHashMap<String, RateLimitedLogger> LOGGERS = new ConcurrentHashMap<>();

    private final long m_interval;
    private final VoltLogger m_logger;
    private final Level m_level;
    private long m_last;
    private boolean m_logged = false;

    /** The interval is in the unit of the times later passed to log. */
    public RateLimitedLogger(long interval, VoltLogger logger, Level level) {
        m_interval = interval;
        m_logger = logger;
        m_level = level;
    }

    public synchronized void log(String message, long now) {
        if (m_logged && now - m_last < m_interval) {
            return;
        }
        m_logged = true;
        m_last = now;
        switch (m_level) {
        case FATAL: m_logger.fatal(message); break;
        case ERROR: m_logger.error(message); break;
        case WARN: m_logger.warn(message); break;
        case INFO: m_logger.info(message); break;
        case DEBUG: m_logger.debug(message); break;
        default: m_logger.trace(message);
        }
    }

    /** Formats the message only when it is written; a throwable is appended to it. */
    public void log(long now, Level level, Throwable t, String format, Object... args) {
        synchronized (this) {
            if (m_logged && now - m_last < m_interval) {
                return;
            }
            m_logged = true;
            m_last = now;
        }
        String message = String.format(format, args);
        switch (level) {
        case FATAL: m_logger.fatal(message, t); break;
        case ERROR: m_logger.error(message, t); break;
        case WARN: m_logger.warn(message, t); break;
        case INFO: m_logger.info(message, t); break;
        case DEBUG: m_logger.debug(message, t); break;
        default: m_logger.trace(message, t);
        }
    }

    /** nowMillis: the current time in milliseconds. */
    public static void tryLogForMessage(long nowMillis, long interval, TimeUnit unit,
            VoltLogger logger, Level level, String format, Object... args) {
        RateLimitedLogger rl = LOGGERS.computeIfAbsent(format,
                f -> new RateLimitedLogger(unit.toMillis(interval), logger, level));
        rl.log(String.format(format, args), nowMillis);
    }
}
