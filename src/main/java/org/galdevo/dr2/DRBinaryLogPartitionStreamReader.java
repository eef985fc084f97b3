/*
 * Feeds one consumer's view of a partition's DR binary log. Buffers are read through a named
 * cursor on a persistent binary deque into an in-memory to-send queue, up to a memory threshold.
 * getToSend moves them into a sent queue, and acks discard them from the heads of both queues.
 * Each buffer released by an ack tries to load one more from disk, so disk reads are driven by
 * acks, the compression callback and notifications rather than by a loop of their own. resetToDRId
 * turns sending on and moves unacked sent buffers back for resending. Stats are updated on each
 * move between disk and memory.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;
import java.util.ArrayDeque;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.Pair;
import org.galdevo.DRLogSegmentId;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PersistentBinaryDeque;

class DRBinaryLogPartitionStreamReader implements DRPartitionStreamReader {
    private static final VoltLogger drLog = new VoltLogger("DR");

    // Once this many bytes are held in memory, no more buffers are loaded from disk
    static long OVERFLOW_THRESHOLD = Integer.getInteger("DR_MEM_LIMIT", 10) * 1024L * 1024;

    /**
     * Identifies consumer cluster, creation id and partition; used in log lines and returned by
     * getSubscribeId.
     */
    private final DRPartitionStreamReader.SubscribeId m_subscribeId;

    // PBD deque to persist buffers on disk to avoid OOM
    private PersistentBinaryDeque m_persistentStorage = null;
    // BinaryDeque cursor to read buffers in from disk
    private BinaryDequeReader m_reader;
    // Producer cluster id
    private final byte m_producerClusterId;
    // cursor id
    private final String m_cursorId;

    /**
     * Supplies the durability marks (last durable Sp and Mp unique ids, last truncation handle)
     * that gate getToSend, and the shared stats this reader registers with.
     */
    private final DRBinaryLogPartitionStream m_partitionStream;

    /**
     * Handed out through getCompressionCallback and invoked with a byte count once a buffer has
     * been written; it is the hook that pulls newly written data from disk into memory.
     */
    private final FutureCallback<Integer> m_compressionCallback;

    // Buffers sent and not discarded
    ArrayDeque<InvocationBuffer> m_sent = new ArrayDeque<InvocationBuffer>();
    // Buffers available to send
    ArrayDeque<InvocationBuffer> m_toSend = new ArrayDeque<InvocationBuffer>();

    // Consumer ack point
    long m_ackPoint = -1;
    // PBD ack point
    private long m_acked = -1;

    /**
     * PAUSED makes getToSend return null; clear does not change the mode.
     */
    private Mode m_mode = Mode.NORMAL;
    // Set once the reader has been reset to a consumer's DR id; nothing is sent before that
    private boolean m_covering = false;

    private DRPartitionStreamStats.DRPartitionStreamReaderStats m_partitionStreamReaderStats;

    private DRPartitionStreamStats m_partitionStreamStats;
    /**
     * Holds the end DR id of the last released buffer and the highest Sp and Mp unique ids seen
     * among released buffers; reset by clear.
     */
    private final DRLogSegmentId.MutableBinaryLogInfo m_lastAckedSegmentId = new DRLogSegmentId.MutableBinaryLogInfo();

    // Set once the cursor on the PBD deque has been closed
    private volatile boolean m_isClosed = false;

    DRBinaryLogPartitionStreamReader(byte producerClusterId, int partitionId, byte consumerClusterId,
            long consumerCreationId, DRBinaryLogPartitionStream partitionStream,
            PersistentBinaryDeque persistentStorage) throws IOException {
        m_subscribeId = new DRPartitionStreamReader.SubscribeId(consumerClusterId, consumerCreationId, partitionId);
        assert consumerClusterId != -1;
        m_producerClusterId = producerClusterId;
        // The same name opens and closes the cursor, so it must stay fixed for a consumer; for
        // example consumer cluster 2, creation id 7 and partition 3 give "2_7_3".
        m_cursorId = consumerClusterId + "_" + consumerCreationId + "_" + partitionId;
        m_partitionStream = partitionStream;
        m_partitionStreamStats = partitionStream.getPartitionStreamStats();
        m_compressionCallback = new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer bytesWritten) {
                // Once discard or delete has closed the cursor, late callbacks must not poll it.
                if (!m_isClosed) {
                    // A negative byte count is ignored.
                    if (bytesWritten >= 0) {
                        // Loads only one buffer; if that buffer was acked before it reached memory
                        // it ends at or before m_ackPoint and is released at once, and each
                        // release loads the next buffer in turn.
                        if (fillSendQueueWithPersistentBuffer()) {
                            removeBuffersBefore(m_ackPoint);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        };

        m_persistentStorage = persistentStorage;
        m_reader = m_persistentStorage.openForRead(m_cursorId);

        // Per-consumer stats are created on the shared partition stats and registered under the
        // consumer cluster id.
        m_partitionStreamReaderStats = m_partitionStreamStats.new DRPartitionStreamReaderStats(consumerClusterId);
        m_partitionStreamStats.addReaderStats(consumerClusterId, m_partitionStreamReaderStats);
        // Must run last, since it uses the cursor and the reader stats set up above.
        initializeFromPBD();
    }

    private void initializeFromPBD() throws IOException {
        Preconditions.checkState(!m_partitionStream.isAwaitingIntegrityCheck(),
                "Integrity of PBD has not been checked");
        Pair<Integer, Long> countAndSize = m_persistentStorage.getBufferCountAndSize();

        // Marks as out of disk what the shared stats hold on disk minus what this deque still
        // holds; for example 500 bytes in the stats with 200 left in the deque marks 300 as
        // already read. Then loads buffers up to the memory limit.
        if (m_persistentStorage.initializedFromExistingFiles() || countAndSize.getFirst() != 0) {
            m_partitionStreamReaderStats.setOutOfDisk(
                    m_partitionStreamStats.getBytesOnDisk() - countAndSize.getSecond(),
                    m_partitionStreamStats.getBuffersOnDisk() - countAndSize.getFirst());
            fillAllSendQueueWithPersistentBuffer();
        }
    }

    FutureCallback<Integer> getCompressionCallback() {
        return m_compressionCallback;
    }

    @Override
    public void clear() {
        clear(false);
    }

    @Override
    public void discard() {
        clear(true);
    }

    @Override
    public void delete() {
        clear(true);
    }

    /**
     * Discards every buffer in both queues and resets the stats and the last acked segment. Only
     * with close set is the cursor closed and m_isClosed raised; clear() keeps the cursor open so
     * reading from disk can go on.
     */
    private void clear(boolean close) {
        for (InvocationBuffer ib : m_sent) {
            ib.discard();
        }
        m_sent.clear();
        for (InvocationBuffer ib : m_toSend) {
            ib.discard();
        }
        m_toSend.clear();
        // Reset stats but leave the mode as it is.
        // The cursor is closed only when asked to.
        m_partitionStreamReaderStats.clear();
        m_lastAckedSegmentId.reset();
        m_partitionStreamReaderStats.discard();
        if (close) {
            m_persistentStorage.closeCursor(m_cursorId, true);
            m_isClosed = true;
        }
    }

    /**
     * Returns null both when the cursor has nothing and when polling throws an IOException, which
     * is logged rather than rethrown, so callers treat a read error like an empty deque.
     */
    private InvocationBuffer loadBufferFromDisk() {
        InvocationBuffer buf = null;
        try {
            DBBPool.BBContainer bufContainer = m_reader.poll(PersistentBinaryDeque.UNSAFE_CONTAINER_FACTORY);
            if (bufContainer != null) {
                assert bufContainer.b() != null;
                buf = new InvocationBuffer(bufContainer, true);
                if (drLog.isTraceEnabled()) {
                    drLog.trace("Buffer read from disk for " + m_subscribeId + ": " + buf.toString());
                }
            }
        } catch (IOException e) {
            drLog.error("Error retrieving invocation buffer from disk", e);
        }
        return buf;
    }

    /**
     * Loads at most one buffer and returns true only if one was queued, which lets callers loop.
     */
    boolean fillSendQueueWithPersistentBuffer() {
        if (drLog.isDebugEnabled()) {
            drLog.debug(m_subscribeId + " fillSendQueueWithPersistentBuffer called (bytesInMemory="
                        + m_partitionStreamReaderStats.getTotalBytesInMem() + " bytesOnDisk="
                        + m_partitionStreamReaderStats.getBytesOnlyOnDisk() + ") durabilityState is (SpUniqueId "
                        + UniqueIdGenerator.toShortString(m_partitionStream.getLastDurableSpUniqueId())
                        + " MpUniqueId "
                        + UniqueIdGenerator.toShortString(m_partitionStream.getLastDurableMpUniqueId())
                        + ")");
        }

        // The limit is checked before loading, so memory can pass it by up to one buffer; with the
        // default 10 MiB limit, 10,485,760 bytes in memory stops loading.
        if (m_partitionStreamReaderStats.getTotalBytesInMem() >= OVERFLOW_THRESHOLD) {
            return false;
        }

        InvocationBuffer buf = loadBufferFromDisk();
        if (buf != null) {
            m_toSend.offer(buf);
            m_partitionStreamReaderStats.incInMemAndOutOfDisk(buf.size());
            return true;
        }

        return false;
    }

    @Override
    public SubscribeId getSubscribeId() {
        return m_subscribeId;
    }

    @Override
    public long debugGetOldestAvailable() {
        if (m_sent.size() > 0) {
            return m_sent.peekFirst().startDRId();
        } else if (m_toSend.size() > 0) {
            return m_toSend.peekFirst().startDRId();
        }
        return 0;
    }

    /**
     * Moves the ack point forward and releases the buffers that end at or before the
     * given DR id.
     *
     * @param drId
     */
    @Override
    public void ack(long drId) {
        // m_ackPoint never moves back, so the compression callback always releases up to the
        // highest ack seen.
        m_ackPoint = Math.max(m_ackPoint, drId);
        // Releases only if nothing has been released yet or drId passes the end of the last
        // released buffer; a repeated or older ack only updates m_ackPoint.
        if (DRLogSegmentId.isEmptyDRId(m_acked) || m_acked < drId) {
            if (drLog.isTraceEnabled() && m_sent.size() > 0) {
                drLog.trace("LAST SENT: " + m_sent.peekLast().toString());
            }
            if (drLog.isDebugEnabled()) {
                drLog.debug("Acking " + m_subscribeId + " with " + DRLogSegmentId.getDebugStringFromDRId(drId));
            }
            removeBuffersBefore(drId);
        }
    }

    /**
     * The sent queue is drained first, since its buffers precede those waiting to be sent.
     */
    private void removeBuffersBefore(long drId) {
        removeBuffersBefore(m_sent, drId);
        removeBuffersBefore(m_toSend, drId);
    }

    private void removeBuffersBefore(ArrayDeque<InvocationBuffer> que, long drId) {
        InvocationBuffer ib;
        while ((ib = que.peekFirst()) != null) {
            // Only whole buffers are released: with drId 110 a buffer ending at 120 stays, and the
            // scan stops at the first buffer not fully acked.
            if (ib.endDRId() <= drId) {
                que.pollFirst();
                m_partitionStreamReaderStats.decInMem(ib.size());
                long endDRId = ib.endDRId();
                long endSpUniqueId = ib.endSpUniqueId();
                long endMpUniqueId = ib.endMpUniqueId();
                ib.discard();

                // Releasing frees memory, so one replacement buffer is tried from disk.
                fillSendQueueWithPersistentBuffer();

                // The DR id takes the end of the buffer just released, while the unique ids keep
                // their maximum so they never move back.
                m_lastAckedSegmentId.drId = endDRId;
                m_lastAckedSegmentId.spUniqueId = Math.max(m_lastAckedSegmentId.spUniqueId, endSpUniqueId);
                m_lastAckedSegmentId.mpUniqueId = Math.max(m_lastAckedSegmentId.mpUniqueId, endMpUniqueId);

                m_acked = endDRId;
            } else {
                break;
            }
        }
    }

    /**
     * Stops when the memory limit is reached or the cursor has nothing more.
     */
    void fillAllSendQueueWithPersistentBuffer() {
        while (fillSendQueueWithPersistentBuffer()) {
        }
    }

    /**
     * Loads as many buffers from disk as the memory limit allows.
     */
    @Override
    public void notifyOfUpdatedLastCommandLoggedUniqueIds() {
        fillAllSendQueueWithPersistentBuffer();
    }

    /**
     * Reset drId to given drId
     *
     * @param drId
     */
    @Override
    public void resetToDRId(long drId) {
        if (drLog.isDebugEnabled()) {
            drLog.debug("Resetting " + m_subscribeId + " to " + DRLogSegmentId.getDebugStringFromDRId(drId));
        }

        // Enable covering
        m_covering = true;

        // Move sent buffers back to the to-send queue: all of them unless drId is a real
        // (not initial, not empty) ack, otherwise only those ending after drId
        boolean isAckRealBuffer = !DRLogSegmentId.isInitialAckDRId(drId, m_producerClusterId)
                && !DRLogSegmentId.isEmptyDRId(drId);
        // Taking from the tail of the sent queue and pushing onto the head of the to-send queue
        // keeps the original order. For example, with sent buffers ending at 10, 20 and 30 and a
        // real drId of 15, the buffers ending at 30 and 20 move back and the one ending at 10 is
        // released by the ack below.
        while (m_sent.size() > 0 && (!isAckRealBuffer || (m_sent.peekLast().endDRId() > drId))) {
            InvocationBuffer buf = m_sent.pollLast();
            if (drLog.isTraceEnabled()) {
                drLog.trace("Resetting " + m_subscribeId + " caused buffer to be moved from Sent Queue back to ToSend Queue: " + buf.toString());
            }
            m_toSend.offerFirst(buf);
        }

        // If drId is real, also ack the given drId
        if (isAckRealBuffer && DRLogSegmentId.getSequenceNumberFromDRId(drId) >= 0) {
            ack(drId);
        }
    }

    @Override
    public InvocationBuffer getToSend() {
        // Nothing is sent before resetToDRId has turned covering on, or while paused.
        if (m_mode == Mode.PAUSED || !m_covering) {
            return null;
        }
        if (m_toSend.size() == 0) {
            return null;
        }
        InvocationBuffer buf = m_toSend.peekFirst();
        if (drLog.isDebugEnabled()) {
            drLog.debug("getToSend for " + m_subscribeId + " Durable SpUniqueId="
                    + UniqueIdGenerator.toShortString(m_partitionStream.getLastDurableSpUniqueId()) + " Durable MpUniqueId="
                    + UniqueIdGenerator.toShortString(m_partitionStream.getLastDurableMpUniqueId()) + " Head " + buf);
        }
        // event buffers can be sent before durability and truncation checks
        if (buf != null
                && (buf.isEventBuffer()
                        || (buf.endSpUniqueId() <= m_partitionStream.getLastDurableSpUniqueId()
                                && buf.endMpUniqueId() <= m_partitionStream.getLastDurableMpUniqueId()
                                && (m_partitionStream.getLastTruncationHandle() == -1 || buf
                                        .lastCommittedSpHandle() <= m_partitionStream.getLastTruncationHandle())))) {
            // Kept in memory in m_sent until acked, so a reset can resend it.
            m_sent.offer(buf);
            m_toSend.poll();
        } else {
            buf = null;
        }
        return buf;
    }

    @Override
    public void pause() {
        m_mode = Mode.PAUSED;
    }

    @Override
    public void resume() {
        m_mode = Mode.NORMAL;
    }

    @Override
    public boolean isEmpty() throws IOException {
        // Data still unread through the cursor means not empty, whatever the queues hold.
        if (m_persistentStorage != null && !m_reader.isEmpty()) {
            return false;
        }
        return m_toSend.isEmpty() && m_sent.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Sent:\n");
        for (InvocationBuffer ib : m_sent) {
            sb.append("  ").append(ib.toString()).append("\n");
        }
        sb.append("To Send:\n");
        for (InvocationBuffer ib : m_toSend) {
            sb.append("  ").append(ib.toString()).append("\n");
        }
        return sb.toString();
    }

    @Override
    public long getNextDrId() {
        // Each loop returns its first element: the start of the oldest sent buffer, or else of the
        // oldest to-send buffer.
        for (InvocationBuffer ib : m_sent) {
            return ib.startDRId();
        }
        for (InvocationBuffer ib : m_toSend) {
            return ib.startDRId();
        }
        // nothing buffered: return highest ID indicating we have nothing to offer
        return Long.MAX_VALUE;
    }

    @Override
    public long getAcked() {
        // Returns the highest ack received, not the end of the last released buffer.
        return m_ackPoint;
    }

    @Override
    public boolean isSynced() {
        return true;
    }

    @Override
    public Mode getMode() {
        return m_mode;
    }

    @Override
    public long getTotalBytesInMem() {
        return m_partitionStreamReaderStats.getTotalBytesInMem();
    }

    @Override
    public long getTotalBytes() {
        return m_partitionStreamReaderStats.getTotalBytes();
    }

    @Override
    public long getTotalBuffers() {
        return m_partitionStreamReaderStats.getTotalBuffers();
    }

    @Override
    public long getLastAckedDRId() {
        if (m_lastAckedSegmentId != null) {
            return m_lastAckedSegmentId.drId;
        }
        return -1;
    }

    @Override
    public long getTimestampFromLastAckedUniqueId() {
        // Uses the later of the timestamps carried in the last acked Sp and Mp unique ids.
        long lastAckedSpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(m_lastAckedSegmentId.spUniqueId);
        long lastAckedMpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(m_lastAckedSegmentId.mpUniqueId);
        return Math.max(lastAckedSpTimestamp, lastAckedMpTimestamp);
    }

    /**
     * The threshold is static, so this changes the limit for every reader in the process.
     */
    static void debugOverrideMemoryThreshold(long newMemThreshold) {
        OVERFLOW_THRESHOLD = newMemThreshold;
    }

    static long debugGetMemoryThreshold() {
        return OVERFLOW_THRESHOLD;
    }

    @Override
    public long getDelayNanos() {
        return -1;
    }

    public int getProducerClusterId() {
        return m_producerClusterId;
    }

    /**
     * Opens a cursor with the same name on the new deque; buffers already in memory are left as
     * they are.
     */
    void setPersistentBinaryDeque(PersistentBinaryDeque pbd) throws IOException {
        m_persistentStorage = pbd;
        m_reader = m_persistentStorage.openForRead(m_cursorId);
    }

    public BinaryDeque getPersistentBinaryDeque() {
        return m_persistentStorage;
    }
}
