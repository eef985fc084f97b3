// Stands in for the host server's unique ids: a counter above 14 bits of partition id.
package org.galdevo.iv2;

public class UniqueIdGenerator {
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
