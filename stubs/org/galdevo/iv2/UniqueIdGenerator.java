// Stands in for the host server's unique ids: a counter above 14 bits of partition id.
package org.galdevo.iv2;

public class UniqueIdGenerator {
    public static String toShortString(long uniqueId) {
        return (uniqueId >> 14) + ":" + (uniqueId & ((1L << 14) - 1));
    }
}
