// Stands in for the host server's patched Guava RateLimiter (relocated package).
package com.google_voltpatches.common.util.concurrent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * The patched rate limiter the topics quotas use, in place of the relocated stock one (left out
 * of the shaded jar): besides create and setRate it reserves permits without sleeping,
 * {@link #reserve(int)}, and {@link #tryAcquireWaitTime(int)}. The rate work is Guava's own
 * RateLimiter; the two extra calls reach its package-private reserve and earliest-available
 * members.
 */
public final class RateLimiter {
    private static final Method s_reserve;
    private static final Method s_queryEarliestAvailable;
    private static final Field s_stopwatch;
    private static final Method s_readMicros;

    static {
        try {
            Class<?> rl = com.google.common.util.concurrent.RateLimiter.class;
            s_reserve = rl.getDeclaredMethod("reserve", int.class);
            s_queryEarliestAvailable = rl.getDeclaredMethod("queryEarliestAvailable", long.class);
            s_stopwatch = rl.getDeclaredField("stopwatch");
            s_readMicros = s_stopwatch.getType().getDeclaredMethod("readMicros");
            s_reserve.setAccessible(true);
            s_queryEarliestAvailable.setAccessible(true);
            s_stopwatch.setAccessible(true);
            s_readMicros.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final com.google.common.util.concurrent.RateLimiter m_limiter;

    private RateLimiter(com.google.common.util.concurrent.RateLimiter limiter) {
        m_limiter = limiter;
    }

    public static RateLimiter create(double permitsPerSecond) {
        return new RateLimiter(com.google.common.util.concurrent.RateLimiter.create(permitsPerSecond));
    }

    public void setRate(double permitsPerSecond) {
        m_limiter.setRate(permitsPerSecond);
    }

    public double getRate() {
        return m_limiter.getRate();
    }

    /**
     * Takes the permits now and returns, without sleeping, the microseconds the caller should wait.
     */
    public synchronized long reserve(int permits) {
        return (Long) call(s_reserve, m_limiter, permits);
    }

    /**
     * Takes the permits if they are available now and returns 0; otherwise takes nothing and
     * returns the microseconds until they would be.
     */
    public synchronized long tryAcquireWaitTime(int permits) {
        if (m_limiter.tryAcquire(permits, 0, TimeUnit.MICROSECONDS)) {
            return 0;
        }
        long now = (Long) call(s_readMicros, call(s_stopwatch, m_limiter));
        long earliest = (Long) call(s_queryEarliestAvailable, m_limiter, now);
        return Math.max(earliest - now, 1);
    }

    private static Object call(Object member, Object target, Object... args) {
        try {
            return member instanceof Field ? ((Field) member).get(target) : ((Method) member).invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return m_limiter.toString();
    }
}
