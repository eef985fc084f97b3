/*
 * An abstract contract for a per-partition DR buffer queue, covering size and id reporting,
 * persistence (sync, clear, discard, delete), buffering (add, getToSend, ack) and tracking of
 * durable unique ids. Its only concrete behaviour is a class-wide pool of single-thread
 * compression executors, built once when the class loads. Each instance is given one of these
 * executors, chosen by its partition id.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.voltcore.utils.CoreUtils;
import org.galdevo.utils.BinaryDeque;

public abstract class InvocationBufferQueue {

    private static final ExecutorService m_compressionPool[];
    static {
        // One thread per four processors, but never fewer than two. For example, 16 processors
        // give 4 threads, while 4 processors give 1, which max raises to 2.
        int threadCount = Math.max( 2, CoreUtils.availableProcessors() / 4);
        m_compressionPool = new ExecutorService[threadCount];
        for (int ii = 0; ii < threadCount; ii++) {
            // Each slot is its own single-thread executor, so tasks from partitions that share a
            // slot run one at a time, in the order they were submitted.
            m_compressionPool[ii] = CoreUtils.getSingleThreadExecutor("DR Buffer Compression - " + ii);
        }
    }

    /**
     * Marks a queue with no next entry; EmptyInvocationBufferQueue.getNextDrId returns this same
     * Long.MAX_VALUE.
     */
    public static long QUEUE_EMPTY = Long.MAX_VALUE;

    /**
     * Mode of the replication in progress
     */
    public enum Mode {
        PAUSED,
        NORMAL
    };

    protected final int m_partitionId;
    protected final ExecutorService m_compressionExecutor;

    public InvocationBufferQueue(int partitionId) {
        m_partitionId = partitionId;
        // Partitions map onto the pool by modulo; with 4 executors, partitions 1 and 5 share
        // executor 1. A negative partition id gives a negative index, and array access then throws
        // ArrayIndexOutOfBoundsException.
        m_compressionExecutor = m_compressionPool[m_partitionId % m_compressionPool.length];
    }

    abstract public int getPartitionId();
    abstract public long getAcked();
    abstract public boolean isSynced();
    abstract public Mode getMode();
    abstract public long getTotalBytesInMem();
    abstract public long getTotalBytes();
    abstract public long getTotalBuffers();
    abstract public long getLastAckedDRId();
    abstract public long getLastQueuedDRId();
    abstract public long getTimestampFromLastAckedUniqueId();
    abstract public long getTimestampFromLastQueuedUniqueId();
    abstract public long getLastDurableSpUniqueId();
    abstract public long getLastDurableMpUniqueId();

    abstract public boolean isEmpty() throws IOException;

    abstract public void clear() throws IOException;

    abstract public void discard() throws IOException;

    abstract public void delete() throws IOException;


    abstract public void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException;

    /**
     * Pause on-going replication.
     */
    abstract public void pause();

    abstract public boolean add(InvocationBuffer.InvocationBufferSerializer ds);

    abstract public void setRecoveredDurableUniqueId();
    abstract public void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId);

    abstract public void resetToDRId(long drId);

    abstract public InvocationBuffer getToSend();

    abstract public void ack(long txnId);
    abstract public void scanPersistentLogWith(BinaryDeque.BinaryDequeTruncator ibCollector) throws IOException;

    abstract public long debugGetOldestAvailable();

    abstract public long getNextDrId();

    abstract public long getDelayNanos();
}
