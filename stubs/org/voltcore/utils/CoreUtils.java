// Stands in for the host server's utilities: daemon thread factories and executors, host/site
// id packing (HSId: site id in the high 32 bits, host id in the low 32), blocking helpers, the retry
// helper.
package org.voltcore.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

public class CoreUtils {
    public static final ListenableFuture<Object> COMPLETED_FUTURE = Futures.immediateFuture(null);

    public static final Runnable EMPTY_RUNNABLE = new Runnable() {
        @Override
        public void run() {}
    };

    /** Thrown by a callable given to retryHelper to ask for another attempt. */
    public static class RetryException extends RuntimeException {
        public RetryException() {
        }

        public RetryException(String message) {
            super(message);
        }
    }

    public static ThreadFactory getThreadFactory(final String groupName, final String name,
            final int stackSize, final boolean incrementThreadNames, final Queue<String> coreList) {
        final ThreadGroup group = groupName == null ? Thread.currentThread().getThreadGroup() : new ThreadGroup(groupName);
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                String threadName = incrementThreadNames ? name + " - " + count.getAndIncrement() : name;
                Thread t = new Thread(group, r, threadName, stackSize);
                t.setDaemon(true);
                return t;
            }
        };
    }

    public static ExecutorService getCachedSingleThreadExecutor(String name, long keepAliveMillis) {
        return new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), getThreadFactory(null, name, 1024 * 256, false, null));
    }

    public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor(String name, int poolSize, int stackSize) {
        ScheduledThreadPoolExecutor ses = new ScheduledThreadPoolExecutor(poolSize,
                getThreadFactory(null, name, stackSize, poolSize > 1, null));
        ses.setRemoveOnCancelPolicy(true);
        return ses;
    }

    public static <T> T queueSpinTake(BlockingQueue<T> queue) throws InterruptedException {
        return queue.take();
    }

    public static void spinLock(ReentrantLock lock) {
        lock.lock();
    }

    public static long getHSIdFromHostAndSite(int host, int site) {
        return ((long) site << 32) | (host & 0xffffffffL);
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

    public static byte[] urlToBytes(String url) throws IOException {
        URL u = url.contains(":") && !url.startsWith("/") ? new URL(url) : new java.io.File(url).toURI().toURL();
        try (InputStream in = u.openStream()) {
            return in.readAllBytes();
        }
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
