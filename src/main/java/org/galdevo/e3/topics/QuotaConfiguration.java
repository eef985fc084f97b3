/*
 * Quota settings derived from a topics configuration: a throttle cap, a reply bandwidth limit, a
 * thread-usage budget and an enabled flag. newIfChanged derives a fresh instance and compares it
 * with this one field by field.
 */
package org.galdevo.e3.topics;

/**
 * Subset of the {@code TopicsConfiguration} which applies to quotas
 *
 */
final class QuotaConfiguration {
    final boolean enabled;
    final int maxThrottleTimeMs;
    final long replyBandwidthQuota;
    final long threadUsageMicrosQuota;

    QuotaConfiguration(TopicsConfiguration config) {

        // A null configuration yields a disabled instance with no limits (-1) and zero throttle.
        if (config == null) {
            maxThrottleTimeMs = 0;
            replyBandwidthQuota = -1;
            threadUsageMicrosQuota = -1;
            enabled = false;
        }
        else {
            maxThrottleTimeMs = config.getConfigValue(
                    TopicsConfiguration.Entry.QUOTA_MAX_THROTTLE_MS).intValue();
            replyBandwidthQuota = config.getConfigValue(
                    TopicsConfiguration.Entry.QUOTA_RESPONSE_BPS).longValue();

            int quotaRequestProcessPct = config.getConfigValue(
                    TopicsConfiguration.Entry.QUOTA_REQUEST_PROCESS_PCT).intValue();

            // Dividing by 0.0001 multiplies by 10000, so 25 percent gives 250000; zero or a
            // negative percent means no limit (-1).
            threadUsageMicrosQuota = quotaRequestProcessPct > 0 ?
                    (long) ((double)quotaRequestProcessPct / 0.0001) :
                        -1;

            // Quotas are on when either limit is positive; the throttle cap alone does not enable
            // them.
            enabled = replyBandwidthQuota > 0 || threadUsageMicrosQuota > 0;
        }
    }

    /**
     * If the provided {@code TopicsConfiguration} is meaningfully different from our configuration,
     * return a new {@code QuotaConfiguration} which is.
     *
     * @param config
     *
     * @return null if no change
     */
    QuotaConfiguration newIfChanged(TopicsConfiguration config) {
        QuotaConfiguration update = new QuotaConfiguration(config);

        // Returns null when all four fields match, so callers replace their instance only on a
        // real change.
        return isSame(update) ? null : update;
    }

    boolean isSame(QuotaConfiguration other) {
        return
                enabled == other.enabled &&
                maxThrottleTimeMs == other.maxThrottleTimeMs &&
                replyBandwidthQuota == other.replyBandwidthQuota &&
                threadUsageMicrosQuota == other.threadUsageMicrosQuota;
    }
}
