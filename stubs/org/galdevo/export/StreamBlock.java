// Stands in for the host server's export stream block: one buffer of rows of a stream partition,
// behind a 28-byte little-endian header (start seqNo, committed seqNo, tuple count, unique id),
// each row an int length (little-endian) and its bytes. Rows up to the released point count as
// acknowledged.
package org.galdevo.export;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDequeReader;
import org.voltcore.utils.DBBPool;

public class StreamBlock {
    public static final int HEADER_SIZE = 28;

    private final BinaryDequeReader.Entry<PersistedMetadata> m_entry;
    private final long m_startSequenceNumber;
    private final long m_committedSequenceNumber;
    private final int m_rowCount;
    private final long m_uniqueId;
    private long m_releaseSeqNo;

    public StreamBlock(BinaryDequeReader.Entry<PersistedMetadata> entry, long startSequenceNumber,
            long committedSequenceNumber, int rowCount, long uniqueId) {
        m_entry = entry;
        m_startSequenceNumber = startSequenceNumber;
        m_committedSequenceNumber = committedSequenceNumber;
        m_rowCount = rowCount;
        m_uniqueId = uniqueId;
        m_releaseSeqNo = startSequenceNumber - 1;
        ByteBuffer b = entry.getData().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(0, startSequenceNumber);
        b.putLong(8, committedSequenceNumber);
        b.putInt(16, rowCount);
        b.putLong(20, uniqueId);
    }

    /** A block read back from a queue: the header gives its figures. */
    public static StreamBlock from(BinaryDequeReader.Entry<PersistedMetadata> entry) {
        ByteBuffer b = entry.getData().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        return new StreamBlock(entry, b.getLong(0), b.getLong(8), b.getInt(16), b.getLong(20));
    }

    public long startSequenceNumber() { return m_startSequenceNumber; }

    public long lastSequenceNumber() { return m_startSequenceNumber + m_rowCount - 1; }

    public long committedSequenceNumber() { return m_committedSequenceNumber; }

    public long unreleasedSequenceNumber() { return m_releaseSeqNo + 1; }

    public long uniqueId() { return m_uniqueId; }

    /** Marks the rows up to releaseSeqNo as acknowledged. */
    public void releaseTo(long releaseSeqNo) {
        m_releaseSeqNo = Math.max(m_releaseSeqNo, Math.min(releaseSeqNo, lastSequenceNumber()));
    }

    /** The rows, from the first one on (after the header), in a container of their own. */
    public DBBPool.BBContainer unreleasedContainer() {
        ByteBuffer b = m_entry.getData().duplicate();
        b.position(HEADER_SIZE);
        return DBBPool.wrapBB(b);
    }

    /** The whole block, header included. */
    public DBBPool.BBContainer asBBContainer() {
        ByteBuffer b = m_entry.getData().duplicate();
        b.position(0);
        return DBBPool.wrapBB(b);
    }

    public int totalSize() { return m_entry.getData().limit(); }

    /** Milliseconds of the unique id. */
    public long getTimestamp() { return UniqueIdGenerator.getTimestampFromUniqueId(m_uniqueId); }

    public long getTimestampMs() { return getTimestamp(); }

    public PersistedMetadata getMetadata() { return m_entry.getExtraHeader(); }

    public ExportRowSchema getSchema() {
        PersistedMetadata m = m_entry.getExtraHeader();
        return m == null ? null : m.getSchema();
    }

    /** Acknowledges the block to its queue and frees it. */
    public void discard() { m_entry.release(); }

    /** Frees the memory only; the queue still holds the block for its cursor. */
    public void free() { m_entry.free(); }

    @Override
    public String toString() {
        return "StreamBlock[" + m_startSequenceNumber + "," + lastSequenceNumber() + "] committed "
                + m_committedSequenceNumber + " released " + m_releaseSeqNo;
    }
}
