// Stands in for the host server's utilities: daemon thread factories and executors (one that
// only queues its runnables for their owner to run), host/site id packing (HSId: site id in the
// high 32 bits, host id in the low 32), blocking helpers, the retry helper.
package org.voltcore.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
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
import com.google_voltpatches.common.util.concurrent.ListeningExecutorService;
import com.google_voltpatches.common.util.concurrent.MoreExecutors;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

public class CoreUtils {
    public static final ListenableFuture<Object> COMPLETED_FUTURE = Futures.immediateFuture(null);

    public static final Runnable EMPTY_RUNNABLE = new Runnable() {
        @Override
        public void run() {}
    };

    /** Runs each runnable in the caller's thread. */
    public static final ListeningExecutorService SAMETHREADEXECUTOR = MoreExecutors.newDirectExecutorService();

    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static ThreadFactory getThreadFactory(String groupName, String name) {
        return getThreadFactory(groupName, name, 1024 * 256, true, null);
    }

    public static ExecutorService getSingleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(getThreadFactory(null, name, 1024 * 256, false, null));
    }

    /**
     * An executor that only puts each runnable into the queue; whoever owns the queue runs them
     * (e.g. a thread draining its task queue).
     */
    public static ExecutorService getQueueingExecutorService(final Queue<Runnable> taskQueue) {
        return new AbstractExecutorService() {
            private volatile boolean m_shutdown = false;

            @Override
            public void execute(Runnable command) {
                if (m_shutdown) {
                    throw new RejectedExecutionException("Executor is shut down");
                }
                taskQueue.offer(command);
            }

            @Override
            public void shutdown() {
                m_shutdown = true;
            }

            @Override
            public List<Runnable> shutdownNow() {
                m_shutdown = true;
                return new ArrayList<>();
            }

            @Override
            public boolean isShutdown() {
                return m_shutdown;
            }

            @Override
            public boolean isTerminated() {
                return m_shutdown;
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return true;
            }
        };
    }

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
        // shutdown drops the delayed tasks not yet started
        ses.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        ses.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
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

    /** "hostname/address" of this machine, loopback when it has no other name. */
    public static String getHostnameAndAddress() {
        try {
            java.net.InetAddress addr = java.net.InetAddress.getLocalHost();
            return addr.getHostName() + "/" + addr.getHostAddress();
        } catch (java.net.UnknownHostException e) {
            return "localhost/127.0.0.1";
        }
    }
}
