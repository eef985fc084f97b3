package org.galdevo.dr2;

import java.util.List;

import org.voltcore.logging.VoltLogger;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.iv2.UniqueIdGenerator;

/**
 * Tracks that DRConsumerDrIDTracker objects seen from buffers and determines whether incoming log segments are
 * the next log segment in the consumer, a duplicate or gap.
 *
 */
public class DRIdempotencyFilter {
    private static final VoltLogger log = new VoltLogger("DRAGENT");

    private DRIdempotencyTracker m_idempotencyTracker;

    private final DRConsumerDispatcher m_dispatcher;
    private final DRNormalPartitionBufferReceiver m_partitionBufferReceiver;

    private DRIdempotencyTracker.IdempotencyStatus m_lastStatus;

    DRIdempotencyFilter(DRConsumerDispatcher dispatcher, DRNormalPartitionBufferReceiver partitionBufferReceiver,
            DRConsumerDrIdTracker lastSeenTracker) {
        m_idempotencyTracker = new DRIdempotencyTracker(lastSeenTracker);

        m_dispatcher = dispatcher;
        m_partitionBufferReceiver = partitionBufferReceiver;
    }

    List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> filterForIdempotency(InvocationBuffer ib)
            throws DRConsumerException {
        // Sampled before compare(), which changes contiguity. The before and after values let the
        // logs report only the first gap and its restoration, not every out-of-sequence buffer.
        boolean wasStreamContiguous = m_idempotencyTracker.isStreamContiguous();

        // Kept so callers can ask getLastStatus() why this call returned null or a list.
        m_lastStatus = m_idempotencyTracker.compare(ib.startDRId(), ib.endDRId());
        DRConsumerDrIdTracker lastSeenTracker = m_idempotencyTracker.getLastSeenTracker();
        List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> invocations;
        switch (m_lastStatus) {
        case OK:
            if (ib.isEventBuffer()) {
                //CAN'T split up buffers that came from TXN_END or similar events
                //because they have deeper dependencies on the content of the buffer
                //a more intelligent analysis might allow their splitting but can't
                //be bothered to study up on all possible events.
                invocations = DRBufferSplitter.convertEventIB(ib, lastSeenTracker, m_partitionBufferReceiver);
            } else {
                /*
                 * For a heterogeneous replica, it is possible that a MP fragment is not relevant to the local m_partitionId
                 * in which case send the entire MP buffer to all replica partitions so they all agree on the MP
                 * e.g.:
                 * Partition Key     Source Partition   Consumer Partition
                 * 0=>Newark         1                  2
                 * 5=>Newark         2                  1
                 * 25=>San Fran      2                  0
                 *
                 * Consumer partitions 0 and 1 must execute MP transaction for the same buffer to avoid discrepancies
                 * in MP transaction order.
                 */
                if (m_partitionBufferReceiver.m_heterogeneousMode || ib.endMpUniqueId() != 0) {
                    // Splitting is used in heterogeneous mode or when the buffer carries MP data
                    // (nonzero end MP unique id). Otherwise the buffer is converted without
                    // splitting.
                    invocations = DRBufferSplitter.splitNormalIB(m_dispatcher, ib, lastSeenTracker, m_partitionBufferReceiver);
                } else {
                    invocations = DRBufferSplitter.convertNormalIB(ib, lastSeenTracker, m_partitionBufferReceiver);
                }
            }
            break;
        case OUT_OF_SEQUENCE:
            if (log.isDebugEnabled() && wasStreamContiguous) {
                // The expected id is one past the safe point, the same test the tracker uses for
                // OK. This logs only when the stream was contiguous before, so a run of gaps logs
                // once.
                long expectedDrId = lastSeenTracker.getSafePointDrId() + 1;
                log.debug("Received out of sequence binary log invocation from P" + ib.partitionId() +
                        ". Expected sequence number " + DRLogSegmentId.getSentinelOrSeqNumFromDRId(expectedDrId) +
                        ", but received " + DRLogSegmentId.getSentinelOrSeqNumFromDRId(ib.startDRId()));
            }
            // Returns null, not an empty list, so the caller can tell that nothing from this
            // buffer is to be applied.
            return null;
        case APPLIED:
            // A duplicate ending exactly at the last recorded DR id must carry the same SP and MP
            // unique ids the tracker recorded. A zero id in the buffer means that kind is absent
            // and is not compared. Any mismatch means one sequence number was seen with two
            // different transactions, and replication stops.
            if (ib.endDRId() == lastSeenTracker.getLastDrId()) {
                if ((ib.endSpUniqueId() != 0L && ib.endSpUniqueId() != lastSeenTracker.getLastSpUniqueId()) ||
                     (ib.endMpUniqueId() != 0L && ib.endMpUniqueId() != lastSeenTracker.getLastMpUniqueId())) {
                    throwInconsistentSequenceException(
                            DRLogSegmentId.getClusterIdFromDRId(ib.endDRId()),
                            ib.endDRId(),
                            lastSeenTracker.getLastSpUniqueId(),
                            ib.endSpUniqueId(),
                            lastSeenTracker.getLastMpUniqueId(),
                            ib.endMpUniqueId());
                }
            }
            // Duplicates are dropped without error once the check above passes.
            return null;
        case PARTIALLY_APPLIED:
            // Part of the range is already in the tracker, so the buffer goes through the splitter
            // with lastSeenTracker instead of being converted whole.
            invocations = DRBufferSplitter.splitNormalIB(m_dispatcher, ib, lastSeenTracker, m_partitionBufferReceiver);
            if (log.isTraceEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Received partially applied buffer ").append(ib.toString()).append("\n");
                for (AbstractDRPartitionBufferReceiver.LogicalStoredProcedure invocation: invocations) {
                    sb.append(invocation.toString()).append("\n");
                }
                log.trace(sb.toString());
            }
            break;
        default:
            // Reached only if a status is added to the enum without a case here.
            throw new RuntimeException("Unexpected DR idempotency status: " + m_lastStatus);
        }

        // Logs only on the false-to-true transition. A stream that stays contiguous logs nothing.
        if (log.isDebugEnabled() && !wasStreamContiguous && m_idempotencyTracker.isStreamContiguous()) {
            log.debug("Stream contiguity from P" + ib.partitionId() + " has been restored. Continuing replication");
        }

        return invocations;
    }

    /**
     * Builds a new tracker from appliedTracker. This also restarts contiguity as true.
     */
    public void notifyOfLastAppliedLogSegment(DRConsumerDrIdTracker appliedTracker) {
        m_idempotencyTracker = new DRIdempotencyTracker(appliedTracker);
    }

    boolean isStreamContiguous() {
        return m_idempotencyTracker.isStreamContiguous();
    }

    DRConsumerDrIdTracker getLastSeenTracker() {
        return m_idempotencyTracker.getLastSeenTracker();
    }

    DRIdempotencyTracker.IdempotencyStatus getLastStatus() {
        return m_lastStatus;
    }

    /**
     * Always throws. The ids appear only in the debug log, and the exception message is fixed.
     */
    static void throwInconsistentSequenceException(
            int clusterId,
            long lastSeenSequenceNumber,
            long expectedSpUniqueId,
            long actualSpUniqueId,
            long expectedMpUniqueId,
            long actualMpUniqueId) throws DRConsumerException {
        if (log.isDebugEnabled()) {
            log.debug("For cluster " + clusterId + ", received sequence number " + lastSeenSequenceNumber +
                    " twice attached to data from different transactions.\n" +
                    "Original spUnique ID: " + UniqueIdGenerator.toShortString(expectedSpUniqueId) +
                    ", Duplicate spUnique ID: " + UniqueIdGenerator.toShortString(actualSpUniqueId) +
                    " Original mpUnique ID: " + UniqueIdGenerator.toShortString(expectedMpUniqueId) +
                    ", Duplicate mpUnique ID: " + UniqueIdGenerator.toShortString(actualMpUniqueId));
        }
        throw new DRConsumerException("Master and replica databases do not agree - " +
                "Replica is ahead of master. " +
                "Transactions may have been lost during master crash and recover. Replication stopped.");
    }

}
