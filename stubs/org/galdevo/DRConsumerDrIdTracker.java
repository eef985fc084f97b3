// Stands in for the host server's DR id trackers: per producer partition, the ranges of DR ids a
// consumer site has applied. A tracker is a set of DR id ranges (the safe point is the end of the
// first contiguous range) with the last single- and multi-partition unique ids and the producer
// partition it follows; its byte form: int producer partition, long last SP and MP unique ids,
// int range count, then each range's first and last DR id (big-endian).
package org.galdevo;

import java.nio.ByteBuffer;

import io.netty.buffer.ByteBuf;
import java.util.Map;

import com.google_voltpatches.common.collect.Range;
import com.google_voltpatches.common.collect.RangeSet;
import com.google_voltpatches.common.collect.TreeRangeSet;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;

public class DRConsumerDrIdTracker {
    /** Applied DR ids as closed-open ranges, so adjacent ranges join. */
    private final RangeSet<Long> m_ranges = TreeRangeSet.create();
    private long m_lastSpUniqueId;
    private long m_lastMpUniqueId;
    private int m_producerPartitionId;

    public DRConsumerDrIdTracker() {
    }

    public DRConsumerDrIdTracker(DRConsumerDrIdTracker other) {
        m_ranges.addAll(other.m_ranges);
        m_lastSpUniqueId = other.m_lastSpUniqueId;
        m_lastMpUniqueId = other.m_lastMpUniqueId;
        m_producerPartitionId = other.m_producerPartitionId;
    }

    public DRConsumerDrIdTracker(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        m_producerPartitionId = buf.getInt();
        m_lastSpUniqueId = buf.getLong();
        m_lastMpUniqueId = buf.getLong();
        int n = buf.getInt();
        for (int i = 0; i < n; i++) {
            addRange(buf.getLong(), buf.getLong());
        }
    }

    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(24 + 16 * m_ranges.asRanges().size());
        buf.putInt(m_producerPartitionId).putLong(m_lastSpUniqueId).putLong(m_lastMpUniqueId);
        buf.putInt(m_ranges.asRanges().size());
        for (Range<Long> r : m_ranges.asRanges()) {
            buf.putLong(r.lowerEndpoint()).putLong(r.upperEndpoint() - 1);
        }
        return buf.array();
    }

    /** Adds the DR ids first..last (inclusive). */
    public void addRange(long first, long last) {
        m_ranges.add(Range.closedOpen(first, last + 1));
    }

    /** The last DR id of the first contiguous range; Long.MIN_VALUE when empty. */
    public long getSafePointDrId() {
        return m_ranges.isEmpty() ? Long.MIN_VALUE : m_ranges.asRanges().iterator().next().upperEndpoint() - 1;
    }

    /** The lowest DR id held; Long.MIN_VALUE when empty. */
    public long getFirstDrId() {
        return m_ranges.isEmpty() ? Long.MIN_VALUE : m_ranges.span().lowerEndpoint();
    }

    /** The highest DR id held; Long.MIN_VALUE when empty. */
    public long getLastDrId() {
        return m_ranges.isEmpty() ? Long.MIN_VALUE : m_ranges.span().upperEndpoint() - 1;
    }

    /** Whether every DR id of first..last (inclusive) is held. */
    public boolean contains(long first, long last) {
        return m_ranges.encloses(Range.closedOpen(first, last + 1));
    }

    public long getLastSpUniqueId() {
        return m_lastSpUniqueId;
    }

    public long getLastMpUniqueId() {
        return m_lastMpUniqueId;
    }

    public int getProducerPartitionId() {
        return m_producerPartitionId;
    }

    @Override
    public String toString() {
        return "Tracker(P" + m_producerPartitionId + " " + m_ranges + " sp " + m_lastSpUniqueId + " mp " + m_lastMpUniqueId + ")";
    }

    /** A receiver's tracker starting at the acked DR id drId (-1: no ack point yet, no range). */
    public static DRConsumerDrIdTracker createBufferReceiverTracker(long drId, long lastSpUniqueId,
            long lastMpUniqueId, int producerPartitionId) {
        DRConsumerDrIdTracker t = createBufferTracker(lastSpUniqueId, lastMpUniqueId, producerPartitionId);
        if (drId != -1L) {
            t.addRange(drId, drId);
        }
        return t;
    }

    /** An empty tracker for the DR ids of one buffer. */
    public static DRConsumerDrIdTracker createBufferTracker(long lastSpUniqueId, long lastMpUniqueId,
            int producerPartitionId) {
        DRConsumerDrIdTracker t = new DRConsumerDrIdTracker();
        t.m_lastSpUniqueId = lastSpUniqueId;
        t.m_lastMpUniqueId = lastMpUniqueId;
        t.m_producerPartitionId = producerPartitionId;
        return t;
    }

    /** A site's tracker holding the DR id drId. */
    public static DRSiteDrIdTracker createSiteTracker(long lastReceivedLogId, long drId, long lastSpUniqueId,
            long lastMpUniqueId, int producerPartitionId) {
        DRSiteDrIdTracker t = new DRSiteDrIdTracker();
        t.m_lastReceivedLogId = lastReceivedLogId;
        ((DRConsumerDrIdTracker) t).m_lastSpUniqueId = lastSpUniqueId;
        ((DRConsumerDrIdTracker) t).m_lastMpUniqueId = lastMpUniqueId;
        ((DRConsumerDrIdTracker) t).m_producerPartitionId = producerPartitionId;
        t.addRange(drId, drId);
        return t;
    }

    /** Adds the DR ids first..last (inclusive) with the unique ids of their last transaction. */
    public void addRange(long first, long last, long spUniqueId, long mpUniqueId) {
        addRange(first, last);
        m_lastSpUniqueId = Math.max(m_lastSpUniqueId, spUniqueId);
        m_lastMpUniqueId = Math.max(m_lastMpUniqueId, mpUniqueId);
    }

    /** Appends the DR ids first..last (inclusive), which follow what is held. */
    public void append(long first, long last, long spUniqueId, long mpUniqueId) {
        addRange(first, last, spUniqueId, mpUniqueId);
    }

    /** Takes in the other tracker's ranges and its later unique ids. */
    public void mergeTracker(DRConsumerDrIdTracker other) {
        m_ranges.addAll(other.m_ranges);
        m_lastSpUniqueId = Math.max(m_lastSpUniqueId, other.m_lastSpUniqueId);
        m_lastMpUniqueId = Math.max(m_lastMpUniqueId, other.m_lastMpUniqueId);
    }

    /** The number of separate ranges. */
    public int size() {
        return m_ranges.asRanges().size();
    }

    /** A placeholder tracker: no DR id at all. */
    public boolean isDummyTracker() {
        return m_ranges.isEmpty();
    }

    public int getSerializedSize() {
        return 24 + 16 * m_ranges.asRanges().size();
    }

    /** Writes the byte form (toBytes) into buf. */
    public void serialize(byte[] buf) {
        byte[] bytes = toBytes();
        System.arraycopy(bytes, 0, buf, 0, bytes.length);
    }

    public String toShortString() {
        StringBuilder sb = new StringBuilder("P").append(m_producerPartitionId).append(" [");
        for (Range<Long> r : m_ranges.asRanges()) {
            sb.append(DRLogSegmentId.getSentinelOrSeqNumFromDRId(r.lowerEndpoint())).append("..")
                    .append(DRLogSegmentId.getSentinelOrSeqNumFromDRId(r.upperEndpoint() - 1)).append(' ');
        }
        return sb.toString().trim() + "]";
    }

    /** A site's tracker: a tracker (its ranges are the applied ones) with the last received log id. */
    public static class DRSiteDrIdTracker extends DRConsumerDrIdTracker {
        /** Applied DR ids as closed-open ranges, so adjacent ranges join: the tracker's own. */
        private final RangeSet<Long> m_applied = ((DRConsumerDrIdTracker) this).m_ranges;
        /** The last log id the site's receiver took in; -1 when none. */
        private long m_lastReceivedLogId = -1;

        public DRSiteDrIdTracker() {
        }

        /** Reads what serialize writes; the last received log id is dropped if asked. */
        public DRSiteDrIdTracker(ByteBuf buf, boolean resetLastReceivedLogId) {
            long lastReceivedLogId = buf.readLong();
            m_lastReceivedLogId = resetLastReceivedLogId ? -1 : lastReceivedLogId;
            int n = buf.readInt();
            for (int i = 0; i < n; i++) {
                long first = buf.readLong();
                m_applied.add(Range.closedOpen(first, buf.readLong() + 1));
            }
        }

        /** The last received log id, the range count, then each range's first and last DR id. */
        public void serialize(ByteBuf buf) {
            buf.writeLong(m_lastReceivedLogId);
            buf.writeInt(m_applied.asRanges().size());
            for (Range<Long> r : m_applied.asRanges()) {
                buf.writeLong(r.lowerEndpoint()).writeLong(r.upperEndpoint() - 1);
            }
        }

        public long getLastReceivedLogId() {
            return m_lastReceivedLogId;
        }

        public DRSiteDrIdTracker(DRSiteDrIdTracker other) {
            m_applied.addAll(other.m_applied);
            m_lastReceivedLogId = other.m_lastReceivedLogId;
        }

        public void mergeTracker(DRSiteDrIdTracker other) {
            m_applied.addAll(other.m_applied);
        }

        /** The applied ranges as [[start, end], ...]. */
        public JSONArray toJSON() {
            JSONArray ranges = new JSONArray();
            for (Range<Long> r : m_applied.asRanges()) {
                ranges.put(new JSONArray().put(r.lowerEndpoint()).put(r.upperEndpoint() - 1));
            }
            return ranges;
        }
    }

    /** Producer cluster id to producer partition id to tracker, as JSON. */
    public static JSONObject toJSON(Map<Integer, Map<Integer, DRSiteDrIdTracker>> trackers) {
        JSONObject json = new JSONObject();
        for (Map.Entry<Integer, Map<Integer, DRSiteDrIdTracker>> cluster : trackers.entrySet()) {
            JSONObject partitions = new JSONObject();
            for (Map.Entry<Integer, DRSiteDrIdTracker> p : cluster.getValue().entrySet()) {
                partitions.put(Integer.toString(p.getKey()), p.getValue().toJSON());
            }
            json.put(Integer.toString(cluster.getKey()), partitions);
        }
        return json;
    }
}
