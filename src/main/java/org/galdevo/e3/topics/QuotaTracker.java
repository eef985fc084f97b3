package org.galdevo.e3.topics;

/**
 * Tracks bandwidth and CPU time used for user requests. See {@link QuotaTrackerImpl} for
 * details.
 */
interface QuotaTracker
{
    /**
     * Update the CPU consumption for the request.
     *
     * @param context request context
     */
    void addProcessingTime(ChannelRequestContext<?> context);

    /**
     * Update the bandwidth and CPU consumption for the request in {@code context} and get
     * the throttle time.
     *
     * @param context request context
     * @return user's throttle time in milliseconds for channel
     */
    int getThrottleTimeMs(ChannelRequestContext<?> context);
}
