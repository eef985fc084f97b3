/*
 * Throttles one user or connection with two rate limiters: one charged with response bytes and one
 * with processing microseconds. A limiter exists only while its quota is positive.
 * getThrottleTimeMs charges both limiters and returns the larger wait in milliseconds, capped by
 * the configuration. update may replace the config and limiters while requests are running, so the
 * fields are volatile and each is read once into a local.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.util.concurrent.RateLimiter;

/**
 * The tracker implementation. The trackers may have one-to-one relation with the user names
 * or the anonymous clients.
 */
final class QuotaTrackerImpl implements QuotaTracker
{
    private final String m_userName;
    private volatile QuotaConfiguration m_config;
    private volatile RateLimiter m_responseBandwithLimiter;
    private volatile RateLimiter m_requestProcessCpuLimiter;

    QuotaTrackerImpl(String userName, QuotaConfiguration config)
    {
        m_userName = userName;
        update(config);
    }

    /**
     * Get the user name
     *
     * @return name
     */
    String getUserName()
    {
        return m_userName;
    }

    @Override
    public int getThrottleTimeMs(ChannelRequestContext<?> context)
    {
        long throttleTimeMicros = 0;
        // A single read keeps a concurrent update that nulls the limiter from causing a failure
        // between the check and the use.
        RateLimiter limiter = m_responseBandwithLimiter;
        if (limiter != null) {
            int responseSize = context.responseSize();
            if (responseSize > 0) {
                // A response that bandwidth throttling can modify only tries to acquire, and a
                // positive wait marks the context as throttled; otherwise the bytes are reserved
                // outright.
                if (context.isResponseModifiedByBandwidthThrottling()) {
                    throttleTimeMicros = limiter.tryAcquireWaitTime(responseSize);
                    if (throttleTimeMicros > 0) {
                        context.throttledForBandwidth();
                    }
                }
                else {
                    throttleTimeMicros = limiter.reserve(responseSize);
                }
            }
        }

        // Bandwidth and CPU waits are not added; the longer one wins.
        throttleTimeMicros = Math.max(throttleTimeMicros, updateProcessing(context));
        // The wait is treated as microseconds and rounded up: 1500 becomes 2 ms, and a wait above
        // maxThrottleTimeMs is cut to that cap.
        return (int)Math.min(Math.ceil(throttleTimeMicros / 1000.), m_config.maxThrottleTimeMs);
    }

    @Override
    public void addProcessingTime(ChannelRequestContext<?> context)
    {
        updateProcessing(context);
    }

    /**
     * Updates the CPU time
     *
     * @return  throttle time computed
     */
    private long updateProcessing(ChannelRequestContext<?> context)
    {
        RateLimiter limiter = m_requestProcessCpuLimiter;
        if (limiter != null) {
            long processTime = context.getProcessingTimeMicros();
            // The processing time is clamped to the int range before it is charged.
            return limiter.reserve(
                    (int)Math.min(processTime, (long)Integer.MAX_VALUE));
        }

        return 0;
    }

    /*
     * Package members
     */

    /**
     * Update the quota
     *
     * @param config configuration
     */
    void update(QuotaConfiguration config)
    {
        m_config = config;
        m_responseBandwithLimiter =
                updateLimiter(m_responseBandwithLimiter, config.replyBandwidthQuota);
        m_requestProcessCpuLimiter =
                updateLimiter(m_requestProcessCpuLimiter, config.threadUsageMicrosQuota);
    }

    private RateLimiter updateLimiter(RateLimiter limiter, double limit)
    {
        // A limit of zero or less disables the limiter; an existing limiter's rate is changed in
        // place instead of being recreated.
        if (limit > 0) {
            if (limiter == null) {
                limiter = RateLimiter.create(limit);
            }
            else {
                limiter.setRate(limit);
            }
        }
        else {
            limiter = null;
        }

        return limiter;
    }
}
