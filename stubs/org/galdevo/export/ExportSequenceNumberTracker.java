// Stands in for the host server's export sequence tracker: the set of sequence number ranges a
// queue holds, and its byte form (count, then [start, end] pairs) sent between replicas.
package org.galdevo.export;

import java.nio.ByteBuffer;
import java.util.Set;

import com.google_voltpatches.common.collect.Range;
import com.google_voltpatches.common.collect.RangeSet;
import com.google_voltpatches.common.collect.TreeRangeSet;
import org.voltcore.utils.Pair;

public class ExportSequenceNumberTracker {
    private final RangeSet<Long> m_map = TreeRangeSet.create();

    public ExportSequenceNumberTracker() {}

    public ExportSequenceNumberTracker(ExportSequenceNumberTracker other) {
        m_map.addAll(other.m_map);
    }

    public ExportSequenceNumberTracker(ByteBuffer buf) {
        int count = buf.getInt();
        for (int i = 0; i < count; i++) {
            addRange(buf.getLong(), buf.getLong());
        }
    }

    public ExportSequenceNumberTracker duplicate() { return new ExportSequenceNumberTracker(this); }

    /** The inclusive last value of a range. */
    public static long end(Range<Long> range) {
        return range.upperEndpoint() - 1;
    }

    private static long start(Range<Long> range) {
        return range.lowerEndpoint();
    }

    public void addRange(long start, long end) {
        m_map.add(Range.closedOpen(start, end + 1));
    }

    public boolean isEmpty() { return m_map.isEmpty(); }

    public long getLastSeqNo() { return m_map.isEmpty() ? -1 : end(m_map.span()); }

    public Set<Range<Long>> getRanges() { return m_map.asRanges(); }

    /** Removes every value above seqNo. */
    public void truncateAfter(long seqNo) {
        m_map.remove(Range.atLeast(seqNo + 1));
    }

    /** Removes every value below seqNo. */
    public void truncateBefore(long seqNo) {
        m_map.remove(Range.lessThan(seqNo));
    }

    /** The first hole between ranges at or after start, as inclusive (first, last); null if none. */
    public Pair<Long, Long> getFirstGap(long start) {
        Range<Long> prev = null;
        for (Range<Long> r : m_map.asRanges()) {
            if (prev != null && end(r) >= start) {
                long gapStart = Math.max(end(prev) + 1, start);
                if (gapStart < start(r)) {
                    return new Pair<>(gapStart, start(r) - 1);
                }
            }
            prev = r;
        }
        return null;
    }

    /** How many values the tracker holds. */
    public long sizeInSequence() {
        long n = 0;
        for (Range<Long> r : m_map.asRanges()) {
            n += end(r) - start(r) + 1;
        }
        return n;
    }

    /** How many values this and other both hold. */
    public long intersectionSizeInSequences(ExportSequenceNumberTracker other) {
        long n = 0;
        for (Range<Long> r : other.m_map.asRanges()) {
            for (Range<Long> mine : m_map.subRangeSet(r).asRanges()) {
                n += end(mine) - start(mine) + 1;
            }
        }
        return n;
    }

    public boolean containsAllSequencesIn(ExportSequenceNumberTracker other) {
        for (Range<Long> r : other.m_map.asRanges()) {
            if (!m_map.encloses(r)) {
                return false;
            }
        }
        return true;
    }

    public int getSerializedSize() { return 4 + 16 * m_map.asRanges().size(); }

    public void serialize(ByteBuffer buf) {
        buf.putInt(m_map.asRanges().size());
        for (Range<Long> r : m_map.asRanges()) {
            buf.putLong(start(r));
            buf.putLong(end(r));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Range<Long> r : m_map.asRanges()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(start(r)).append("-").append(end(r));
        }
        return sb.append("]").toString();
    }

    /** The range holding seqNo, or null. */
    public Range<Long> getRangeContaining(long seqNo) {
        return m_map.rangeContaining(seqNo);
    }

    /** Adds start..end (inclusive) after the ranges held. */
    public void append(long start, long end) {
        addRange(start, end);
    }
}
