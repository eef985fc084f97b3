package org.galdevo.dr2;

import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;
import org.galdevo.iv2.MpInitiator;

// Attempts to find the buffer size that causes the total latency of getting
// a single row through the consumer-producer queue to be a target value.
public class DRBufferSizeTuner {

    private static final VoltLogger DR_LOG = new VoltLogger("DR");

    // Target latency for pulling one row out of a full queue.
    // Bigger buffer --> higher latency experienced by rows at the tail of the buffer.
    // Can be set with the system property DR_TUNING_TARGET_LATENCY_MICROS.
    static final long TARGET_LATENCY_NANOS = TimeUnit.MICROSECONDS.toNanos(
            Integer.getInteger("DR_TUNING_TARGET_LATENCY_MICROS", 10_000));

    // Which percentile of the average latency per row in a buffer should be kept
    // equal to TARGET_LATENCY_NANOS.
    // The default value here is 0.95, but it can be set with the system property
    //   DR_TUNING_TARGET_PERCENTILE
    private static final double TARGET_PERCENTILE;

    // Row count used until enough samples have been collected.
    // Can be set with the system property DR_TUNING_DEFAULT_TARGET_ROW_COUNT.
    private static final long DEFAULT_TARGET_ROW_COUNT = Long.getLong("DR_TUNING_DEFAULT_TARGET_ROW_COUNT", 2000L);

    static {
        double targetPercentile = 0.95;
        String targetPercentileProp = System.getProperty("DR_TUNING_TARGET_PERCENTILE");
        if (targetPercentileProp != null) {
            boolean error = false;
            try {
                double userTargetPercentile = Double.parseDouble(targetPercentileProp);
                // Both bounds are exclusive because normalQuantile takes the log of p or 1 - p,
                // which would be infinite at 0 or 1.
                if (userTargetPercentile > 0.0 && userTargetPercentile < 1.0) {
                    targetPercentile = userTargetPercentile;
                } else {
                    error = true;
                }
            } catch (NumberFormatException e) {
                error = true;
            }
            if (error) {
                DR_LOG.warn("Invalid target latency percentile: " + targetPercentileProp +
                        " -- using default of 0.95 instead");
            }
        }
        TARGET_PERCENTILE = targetPercentile;
    }

    // Separate models for single-partition and multi-partition traffic
    private final LatencyModel m_modelSP = constructLatencyModel();

    private final LatencyModel m_modelMP = constructLatencyModel();

    // Records the average per-row latency of a buffer applied downstream.
    // Negative values and Long.MAX_VALUE are ignored.
    public void reportDownstreamLatency(int partitionId, long averageRowLatencyNanos) {
        if (averageRowLatencyNanos < 0 || averageRowLatencyNanos == Long.MAX_VALUE) {
            return;
        }
        LatencyModel model = getLatencyModel(partitionId);
        model.updateModel(averageRowLatencyNanos);
    }

    // Most of the real work is done by the latency model, which recomputes the
    // row count from the samples it has collected
    public long getTargetRowCount(int partitionId) {
        LatencyModel model = getLatencyModel(partitionId);
        return model.recomputeTargetRowCount();
    }

    private LatencyModel getLatencyModel(int partitionId) {
        // The MP partition has its own model; all SP partitions share one.
        if (partitionId == MpInitiator.MP_INIT_PID) {
            return m_modelMP;
        } else {
            return m_modelSP;
        }
    }

    private static LatencyModel constructLatencyModel() {
        return new NormalModel();
    }

    private static abstract class LatencyModel {
        // Start off with the default so we don't "jump" the capacity down
        // before we've had a chance to collect some samples.
        long m_targetRowCount = DEFAULT_TARGET_ROW_COUNT;

        abstract void updateModel(long averageRowLatencyNanos);
        abstract long recomputeTargetRowCount();
    }

    // Keeps a running mean and M2 of the reported latencies over a sliding window.
    // The window is split into buckets filled in round-robin order; when the cursor
    // moves to a bucket that still holds samples, those samples are removed from the
    // running statistics.
    private static abstract class TwoParameterHistoricalModel extends LatencyModel {
        // Number of samples kept in the window. Can be overridden using the system property:
        //   DR_TUNING_WINDOW_SIZE
        private static final int WINDOW_SIZE = Integer.getInteger("DR_TUNING_WINDOW_SIZE", 10_000);

        private static final int BUCKET_COUNT = 100;
        /**
         * With the defaults, 10_000 / 100 = 100 samples per bucket.
         */
        private static final int SPILLOVER_THRESHOLD = WINDOW_SIZE / BUCKET_COUNT;

        // Sample moments used as estimates of the population moments
        double m_rowLatencyMean = 0D; // \bar{X}_n = \frac{1}{n} \sum_{i=1}^n x_i
        double m_rowLatencyM2 = 0D; // M_{2,n}= \sum_{i=1}^n (x_i - \bar{x_n})(x_i - \bar{x_{i-1}})
        long m_sampleCount = 0;

        private double[] m_latencyBuckets = new double[BUCKET_COUNT];
        private double[] m_latencyM2Buckets = new double[BUCKET_COUNT];
        private int m_bucketIndex = 0;
        private int m_sampleCountThisBucket = 0;

        @Override
        void updateModel(long averageRowLatencyNanos) {
            // Advance to the next bucket once enough samples went into the current one
            if (++m_sampleCountThisBucket >= SPILLOVER_THRESHOLD) {
                m_bucketIndex = (m_bucketIndex + 1) % BUCKET_COUNT;
                m_sampleCountThisBucket = 0;
                // Latencies are never negative, so a zero sum marks a bucket with nothing to
                // evict.
                if (m_latencyBuckets[m_bucketIndex] > 0D) {
                    // Remove the evicted bucket's samples from the running mean and M2
                    m_rowLatencyMean = (((double) m_sampleCount * m_rowLatencyMean) - m_latencyBuckets[m_bucketIndex]) / (m_sampleCount - SPILLOVER_THRESHOLD);
                    // Subtracts the M2 increments recorded when those samples were added.
                    m_rowLatencyM2 -= m_latencyM2Buckets[m_bucketIndex];
                    m_latencyBuckets[m_bucketIndex] = 0D;
                    m_latencyM2Buckets[m_bucketIndex] = 0D;
                    m_sampleCount -= SPILLOVER_THRESHOLD;
                }
            }
            // Welford's online algorithm
            double delta = averageRowLatencyNanos - m_rowLatencyMean;
            m_rowLatencyMean += delta / (++m_sampleCount);
            double rowLatencyM2 = delta * (averageRowLatencyNanos - m_rowLatencyMean);
            m_rowLatencyM2 += rowLatencyM2;

            // Per-bucket sums are kept so eviction can remove them later.
            m_latencyBuckets[m_bucketIndex] += averageRowLatencyNanos;
            m_latencyM2Buckets[m_bucketIndex] += rowLatencyM2;
        }

        @Override
        long recomputeTargetRowCount() {
            // Below 30 samples the previous target is kept, initially DEFAULT_TARGET_ROW_COUNT;
            // this also keeps the n - 1 divisor positive.
            if (m_sampleCount < 30L) {
                return m_targetRowCount;
            }
            return recomputeTargetRowCount(m_rowLatencyM2 / (double)(m_sampleCount - 1));
        }

        protected abstract long recomputeTargetRowCount(double sampleVariance);
    }

    // Latency model that assumes the average row latency per buffer is normally distributed.
    private static class NormalModel extends TwoParameterHistoricalModel {

        // Standard normal quantile of the target percentile
        final double m_phiInv = normalQuantile(TARGET_PERCENTILE);

        @Override
        protected long recomputeTargetRowCount(double sampleVariance) {
            // store the common variables
            double A = (sampleVariance * m_phiInv * m_phiInv) + (4.0 * TARGET_LATENCY_NANOS * m_rowLatencyMean);
            double B = Math.sqrt(sampleVariance) * m_phiInv / m_rowLatencyMean;

            double sqrtRowCount = 0.5 * (Math.sqrt(A / (m_rowLatencyMean * m_rowLatencyMean)) - B);
            // The cast truncates toward zero.
            m_targetRowCount = (long) (sqrtRowCount * sqrtRowCount);
            return m_targetRowCount;
        }

        // Coefficients of the rational approximation of the inverse normal CDF
        private static final double [] c = {2.515517, 0.802853, 0.010328};
        private static final double [] d = {1.432788, 0.189269, 0.001308};

        private static double normalQuantile(double p){
            assert p > 0.0 && p < 1.0;
            // Lower-tail quantiles are the negated upper-tail value computed from p.
            if (p < 0.5) {
                return -rationalApproximation(Math.sqrt(-2.0 * Math.log(p)));
            } else {
                return rationalApproximation(Math.sqrt(-2.0 * Math.log(1 - p)));
            }
        }

        /**
         * t is sqrt(-2 ln q) for the tail probability q.
         */
        private static double rationalApproximation(double t) {
            return t - ((c[2]*t + c[1])*t + c[0]) /
                    (((d[2]*t + d[1])*t + d[0])*t + 1.0);
        }
    }

}
