// Stands in for the host server's retention limits: "<n> mn|hr|dy|wk" for time and "<n> mb|gb" for
// size; its threads check the deques' retention.
package org.galdevo.utils;

import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.voltcore.utils.CoreUtils;

public class RetentionPolicyMgr {
    public static class RetentionLimitException extends Exception {
        private static final long serialVersionUID = 1L;

        public RetentionLimitException(String message) {
            super(message);
        }
    }

    private static volatile ScheduledThreadPoolExecutor s_executor;

    static synchronized ScheduledThreadPoolExecutor executor() {
        if (s_executor == null) {
            s_executor = new ScheduledThreadPoolExecutor(1, CoreUtils.getThreadFactory(null, "Retention", 0, false, null));
        }
        return s_executor;
    }

    public static synchronized void configure(int threads) {
        executor().setCorePoolSize(Math.max(1, threads));
    }

    private static long[] parse(String limit) throws RetentionLimitException {
        String[] parts = limit == null ? new String[0] : limit.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (parts.length != 2) {
            throw new RetentionLimitException("Invalid retention limit \"" + limit + "\"");
        }
        try {
            long n = Long.parseLong(parts[0]);
            if (n <= 0) {
                throw new RetentionLimitException("Retention limit must be positive: \"" + limit + "\"");
            }
            return new long[] { n, parts[1].hashCode() };
        } catch (NumberFormatException e) {
            throw new RetentionLimitException("Invalid retention limit \"" + limit + "\"");
        }
    }

    public static long parseTimeLimit(String limit) throws RetentionLimitException {
        long n = parse(limit)[0];
        switch (limit.trim().toLowerCase(Locale.ROOT).split("\\s+")[1]) {
        case "mn": return TimeUnit.MINUTES.toMillis(n);
        case "hr": return TimeUnit.HOURS.toMillis(n);
        case "dy": return TimeUnit.DAYS.toMillis(n);
        case "wk": return TimeUnit.DAYS.toMillis(7 * n);
        default: throw new RetentionLimitException("Invalid time unit in \"" + limit + "\"");
        }
    }

    public static long parseByteLimit(String limit) throws RetentionLimitException {
        long n = parse(limit)[0];
        switch (limit.trim().toLowerCase(Locale.ROOT).split("\\s+")[1]) {
        case "mb": return n * 1024 * 1024;
        case "gb": return n * 1024 * 1024 * 1024;
        default: throw new RetentionLimitException("Invalid size unit in \"" + limit + "\"");
        }
    }
}
