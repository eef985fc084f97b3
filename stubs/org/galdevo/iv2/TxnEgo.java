// Stands in for the host server's IV2 transaction ids: a sequence number above 14 bits of
// partition id (16383 is the multi-partition initiator).
package org.galdevo.iv2;

public class TxnEgo {
    public static final int PARTITIONID_BITS = 14;
    public static final long PARTITIONID_MASK = (1L << PARTITIONID_BITS) - 1;

    public static long makeTxnId(long sequence, int partitionId) {
        return (sequence << PARTITIONID_BITS) | partitionId;
    }

    public static int getPartitionId(long txnId) {
        return (int) (txnId & PARTITIONID_MASK);
    }

    public static long getSequence(long txnId) {
        return txnId >> PARTITIONID_BITS;
    }

    public static String txnIdToString(long txnId) {
        return "(" + getPartitionId(txnId) + ":" + getSequence(txnId) + ")";
    }

    public static String txnIdSeqToString(long txnId) {
        return Long.toString(getSequence(txnId));
    }
}
