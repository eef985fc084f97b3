package org.galdevo.dr2.snapshot;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.voltcore.utils.DBBPool;
import org.galdevo.DRLogSegmentId;
import org.galdevo.dr2.DRPartitionStreamReader;
import org.galdevo.dr2.DRProducer;
import org.galdevo.dr2.InvocationBuffer;

/**
 * Sync snapshot has 2 main threads. The producer site thread and the user site thread.
 *
 * The producer site thread does enqueue(). It submits compression tasks to be executed by the
 * pool of compression threads. This provides automatically multithreaded compression while also
 * allowing ending the snapshot with a partial results if its interrupted while also preventing the producer site
 * thread from taking on any serialization work. Each job in the compression thread encodes an invocation buffer and
 * enqueues it as complete.
 *
 * The user site thread does getToSend. It takes the next done buffer, if any, and marks it as sent and in flight. It
 * can send up to MAX_INFLIGHT_BUFFERS after which it will pause and wait for an ack.
 */
public abstract class StreamingDRPartitionStreamReader implements DRPartitionStreamReader {
    /**
     * Byte budget for encoded buffers, read from DR_MEM_LIMIT in megabytes. The default of 10
     * gives 10 * 1024 * 1024 = 10,485,760 semaphore permits.
     */
    private static final int MEMORY_LIMIT = Integer.getInteger("DR_MEM_LIMIT", 10) * 1024 * 1024; // Megabyte

    /**
     * Upper bound on buffers returned by getToSend whose end row has not yet been acked. Defaults
     * to 3.
     */
    static final int MAX_INFLIGHT_BUFFERS = Integer.getInteger("DR_MAX_INFLIGHT_SNAPSHOT_BUFFERS", 3);

    /**
     * A buffer whose memory is charged against m_bytesInMemory and m_bytesInMemoryLimiter. release
     * gives back whatever part of the enqueue reservation is still held.
     */
    private class SyncSnapshotBuffer extends InvocationBuffer {
        SyncSnapshotBuffer(long startRow, long endRow, DBBPool.BBContainer cont) {
            super(m_subscribeId.partitionId, startRow, endRow, 0, 0, Type.SNAPSHOT, null,
                    new InvocationCompressionSerialization(cont));
        }

        // End of snapshot buffer
        private SyncSnapshotBuffer(DRLogSegmentId DRSnapshotInfo, DBBPool.BBContainer cont) {
            // The end-of-snapshot buffer passes drId where row buffers pass startRow, and 0 where
            // they pass endRow. With a null container it carries no payload.
            super(m_subscribeId.partitionId, DRSnapshotInfo.drId, 0, DRSnapshotInfo.spUniqueId,
                    DRSnapshotInfo.mpUniqueId, Type.END_OF_SNAPSHOT, null,
                    cont == null ? null : new InvocationCompressionSerialization(cont));
        }

        @Override
        public void release() {
            super.release();
            // size() is what remains of the reservation after enqueue returned the surplus, so
            // both releases together give back exactly maxSize.
            m_bytesInMemory.addAndGet(-size());
            m_bytesInMemoryLimiter.release(size());
            discard();
        }
    }

    protected final LinkedBlockingQueue<InvocationBuffer> m_bufferQueue = new LinkedBlockingQueue<>();
    final Queue<Long> m_inFlightBuffers = new ArrayDeque<>();

    // Represents total bytes read from the system - ie. this will be higher than m_bufferQueue since it
    // doesn't account for bytes already sent.
    private final AtomicLong m_bytesInMemory = new AtomicLong(0);
    private final Semaphore m_bytesInMemoryLimiter = new Semaphore(MEMORY_LIMIT);


    protected volatile long m_lastQueuedRow = 0;
    private volatile long m_lastSentRow = 0;
    private volatile long m_lastAckedRow = 0;
    final DRPartitionStreamReader.SubscribeId m_subscribeId;

    private final ExecutorService m_compressionExecutor;

    private Mode m_mode = Mode.PAUSED;
    private boolean m_done = false;


    protected StreamingDRPartitionStreamReader(byte consumerClusterId, long consumerCreationId, int partitionId) {
        m_subscribeId = new SubscribeId(consumerClusterId, consumerCreationId, partitionId);
        m_compressionExecutor = DRProducer.getCompressionExecutor(partitionId);
    }

    protected void enqueue(long endRow, DBBPool.BBContainer cont) throws InterruptedException {
        // The encoded size is only known once the task has run, so a worst case is reserved:
        // metadata plus twice the raw payload. A 1,000-byte chunk reserves metadataSize() + 2,000
        // bytes.
        final int maxSize = InvocationBuffer.metadataSize() + (2 * cont.b().remaining());
        // Each buffer starts at the previous buffer's end row, so consecutive buffers cover
        // adjacent ranges. This read-then-write assumes a single thread calls enqueue.
        final long startRow = m_lastQueuedRow;
        m_lastQueuedRow = endRow;
        m_compressionExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Buffer done.
                InvocationBuffer ib = new SyncSnapshotBuffer(startRow, endRow, cont);
                // Hands back the unused part of the reservation. The assert holds that encoding
                // never exceeds maxSize.
                int sizeDiff = maxSize - ib.size();
                assert(sizeDiff >= 0);
                m_bytesInMemory.addAndGet(-sizeDiff);
                m_bytesInMemoryLimiter.release(sizeDiff);
                // After termination the encoded buffer is discarded instead of being queued.
                if (!shouldTerminate()) {
                    m_bufferQueue.offer(ib);
                } else {
                    ib.discard();
                }
            }
        });
        // The task is already submitted, so its surplus release may come before this acquire. The
        // one-second tryAcquire loop blocks the producer while over budget, but it rechecks
        // shouldTerminate so termination ends the wait.
        m_bytesInMemory.addAndGet(maxSize);
        while (!shouldTerminate() && !m_bytesInMemoryLimiter.tryAcquire(maxSize, 1, TimeUnit.SECONDS)) {
        }
    }

    @Override public SubscribeId getSubscribeId() { return m_subscribeId; }

    @Override
    public void resume() { throw new UnsupportedOperationException("Sync snapshot doesn't do this"); }

    protected void startStreaming() { m_mode = Mode.NORMAL; }

    protected InvocationBuffer createEndOfSnapshotBuffer() {
        DBBPool.BBContainer cont = null;
        byte[] mergedTrackerBytes = getSnapshotTrackers();
        cont = InvocationBuffer.getAllocator().allocate(mergedTrackerBytes.length);
        ByteBuffer chunk = cont.b();
        chunk.put(mergedTrackerBytes);
        // Flip so the tracker bytes are readable from position 0.
        chunk.flip();
        return new SyncSnapshotBuffer(getProducerSnapshotInfo(), cont);
    }

    protected abstract boolean doneStreaming();
    protected abstract DRLogSegmentId getProducerSnapshotInfo();
    protected abstract byte[] getSnapshotTrackers();
    protected abstract boolean shouldTerminate();

    @Override
    public InvocationBuffer getToSend() {
        // Once the end-of-snapshot buffer has been returned, m_done makes every later call return
        // null.
        if (!m_done && m_inFlightBuffers.size() < MAX_INFLIGHT_BUFFERS) {
            InvocationBuffer ib = m_bufferQueue.poll();
            // The end-of-snapshot buffer is built only when the queue is empty, streaming is done
            // and the last queued row is acked. It is therefore always the final buffer and is
            // never tracked as in flight.
            if (ib != null) {
                m_lastSentRow = ib.endDRId();
                // The end row is recorded so that a later ack can retire this buffer.
                m_inFlightBuffers.offer(m_lastSentRow);
            } else if (doneStreaming() && m_lastAckedRow >= m_lastQueuedRow) {
                // End of snapshot buffer
                ib = createEndOfSnapshotBuffer();
                m_done = true;
            }
            return ib;
        } else {
            return null;
        }
    }

    @Override
    public void ack(long row) {
        //De-queue
        m_lastAckedRow = row;
        Long inFlightBuffer;
        // Acks are cumulative: one ack retires every in-flight buffer ending at or before the
        // acked row.
        while ((inFlightBuffer = m_inFlightBuffers.peek()) != null && inFlightBuffer <= row) {
            m_inFlightBuffers.poll();
        }
    }

    @Override
    public long getAcked() {
        return m_lastAckedRow;
    }

    @Override
    public boolean isSynced() { return true; } // During sync snapshot, we always consider data synced.

    @Override
    public Mode getMode() {
        return m_mode;
    }

    @Override
    public long getTotalBytesInMem() {
        return m_bytesInMemory.get();
    }

    @Override
    public long getTotalBytes() {
        // Don't supply a problematic estimate
        return m_bytesInMemory.get();
    }

    @Override
    public long getTotalBuffers() {
        return m_bufferQueue.size();
    }

    long getRowsConverted() { return 0; }
    @Override public long getLastAckedDRId() { return m_lastAckedRow; }
    @Override public boolean isEmpty() { return m_bufferQueue.isEmpty(); }
    @Override public void clear() { delete(); }
    @Override public void discard() { delete(); }
    @Override public void delete() {
        // Only queued buffers are discarded. In-flight entries are plain row numbers and stay as
        // they are.
        for (InvocationBuffer ib : m_bufferQueue) {
            ib.discard();
        }
        m_bufferQueue.clear();
    }

    @Override
    public long getNextDrId() {
        InvocationBuffer ib = m_bufferQueue.peek();
        // Long.MIN_VALUE signals an empty queue.
        return ib == null ? Long.MIN_VALUE : ib.startDRId();
    }

    @Override public long getDelayNanos() { return -1L; }

    @Override public long getTimestampFromLastAckedUniqueId() { throw new UnsupportedOperationException("Sync snapshot doesn't do this"); }
    @Override public void pause() { throw new UnsupportedOperationException("Sync snapshot doesn't do this"); }
    @Override public void notifyOfUpdatedLastCommandLoggedUniqueIds() { throw new UnsupportedOperationException("Sync snapshot doesn't do this"); }
    @Override public void resetToDRId(long drId) { throw new UnsupportedOperationException("Sync snapshot doesn't do this"); }
    @Override public long debugGetOldestAvailable() { throw new UnsupportedOperationException("Sync snapshot doesn't do this"); }

    public long getLastQueuedRow() {
        return m_lastQueuedRow;
    }
}
