/*
 * A value type for one range assignment, with a 12-byte binary form written and read field by
 * field in the order partition, start, end.
 */
package org.galdevo.elastic;

import java.nio.ByteBuffer;

/** A hash range [rangeStart, rangeEnd] (inclusive) and the partition it goes to. */
public class ElasticRangeOwnership implements Comparable<ElasticRangeOwnership> {
    public final int partition;
    public final int rangeStart;
    public final int rangeEnd;

    public ElasticRangeOwnership(int partition, int rangeStart, int rangeEnd) {
        this.partition = partition;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    /** Three ints: partition, start, end. */
    public static int getSerializedSize() {
        return 3 * Integer.BYTES;
    }

    /**
     * Callers must leave 12 bytes of room and read the value back with initializeFromBuffer in the
     * same byte order.
     */
    public void flattenToBuffer(ByteBuffer buf) {
        buf.putInt(partition);
        buf.putInt(rangeStart);
        buf.putInt(rangeEnd);
    }

    public static ElasticRangeOwnership initializeFromBuffer(ByteBuffer buf) {
        int partition = buf.getInt();
        int rangeStart = buf.getInt();
        int rangeEnd = buf.getInt();
        return new ElasticRangeOwnership(partition, rangeStart, rangeEnd);
    }

    @Override
    public int compareTo(ElasticRangeOwnership o) {
        // Orders by start, then end, then partition, so ranges sort by position and the ordering
        // agrees with equals.
        int c = Integer.compare(rangeStart, o.rangeStart);
        if (c == 0) {
            c = Integer.compare(rangeEnd, o.rangeEnd);
        }
        if (c == 0) {
            c = Integer.compare(partition, o.partition);
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ElasticRangeOwnership)) {
            return false;
        }
        ElasticRangeOwnership other = (ElasticRangeOwnership) o;
        return partition == other.partition && rangeStart == other.rangeStart && rangeEnd == other.rangeEnd;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals; partition 1 with range [2, 3] gives 31*33+3 =
        // 1026.
        return 31 * (31 * partition + rangeStart) + rangeEnd;
    }

    @Override
    public String toString() {
        return "[" + rangeStart + ", " + rangeEnd + "] -> " + partition;
    }
}
