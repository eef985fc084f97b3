/*
 * Limits how many queued items are handed out at once and raises that limit while a heavy backlog
 * drains. offer adds items and adds their weight from a Scale to a running total. poll moves the
 * oldest item to an in-flight deque unless the cap is reached. ack retires in-flight items in poll
 * order and updates a smoothed round-trip time. When the total weight reaches the critical
 * threshold, the cap is recomputed on each poll from RTT, arrival rate and peak depth until as
 * many polls as items queued at that moment have passed.
 */
package org.galdevo.dr2;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;

public class DRQueueRateLimiter<T> {
    private final Queue<T> m_queue;
    private final Deque<T> m_inFlight = new ArrayDeque<>();

    private final int m_configuredMaxInFlight;
    private final int m_criticalMassThreshold;
    private final int m_targetDrainWhenCriticalSeconds;
    private final long m_historicalAverageScaleNanos;
    private final Scale<T> m_scale;
    private final String m_name;
    private final VoltLogger m_log;

    private int m_maxInFlight;
    /**
     * Smoothed round-trip time in nanoseconds; -1 until the first ack.
     */
    private double m_averageRTT = -1;
    private int m_totalMass = 0;

    /**
     * -1 outside critical mode; otherwise the number of polls left before the configured cap is
     * restored.
     */
    private int m_criticalDrainCount = -1;
    private int m_peakQueueDepthDuringCritical = 0;

    /**
     * Queue depth at the end of the last arrival-rate interval, which started at
     * m_intervalStartNanos.
     */
    private int m_lastQueueDepth;
    /**
     * Items per second; -1 until the first sample.
     */
    private double m_averageArrivalRate  = -1;
    private long m_intervalStartNanos;

    public DRQueueRateLimiter(int maxInFlight, int criticalMassThreshold, int targetDrainWhenCriticalSeconds,
            int historicalAverageScaleSeconds, Scale<T> scale, String name, VoltLogger log) {
        m_queue = new ArrayDeque<>();
        m_configuredMaxInFlight = maxInFlight;
        m_criticalMassThreshold = criticalMassThreshold;
        m_targetDrainWhenCriticalSeconds = targetDrainWhenCriticalSeconds;
        m_historicalAverageScaleNanos = TimeUnit.SECONDS.toNanos(historicalAverageScaleSeconds);
        m_scale = scale;
        m_name = name;
        m_log = log;

        m_maxInFlight = m_configuredMaxInFlight;
        m_lastQueueDepth = m_queue.size();
        m_intervalStartNanos = System.nanoTime();
    }

    public T poll() {
        // Returns null at the cap even when items are queued, and also when the queue is empty.
        if (m_inFlight.size() >= m_maxInFlight) {
            return null;
        }
        T retval = m_queue.poll();
        if (retval != null) {
            long now = System.nanoTime();

            // size()+1 is the depth before this removal, so subtracting the depth recorded at the
            // last interval's end counts items offered since. For example, a last depth of 3 with
            // 5 items left now gives 3 arrivals. When nothing has arrived, the interval keeps
            // running.
            int arrivals = (m_queue.size() + 1) - m_lastQueueDepth;
            if (arrivals > 0) {
                long intervalNanos = now - m_intervalStartNanos;
                double arrivalRate = (double)arrivals / ((double)intervalNanos / TimeUnit.SECONDS.toNanos(1));
                if (m_averageArrivalRate < 0) {
                    m_averageArrivalRate = arrivalRate;
                } else {
                    // Time-weighted smoothing: an interval as long as
                    // historicalAverageScaleSeconds gives an alpha of about 0.63, and a much
                    // shorter interval gives a small alpha.
                    double alpha = 1 - Math.exp(-((double)intervalNanos/m_historicalAverageScaleNanos));
                    m_averageArrivalRate = m_averageArrivalRate + alpha * (arrivalRate - m_averageArrivalRate);
                }
                m_lastQueueDepth = m_queue.size();
                m_intervalStartNanos = now;
            }

            if (m_criticalDrainCount >= 0) {
                m_criticalDrainCount--;
                // Entering critical mode with 10 queued items sets the count to 9, so the tenth
                // poll after that takes it below zero.
                if (m_criticalDrainCount < 0) {
                    m_log.info(m_name + "cleared critical backlog. Returning to normal operation.");
                    m_maxInFlight = m_configuredMaxInFlight;
                } else {
                    adjustMaxInFlight();
                }
            }
            // offer weighs an item with time 0 and poll weighs it with the current time. The total
            // only returns to its earlier value if both calls give the same weight.
            m_totalMass -= m_scale.weigh(retval, now);
            m_inFlight.offer(retval);
        }
        return retval;
    }

    public void offer(T obj) {
        assert obj != null;
        m_totalMass += m_scale.weigh(obj, 0);
        m_queue.offer(obj);

        // The threshold is checked only outside critical mode, so more weight arriving during a
        // drain does not restart the count.
        if (m_criticalDrainCount < 0 && m_totalMass >= m_criticalMassThreshold) {
            m_log.warn(m_name + " reached critical backlog threshold. Adjusting in-flight values.");
            m_peakQueueDepthDuringCritical = m_queue.size();
            m_criticalDrainCount = m_peakQueueDepthDuringCritical-1;
            adjustMaxInFlight();
        }
    }

    public void ack(T obj) {
        T next = m_inFlight.poll();
        if (m_log.isTraceEnabled() && next != obj) {
            m_log.error("Expected acked lsp (" + obj.toString() + ") to match the " +
                    "oldest in flight lsp(" + (next==null ? "missing" : next.toString() + ")"));
        }
        // RTT is taken from the oldest in-flight item, not from obj, so acks must arrive in poll
        // order. A mismatch is reported only when trace logging is on.
        long rtt = System.nanoTime() - m_scale.getSubmissionTime(next);
        if (m_averageRTT < 0) {
            m_averageRTT = rtt;
        } else {
            m_averageRTT += 0.05 * (rtt - m_averageRTT);
        }
    }

    public boolean isEmpty() {
        return m_queue.isEmpty();
    }

    private void adjustMaxInFlight() {
        double rtt = m_averageRTT / TimeUnit.SECONDS.toNanos(1);
        double T = m_targetDrainWhenCriticalSeconds;
        m_peakQueueDepthDuringCritical = Math.max(m_peakQueueDepthDuringCritical, m_queue.size());

        // This is the cap needed to drain the peak backlog plus T seconds of arrivals at the
        // current RTT. For example, rtt 0.1 s, 200 items/s, T 10 and a peak of 1000 give
        // 0.1*(2000+1000)/10 = 30. The configured value acts as a floor.
        double x = rtt * (((m_averageArrivalRate * T) + m_peakQueueDepthDuringCritical)) / T;
        int lastMaxInFlight = m_maxInFlight;
        m_maxInFlight = Math.max(m_configuredMaxInFlight, (int)x);
        if (m_maxInFlight != lastMaxInFlight) {
            m_log.info(m_name + " adjusted max in-flight value to " + m_maxInFlight);
        }
    }

    /**
     * Leaves in-flight items, the averages and critical-mode state untouched.
     */
    public void reset() {
        m_queue.clear();
        m_totalMass = 0;
        m_lastQueueDepth = 0;
    }

    public T peek() {
        return m_queue.peek();
    }

    /**
     * getSubmissionTime must use System.nanoTime's clock, because ack subtracts it from nanoTime.
     */
    public interface Scale<T> {
        int weigh(T t, long now);
        long getSubmissionTime(T t);
    }

}
