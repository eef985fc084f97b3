package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;
import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFutureTask;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.DRLogSegmentId;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.PersistentBinaryDeque;
import org.galdevo.utils.VoltFile;
import org.galdevo.utils.VoltTrace;

/**
 * Wrapper for PBD(s) associated with a DRPartitionStream's binary logs
 */
class DRBinaryLogDataWriter implements DRPartitionStreamWriter {
    private static final VoltLogger drLog = new VoltLogger("DR");

    /**
     * Guards the deque reference and the closed flag, so a write or sync never runs against a
     * closed or replaced deque.
     */
    private final Object m_persistentStorageLock = new Object();
    private PersistentBinaryDeque<?> m_persistentStorage = null;

    private volatile boolean m_isClosed = false;

    // Back reference to the DRPartitionStream this object belongs to
    private final DRPartitionStream m_partitionStream;

    // Cached ref to compression executor service
    private final ExecutorService m_compressionExecutor;

    // Contains the max of values actually queued for compression
    private final DRLogSegmentId.MutableBinaryLogInfo m_maxQueuedSegmentId = new DRLogSegmentId.MutableBinaryLogInfo();

    // Handler for queued compression task completions
    private final ExecutorService m_compressionCallbackExecutor;
    private FutureCallback<Integer> m_compressionCallback;
    private DRPartitionStreamStats m_partitionStreamStats;

    DRBinaryLogDataWriter(DRPartitionStream partitionStream, PersistentBinaryDeque<?> persistentStorage,
                           Queue<Runnable> callbackQueue, DRPartitionStreamStats partitionStreamStats) {
        m_partitionStream = partitionStream;
        m_persistentStorage = persistentStorage;
        m_compressionExecutor = DRProducer.getCompressionExecutor(partitionStream.getPartitionId());
        // Completion callbacks are queued onto callbackQueue and run only when that queue is
        // drained, not on the compression thread.
        m_compressionCallbackExecutor = CoreUtils.getQueueingExecutorService(callbackQueue);
        m_partitionStreamStats = partitionStreamStats;
    }

    @Override
    public int getPartitionId() { return m_partitionStream.getPartitionId(); }

    void setCompressionCallback(FutureCallback<Integer> compressionCallback) {
        this.m_compressionCallback = compressionCallback;
    }

    /**
     * Check if backing PBD is empty
     * @return <b>true</b> if the PBD is empty, <b>false</b> if not
     * @throws IOException
     */
    @Override
    public boolean isEmpty() throws IOException {
        synchronized (m_persistentStorageLock) {
            // The first element of the pair is the buffer count.
            return (int) m_persistentStorage.getBufferCountAndSize().getFirst() == 0;
        }
    }

    /**
     * Schedule an fsync if requested, and add a callback to a Future Task
     * @param nofsync If <b>true</b> don't fsync
     * @param syncCallback the callback to fire on completion
     * @throws IOException
     */
    @Override
    public void sync(final boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        ListenableFutureTask<Void> fut = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (!nofsync) {
                    synchronized (m_persistentStorageLock) {
                        // If nofsync is set or the writer is closed, the task still completes with
                        // null, so syncCallback always fires.
                        if (!m_isClosed) {
                            m_persistentStorage.sync();
                        }
                    }
                }
                return null;
            }
        });
        // The sync callback runs on whichever thread finishes the task.
        Futures.addCallback(fut, syncCallback, CoreUtils.SAMETHREADEXECUTOR);
        // Always want to submit it to the compression thread
        m_compressionExecutor.submit(fut);
    }

    /**
     * Update the last queued IDs
     * The DR ID is taken as given, while the SP and MP unique IDs keep the largest values seen.
     * @param drId DR ID to set
     * @param spUniqueId SP unique ID to set
     * @param mpUniqueId MP unique ID to set
     */
    @Override
    public void setLastQueuedTxn(long drId, long spUniqueId, long mpUniqueId) {
        // The DR ID is overwritten and can move backwards. The unique IDs only ever grow.
        m_maxQueuedSegmentId.drId = drId;
        m_maxQueuedSegmentId.spUniqueId = Math.max(m_maxQueuedSegmentId.spUniqueId, spUniqueId);
        m_maxQueuedSegmentId.mpUniqueId = Math.max(m_maxQueuedSegmentId.mpUniqueId, mpUniqueId);
    }

    /**
     * Setup and add a compression/write task to the BinaryLog's PBD
     * @param ds the buffer to write
     * @return <b>true</b>  if successful, <b>false</b> if not
     */
    @Override
    public boolean add(final InvocationBuffer.InvocationBufferSerializer ds) {
        // Catalog update events are skipped while the integrity check is still pending
        if (ds.metadata().type() == InvocationBuffer.Type.EVENT
            && m_partitionStream.isAwaitingIntegrityCheck()
            && ds.metadata().event().m_type == ExecutionEngine.EventType.CATALOG_UPDATE) {
            if (drLog.isDebugEnabled()) {
                drLog.debug("BinaryLogWriter for P" + getPartitionId() + " is ignoring CATALOG UPDATE EVENT before integrity check");
            }
            // A false result means the buffer was neither queued nor counted in the last queued
            // IDs.
            return false;
        }
        if (drLog.isDebugEnabled() && m_partitionStream.isAwaitingIntegrityCheck()) {
            drLog.debug("Got Invocation Buffer[" + ds.metadata() + "] before integrity check was performed");
        }

        if (drLog.isTraceEnabled()) {
            drLog.trace("Adding Buffer for P" + getPartitionId() + ": " + ds.toString());
        }

        // Always set the lastQueuedTxn.
        InvocationBuffer metadata = ds.metadata();
        // These IDs are updated before the write task runs, so they can reflect buffers not yet on
        // disk.
        setLastQueuedTxn(metadata.endDRId(), metadata.endSpUniqueId(), metadata.endMpUniqueId());

        ListenableFutureTask<Integer> fut = ListenableFutureTask.create(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                synchronized (m_persistentStorageLock) {
                    if (m_isClosed) {
                        // When the writer is closed, the buffer is cancelled and -1 reaches the
                        // callback instead of a byte count.
                        ds.cancel();
                        return -1;
                    }

                    VoltTrace.TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
                    if (traceLog != null) {
                        traceLog.add(() -> VoltTrace.beginDuration("writeBinLog",
                                "partition", getPartitionId(),
                                "startDRID", DRLogSegmentId.getDebugStringFromDRId(metadata.startDRId()),
                                "endDRID", DRLogSegmentId.getDebugStringFromDRId(metadata.endDRId()),
                                "lastSpUniqueId", UniqueIdGenerator.toShortString(metadata.endSpUniqueId()),
                                "lastMpUniqueId", UniqueIdGenerator.toShortString(metadata.endMpUniqueId())));
                    }

                    // offer returns the number of bytes written, which is added to the on-disk
                    // stats.
                    int written = m_persistentStorage.offer(ds);
                    m_partitionStreamStats.incOnDisk(written);

                    if (traceLog != null) {
                        traceLog.add(VoltTrace::endDuration);
                    }
                    return written;
                }
            }
        });

        // The compression callback must be set before the first add, because Guava rejects a null
        // callback.
        Futures.addCallback(fut, m_compressionCallback, m_compressionCallbackExecutor);

        m_compressionExecutor.submit(fut);
        return true;
    }

    /**
     * Scan through the PBD and truncate segments with the provided truncator.
     * @param ibCollector the truncator to use
     * @throws IOException
     */
    @Override
    public void scanPersistentLogWith(BinaryDeque.BinaryDequeTruncator ibCollector) throws IOException {
        m_persistentStorage.parseAndTruncate(ibCollector);
    }

    /**
     * @return the most recent DR ID queued for processing
     */
    @Override
    public long getLastQueuedDRId() {
        if (m_maxQueuedSegmentId != null) {
            return m_maxQueuedSegmentId.drId;
        }
        return -1;
    }


    /**
     * Gets the max timestamp from the most recently queued single and multi-partition Ids.
     *
     * @return The max timestamp from the most recently queued single and multi-partition Ids
     */
    @Override
    public long getTimestampFromLastQueuedUniqueId() {
        // Each unique ID's timestamp is extracted separately, and the later of the two is
        // returned.
        long lastQueuedSpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(m_maxQueuedSegmentId.spUniqueId);
        long lastQueuedMpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(m_maxQueuedSegmentId.mpUniqueId);
        return Math.max(lastQueuedSpTimestamp, lastQueuedMpTimestamp);
    }

    public PersistentBinaryDeque<?> getPersistentBinaryDeque() {
        return m_persistentStorage;
    }

    PersistentBinaryDeque<?> resetPersistentStorage(String pbdNonce, VoltFile drLogDir) throws IOException {
        // This local shadows the field and only carries the new deque out of the locked block.
        PersistentBinaryDeque m_persistentStorage;
        synchronized (m_persistentStorageLock) {
            // The old deque is deleted before its replacement is built. Both steps happen under
            // the lock, so a queued task sees either the old deque or the new one.
            this.m_persistentStorage.closeAndDelete();
            this.m_persistentStorage = PersistentBinaryDeque.builder(pbdNonce, drLogDir, drLog)
                    .build();
            m_persistentStorage = this.m_persistentStorage;
        }
        return m_persistentStorage;
    }

    /**
     * Mark the writer closed. Any new attempts to add buffers will not perform any work (other than
     * cancelling the buffer)
     */
    public void close() {
        synchronized (m_persistentStorageLock) {
            // Setting the flag under the lock lets a write already in progress finish. Tasks that
            // start later cancel their buffers.
            m_isClosed = true;
        }
    }

    DRLogSegmentId.MutableBinaryLogInfo getMaxQueuedSegmentId() {
        // Returns the live mutable object, not a copy.
        return m_maxQueuedSegmentId;
    }
}
