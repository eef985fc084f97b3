/*
 * Streams snapshot rows to a sender as invocation buffers, limiting both the memory held and the
 * number of buffers sent but not yet acked. A producer calls enqueue with each chunk and its end
 * row; the inherited compression executor wraps the chunk in a SyncSnapshotBuffer and offers it to
 * m_bufferQueue. The sender polls getToSend, which records each sent buffer's end row until ack
 * clears it. Once the subclass reports streaming done and every queued row is acked, one
 * end-of-snapshot buffer is returned, then only null. Memory is reserved at enqueue, partly
 * returned after compression, and the rest returned when a buffer is released.
 */
package org.galdevo.dr2.snapshot;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.voltcore.utils.DBBPool.BBContainer;
import org.galdevo.DRLogSegmentId;
import org.galdevo.dr2.InvocationBuffer;
import org.galdevo.dr2.InvocationBufferQueue;
import org.galdevo.utils.BinaryDeque.BinaryDequeTruncator;

public abstract class StreamingBufferQueue extends InvocationBufferQueue {
    //for a table/partition try to keep the maximum amount of memory used down overall
    protected static final int MEMORY_LIMIT =
            Integer.getInteger("DR_MEM_LIMIT", 10) * 1024 * 1024;
    //How many unacked buffers may be in flight before throttling
    protected static final int MAX_INFLIGHT_BUFFERS = Integer.getInteger("DR_MAX_INFLIGHT_SNAPSHOT_BUFFERS", 3);

    /**
     * Inner class, so each buffer uses the outer queue's partition id and returns its bytes to the
     * outer queue's counters.
     */
    public class SyncSnapshotBuffer extends InvocationBuffer {

        public SyncSnapshotBuffer(long startRow, long endRow, BBContainer cont) {
            // The row range becomes the buffer's start and end DR ids, and both unique ids are
            // zero.
            super(m_partitionId, startRow, endRow, 0L, 0L, Type.SNAPSHOT, null,
                    new InvocationCompressionSerialization(cont));
        }

        /**
         * Carries the snapshot's DR id and unique ids with no payload; it is reached only through
         * createEndOfSnapshotBuffer.
         */
        private SyncSnapshotBuffer(DRLogSegmentId DRSnapshotInfo) {
            super(m_partitionId, DRSnapshotInfo.drId, 0L, DRSnapshotInfo.spUniqueId,
                    DRSnapshotInfo.mpUniqueId, Type.END_OF_SNAPSHOT, null, null);
        }

        @Override
        public void release() {
            // Gives back the part of the enqueue reservation that was still held after
            // compression, matching this buffer's size.
            super.release();
            m_bytesInMemory.addAndGet(-size());
            m_bytesInMemoryLimiter.release(size());
            discard();
        }
    }

    /**
     * Written by the compression executor and drained by getToSend, so a thread-safe queue is
     * used.
     */
    protected final LinkedBlockingQueue<InvocationBuffer> m_bufferQueue = new LinkedBlockingQueue<InvocationBuffer>();
    /**
     * End rows of buffers handed out and not yet acked, oldest first; its size gates getToSend.
     */
    final Queue<Long> m_inFlightBuffers = new ArrayDeque<Long>();

    //Backpressure for outstanding unacked buffers
    final AtomicLong m_bytesInMemory = new AtomicLong(0);
    final Semaphore m_bytesInMemoryLimiter = new Semaphore(MEMORY_LIMIT);

    //Keep track of the progress of this queue
    protected volatile long m_lastQueuedRow = 0;
    protected volatile long m_lastSentRow = 0;
    /**
     * Compared with m_lastQueuedRow to decide when the end-of-snapshot buffer may be sent.
     */
    protected volatile long m_lastAckedRow = 0;

    /**
     * Stays PAUSED until startStreaming is called.
     */
    InvocationBufferQueue.Mode m_mode = Mode.PAUSED;
    /**
     * Latched once the end-of-snapshot buffer has been handed out.
     */
    boolean m_done = false;

    protected StreamingBufferQueue(int partitionId) {
        super(partitionId);
    }

    protected void enqueue(final long endRow, final BBContainer cont)
            throws InterruptedException {
        final int maxSize = InvocationBuffer.metadataSize() + (2 * cont.b().remaining());
        // Each buffer covers the rows from the previous end row up to endRow, so ranges stay
        // contiguous. m_lastQueuedRow moves before compression finishes, which keeps getToSend
        // from ending the snapshot while buffers are still compressing.
        final long startRow = m_lastQueuedRow;
        m_lastQueuedRow = endRow;

        m_compressionExecutor.submit(new Runnable() {
            @Override
            public void run() {
                InvocationBuffer ib = new SyncSnapshotBuffer(startRow, endRow, cont);
                int sizeDiff = maxSize - ib.size();
                assert (sizeDiff >= 0);

                m_bytesInMemory.addAndGet(-sizeDiff);
                m_bytesInMemoryLimiter.release(sizeDiff);
                // If termination began while compressing, the buffer is dropped instead of queued.
                if (shouldTerminate()) {
                    ib.discard();
                } else {
                    m_bufferQueue.offer(ib);
                }
            }
        });

        m_bytesInMemory.addAndGet(maxSize);
        // Blocks the producer in one-second attempts, so a termination request is seen within
        // about a second even when memory stays exhausted.
        while (!shouldTerminate() && !m_bytesInMemoryLimiter.tryAcquire(maxSize, 1, TimeUnit.SECONDS)) {}
    }

    protected void startStreaming() {
        m_mode = Mode.NORMAL;
    }

    protected InvocationBuffer createEndOfSnapshotBuffer() {
        return new SyncSnapshotBuffer(getSnapshotInfo());
    }

    protected abstract boolean doneStreaming();
    protected abstract DRLogSegmentId getSnapshotInfo();
    protected abstract boolean shouldTerminate();

    @Override
    public InvocationBuffer getToSend() {
        if (m_done) {
            return null;
        }
        if (m_inFlightBuffers.size() >= MAX_INFLIGHT_BUFFERS) {
            return null;
        }

        InvocationBuffer ib = m_bufferQueue.poll();
        if (ib != null) {
            m_lastSentRow = ib.endDRId();
            m_inFlightBuffers.offer(m_lastSentRow);
            return ib;
        } else if (doneStreaming() && m_lastAckedRow >= m_lastQueuedRow) {
            ib = createEndOfSnapshotBuffer();
            m_done = true;
            return ib;
        }
        return null;
    }

    @Override
    public void ack(long row) {
        m_lastAckedRow = row;
        Long inFlightBuffer = null;
        while ((inFlightBuffer = m_inFlightBuffers.peek()) != null && inFlightBuffer <= row) {
            m_inFlightBuffers.poll();
        }
    }

    @Override
    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public long getAcked() {
        return m_lastAckedRow;
    }

    @Override
    public boolean isSynced() {
        return true;
    }

    @Override
    public InvocationBufferQueue.Mode getMode() {
        return m_mode;
    }

    @Override
    public long getTotalBytesInMem() {
        return m_bytesInMemory.get();
    }

    /**
     * Reports the same counter as getTotalBytesInMem.
     */
    @Override
    public long getTotalBytes() {
        return m_bytesInMemory.get();
    }

    @Override
    public long getTotalBuffers() {
        return m_bufferQueue.size();
    }

    @Override
    public long getLastAckedDRId() {
        return m_lastAckedRow;
    }

    @Override
    public long getLastQueuedDRId() {
        return m_lastQueuedRow;
    }

    @Override
    public long getLastDurableSpUniqueId() {
        return Long.MAX_VALUE;
    }

    @Override
    public long getLastDurableMpUniqueId() {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isEmpty() {
        return m_bufferQueue.isEmpty();
    }

    @Override
    public void clear() {
        delete();
    }

    @Override
    public void discard() {
        delete();
    }

    @Override
    public void delete() {
        for (InvocationBuffer ib : m_bufferQueue) {
            ib.discard();
        }
        m_bufferQueue.clear();
    }

    @Override
    public long getNextDrId() {
        InvocationBuffer ib = m_bufferQueue.peek();
        return ib == null ? Long.MIN_VALUE : ib.startDRId();
    }

    @Override
    public long getDelayNanos() {
        return -1;
    }

    /***************************************************
     * Unsupported methods
     ***************************************************/
    @Override
    public boolean add(InvocationBuffer.InvocationBufferSerializer ds) {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public long getTimestampFromLastAckedUniqueId() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public long getTimestampFromLastQueuedUniqueId() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void pause() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void setRecoveredDurableUniqueId() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId) {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void resetToDRId(long drId) {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void scanPersistentLogWith(BinaryDequeTruncator ibCollector) {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public long debugGetOldestAvailable() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }
}
