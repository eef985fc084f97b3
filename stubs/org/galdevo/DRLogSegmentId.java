// Stands in for the host server's DR ids: the producer cluster id above a 55-bit sequence number
// (two's complement within those bits, so the sentinels before the first sequence are negative).
// An id is the cluster's base plus the sequence, so ids of one cluster count up through the
// sentinels: empty, initial ack, then sequence 0 (the consumer's trackers add 1 to go on).
package org.galdevo;

public class DRLogSegmentId {
    private static final int SEQ_BITS = 55;
    private static final long SEQ_MASK = (1L << SEQ_BITS) - 1;
    /** The largest sequence number a cluster can reach. */
    private static final long MAX_SEQ = (1L << (SEQ_BITS - 1)) - 1;
    /** Sequence of the id acked before anything was sent (the one before 0). */
    private static final long INITIAL_ACK_SEQ = -1;
    /** Sequence of the id that stands for "nothing seen". */
    private static final long EMPTY_SEQ = -2;

    public final long drId;
    public final long spUniqueId;
    public final long mpUniqueId;

    public DRLogSegmentId(long drId, long spUniqueId, long mpUniqueId) {
        this.drId = drId;
        this.spUniqueId = spUniqueId;
        this.mpUniqueId = mpUniqueId;
    }

    public static class MutableBinaryLogInfo {
        public long drId;
        public long spUniqueId;
        public long mpUniqueId;

        public MutableBinaryLogInfo() {
            reset();
        }

        public void reset() {
            drId = Long.MIN_VALUE;
            spUniqueId = Long.MIN_VALUE;
            mpUniqueId = Long.MIN_VALUE;
        }
    }

    public static long makeDRIdFromComponents(int clusterId, long sequenceNumber) {
        return ((long) clusterId << SEQ_BITS) + sequenceNumber;
    }

    public static int getClusterIdFromDRId(long drId) {
        // a sentinel lies just below its cluster's base: round to the nearest base
        return (int) (((drId + (1L << (SEQ_BITS - 1))) >>> SEQ_BITS) & 0xFF);
    }

    public static long getSequenceNumberFromDRId(long drId) {
        return (drId << (64 - SEQ_BITS)) >> (64 - SEQ_BITS);
    }

    public static long makeEmptyDRId(int clusterId) {
        return makeDRIdFromComponents(clusterId, EMPTY_SEQ);
    }

    public static long makeInitialAckDRId(int clusterId) {
        return makeDRIdFromComponents(clusterId, INITIAL_ACK_SEQ);
    }

    public static boolean isEmptyDRId(long drId) {
        return getSequenceNumberFromDRId(drId) == EMPTY_SEQ;
    }

    public static boolean isInitialAckDRId(long drId, int clusterId) {
        return drId == makeInitialAckDRId(clusterId);
    }

    public static boolean seqIsBeforeZero(long drId, int clusterId) {
        return getClusterIdFromDRId(drId) == clusterId && getSequenceNumberFromDRId(drId) < 0;
    }

    public static boolean isMaxDrIdForCluster(long drId, int clusterId) {
        return drId == makeDRIdFromComponents(clusterId, MAX_SEQ);
    }

    /** The sequence number; the sentinels are its negative values (initial ack -1, empty -2). */
    public static long getSentinelOrSeqNumFromDRId(long drId) {
        return getSequenceNumberFromDRId(drId);
    }

    /** The sequence number, or the sentinel's name. */
    private static String seqOrSentinelName(long drId) {
        long seq = getSequenceNumberFromDRId(drId);
        if (seq == EMPTY_SEQ) {
            return "EMPTY";
        }
        if (seq == INITIAL_ACK_SEQ) {
            return "INITIAL_ACK";
        }
        return Long.toString(seq);
    }

    public static String getDebugStringFromDRId(long drId) {
        return getClusterIdFromDRId(drId) + ":" + seqOrSentinelName(drId);
    }
}
