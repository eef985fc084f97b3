// Stands in for the host server's core utilities: HSIds (host id in the low 32 bits, site id in
// the high 32 bits), named executors and the retry helper.
package org.voltcore.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google_voltpatches.common.util.concurrent.SettableFuture;

public class CoreUtils {
    /** Thrown by a callable given to retryHelper to ask for another attempt. */
    public static class RetryException extends RuntimeException {
        public RetryException() {
        }

        public RetryException(String message) {
            super(message);
        }
    }

    public static long getHSIdFromHostAndSite(int host, int site) {
        return ((long) site << 32) | (host & 0xFFFFFFFFL);
    }

    public static int getHostIdFromHSId(long hsId) {
        return (int) hsId;
    }

    public static int getSiteIdFromHSId(long hsId) {
        return (int) (hsId >> 32);
    }

    public static String hsIdToString(long hsId) {
        return getHostIdFromHSId(hsId) + ":" + getSiteIdFromHSId(hsId);
    }

    /** One daemon thread that ends after keepAliveMillis idle and comes back on the next task. */
    public static ExecutorService getCachedSingleThreadExecutor(String name, long keepAliveMillis) {
        ThreadPoolExecutor es = new ThreadPoolExecutor(1, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, name);
                    t.setDaemon(true);
                    return t;
                });
        es.allowCoreThreadTimeOut(true);
        return es;
    }

    /**
     * Runs callable on es; on RetryException runs it again after interval (growing up to
     * maxInterval), at most maxAttempts times (0 = no limit). The future gets the result or the
     * failure.
     */
    public static <T> void retryHelper(ScheduledExecutorService ses, ExecutorService es, Callable<T> callable,
            long maxAttempts, long interval, TimeUnit unit, long maxInterval, TimeUnit maxUnit,
            SettableFuture<T> future) {
        retry(ses, es, callable, maxAttempts, 1, unit.toMillis(interval), maxUnit.toMillis(maxInterval), future);
    }

    private static <T> void retry(ScheduledExecutorService ses, ExecutorService es, Callable<T> callable,
            long maxAttempts, long attempt, long intervalMs, long maxIntervalMs, SettableFuture<T> future) {
        es.execute(() -> {
            if (future.isDone()) {
                return;
            }
            try {
                future.set(callable.call());
            } catch (RetryException e) {
                if (maxAttempts != 0 && attempt >= maxAttempts) {
                    future.setException(e);
                } else {
                    ses.schedule(() -> retry(ses, es, callable, maxAttempts, attempt + 1,
                            Math.min(intervalMs * 2, maxIntervalMs), maxIntervalMs, future),
                            intervalMs, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable t) {
                future.setException(t);
            }
        });
    }
}
