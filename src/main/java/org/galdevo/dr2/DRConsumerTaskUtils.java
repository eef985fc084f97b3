/*
 * Builds single-thread executors for the DR consumer that route task failures to the dispatcher's
 * unrecoverable handling. Both the plain and the scheduled variant override afterExecute to call
 * handleExceptions, which unwraps failures held inside Future-wrapped tasks as well as those
 * thrown directly.
 */
package org.galdevo.dr2;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.voltcore.utils.CoreUtils;
import org.galdevo.GaldeVo;

public class DRConsumerTaskUtils {

    public static ExecutorService getExecutorService(String name, final DRConsumerDispatcher dispatcher) {
        ThreadFactory factory = CoreUtils.getThreadFactory(null, name, 262144, false, null);
        // One core thread, one max thread and an unbounded queue, so tasks run one at a time in
        // submission order.
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), factory) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                handleExceptions(r, t, dispatcher);
            }
        };
    }

    public static ScheduledExecutorService getScheduledExecutorService(String name, final DRConsumerDispatcher dispatcher) {
        ThreadFactory factory = CoreUtils.getThreadFactory(null, name, 262144, false, null);
        return new ScheduledThreadPoolExecutor(1, factory) {

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                handleExceptions(r, t, dispatcher);
            }
        };
    }

    private static void handleExceptions(Runnable r, Throwable t, DRConsumerDispatcher dispatcher) {

        // Tasks given through submit or scheduling are wrapped in futures that capture their
        // exceptions, so t is null and the failure is read back through get(). isDone is checked
        // first so that get() never blocks, e.g. on a periodic task that is still scheduled.
        if (t == null && r instanceof Future<?>) {
            try {
                Future<?> fut = (Future<?>) r;
                if (fut.isDone()) {
                    fut.get();
                }
            } catch (InterruptedException ce) {
                Thread.currentThread().interrupt(); // ignore/reset
            } catch(CancellationException ce) {
                // ignore
            } catch (ExecutionException ee) {
                // The task's own exception is reported, not the ExecutionException wrapping it.
                t = ee.getCause();
            } catch (Throwable th) {
                t = th;
            }
        }
        if (t != null) {
            // Without a dispatcher, the failure goes to the consumer gateway's
            // clusterUnrecoverable with the byte -1.
            if (dispatcher == null) {
                GaldeVo.instance().getConsumerDRGateway().clusterUnrecoverable((byte)-1, t);
            } else {
                dispatcher.unrecoverable(t);
            }
        }
    }
}
