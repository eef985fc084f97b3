package org.galdevo.dr2;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;

/**
 * Tracks DRConsumerDrIDTracker objects seen from incoming data and determines whether incoming log segments are
 * the next log segment in the consumer, a duplicate, combines previously seen data, or introduces a gap
 *
 */
public class DRIdempotencyTracker {
    private final DRConsumerDrIdTracker m_lastSeenTracker;

    /**
     * Indicates that the stream has seen the next valid log segment, a duplicate, combines duplicate
     * and new data, or has encountered a gap. Client code should always only poll to see if it can
     * make forward progress.
     */
    enum IdempotencyStatus {
        OK,
        APPLIED,
        PARTIALLY_APPLIED,
        OUT_OF_SEQUENCE;
    }

    /*
     * Indicate whether the stream has been contiguous. This is used by client code to track the
     * initial gap, then restoration of gaps. Duplicates are ignored.
     */
    private boolean m_ok;

    /**
     * Starts contiguous, with its own tracker built from the argument.
     */
    DRIdempotencyTracker(DRConsumerDrIdTracker lastSeenTracker) {
        m_lastSeenTracker = new DRConsumerDrIdTracker(lastSeenTracker);
        m_ok = true;
    }

    /*
     * Classifies the incoming segment range against the last seen safe point: the next segment,
     * a gap, fully seen data, or partly seen data.
     */
    public IdempotencyStatus compare(long startDRId, long endDRId) {
        long safePointDrId = m_lastSeenTracker.getSafePointDrId();

        //The safe point may be a sentinel so do not verify that cluster ID and sequence number
        //both match until we know we have non-sentinel data. The sentinel is trivial to differentiate.
        assert(safePointDrId == DRLogSegmentId.makeInitialAckDRId(
                DRLogSegmentId.getClusterIdFromDRId(startDRId)) ||
                DRLogSegmentId.getClusterIdFromDRId(safePointDrId) ==
                DRLogSegmentId.getClusterIdFromDRId(startDRId));
        assert(startDRId <= endDRId); //Starting point should always be <= ending point

        // where we are in the log right now
        if (startDRId == safePointDrId + 1) {
            m_ok = true;
            return IdempotencyStatus.OK;
        } else if (startDRId > safePointDrId + 1) {
            m_ok = false;
            return IdempotencyStatus.OUT_OF_SEQUENCE;
        } else {
            // APPLIED leaves m_ok unchanged, so a duplicate neither breaks nor restores
            // contiguity. A partially new buffer does restore it.
            if (m_lastSeenTracker.contains(startDRId, endDRId)) {
                return IdempotencyStatus.APPLIED;
            } else {
                m_ok = true;
                return IdempotencyStatus.PARTIALLY_APPLIED;
            }
        }
    }

    public boolean isStreamContiguous() {
        return m_ok;
    }

    /**
     * Returns the held tracker itself. Changes made through it affect later compare() results.
     */
    DRConsumerDrIdTracker getLastSeenTracker() {
        return m_lastSeenTracker;
    }

}
