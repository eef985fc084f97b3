// Stands in for the host server's unique ids: milliseconds since VOLT_EPOCH, a 9-bit counter within
// the millisecond, and 14 bits of partition id.
package org.galdevo.iv2;

public class UniqueIdGenerator {
    private static final int PARTITION_BITS = 14;
    private static final int COUNTER_BITS = 9;

    private final int m_partitionId;
    private long m_lastUniqueId;

    public UniqueIdGenerator(int partitionId, long initialUniqueId) {
        m_partitionId = partitionId;
        m_lastUniqueId = initialUniqueId;
    }

    public synchronized long getNextUniqueId() {
        long next = makeIdFromComponents(System.currentTimeMillis(), 0, m_partitionId);
        if (next <= m_lastUniqueId) {
            next = m_lastUniqueId + (1L << PARTITION_BITS);
        }
        m_lastUniqueId = next;
        return next;
    }

    public static int getPartitionIdFromUniqueId(long uniqueId) {
        return (int) (uniqueId & ((1L << PARTITION_BITS) - 1));
    }

    public static String toShortString(long uniqueId) {
        return (uniqueId >> 14) + ":" + (uniqueId & ((1L << 14) - 1));
    }

    /** Unique ids count milliseconds from this epoch (2008-01-01 UTC) in their top 41 bits. */
    public static final long VOLT_EPOCH = 1199145600000L;

    /** A unique id of that wall-clock time (ms), counter and partition. */
    public static long makeIdFromComponents(long timeMs, long counter, long partitionId) {
        return ((timeMs - VOLT_EPOCH) << 23) | ((counter & 511) << 14) | (partitionId & ((1L << 14) - 1));
    }

    /** The wall-clock time (ms) of a unique id. */
    public static long getTimestampFromUniqueId(long uniqueId) {
        return (uniqueId >> 23) + VOLT_EPOCH;
    }
}
