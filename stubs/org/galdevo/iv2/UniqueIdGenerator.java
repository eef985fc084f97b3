// Stands in for the host server's unique ids: milliseconds since the epoch, a 9-bit counter within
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
        long next = (System.currentTimeMillis() << (COUNTER_BITS + PARTITION_BITS)) | m_partitionId;
        if (next <= m_lastUniqueId) {
            next = m_lastUniqueId + (1L << PARTITION_BITS);
        }
        m_lastUniqueId = next;
        return next;
    }

    public static long getTimestampFromUniqueId(long uniqueId) {
        return uniqueId >> (COUNTER_BITS + PARTITION_BITS);
    }

    public static int getPartitionIdFromUniqueId(long uniqueId) {
        return (int) (uniqueId & ((1L << PARTITION_BITS) - 1));
    }

    public static String toShortString(long uniqueId) {
        return (uniqueId >> 14) + ":" + (uniqueId & ((1L << 14) - 1));
    }
}
