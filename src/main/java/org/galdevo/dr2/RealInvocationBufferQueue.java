/*
 * Buffers DR invocation data for one partition on its way to one consumer cluster. Each added
 * buffer is first written to a persistent binary deque on the compression executor. A callback
 * then reads entries back into the in-memory to-send deque while in-memory bytes stay under a
 * threshold. getToSend moves the head buffer to the sent deque once its end unique ids are covered
 * by the last durable command-logged ids. ack and resetToDRId either release acknowledged buffers
 * from both deques or move unacknowledged sent buffers back for resending, and byte and buffer
 * counters are kept apart for memory and disk-only data. Storage open, close, offer and sync all
 * run under one lock, and a closed flag makes pending writes cancel.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;
import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFutureTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.galdevo.DRLogSegmentId;
import org.galdevo.StartAction;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.PersistentBinaryDeque;

/**
 * Buffer queue based on file-backed buffer queue
 */
public class RealInvocationBufferQueue extends InvocationBufferQueue {
    static final VoltLogger drLog = new VoltLogger("DR");
    /**
     * Limit on bytes held in memory, read once at class load from the DR_MEM_LIMIT system property
     * in megabytes; the default of 10 gives 10 * 1024 * 1024 = 10,485,760 bytes. It is static, so
     * the debug setter below changes it for every queue.
     */
    static long OVERFLOW_THRESHOLD = Integer.getInteger("DR_MEM_LIMIT", 10) * 1024 * 1024;
    private String m_drLogNonce = null; // nonce naming this queue's persistent DR log files
    private final File m_drLogDir;
    /**
     * Replaced by a fresh deque under the same nonce when clear() reopens storage, so callers must
     * not cache it.
     */
    BinaryDeque m_persistentStorage = null;
    /**
     * Read cursor named by m_cursorId; it is reopened together with the storage so that reads
     * always come from the current deque.
     */
    private BinaryDeque.BinaryDequeReader m_reader;
    private final int m_producerClusterId;

    /**
     * Built over the caller's callback queue; the compression callback for every write is
     * dispatched through it.
     */
    final ExecutorService m_compressionCallbackExecutor;
    final FutureCallback<Integer> m_compressionCallback;

    /**
     * Buffers handed out by getToSend but not yet acknowledged, oldest DR ID first; resetToDRId
     * moves entries from the tail back to m_toSend.
     */
    ArrayDeque<InvocationBuffer> m_sent = new ArrayDeque<>();
    /**
     * Buffers read back from disk and waiting to be handed out, in DR ID order; only its head is
     * ever offered by getToSend.
     */
    ArrayDeque<InvocationBuffer> m_toSend = new ArrayDeque<>();
    // Tracks the highest DR ID that we have been informed of from the consumer partition.
    // This is modified by the public ack() method.
    long m_ackPoint = -1;
    // Tracks the end DR ID of the last buffer released after an ack.
    long m_acked = -1;

    /**
     * Upper bounds used by getToSend: a buffer goes out only when both of its end unique ids are
     * at or below these values.
     */
    private long m_lastDurableSpUniqueId;
    private long m_lastDurableMpUniqueId;

    /**
     * Starts paused, so getToSend returns nothing until resetToDRId switches the queue to NORMAL.
     */
    Mode m_mode = Mode.PAUSED;
    /**
     * The memory counters cover buffers in m_sent and m_toSend; the disk-only counters cover
     * entries written but not yet read back. getTotalBytes and getTotalBuffers add the two kinds
     * together.
     */
    long m_bytesInMemory = 0;
    long m_bytesOnlyOnDisk = 0;
    long m_buffersInMemory = 0;
    long m_buffersOnlyOnDisk = 0;

    /**
     * Updated as buffers are released in removeBuffersBefore; m_maxQueuedSegmentId is updated in
     * add. clear() resets both.
     */
    final DRLogSegmentId.MutableBinaryLogInfo m_lastAckedSegmentId;
    final DRLogSegmentId.MutableBinaryLogInfo m_maxQueuedSegmentId;
    /**
     * Set only when the constructor finds existing files under a recover start action;
     * truncateLogForRestore then has to run before anything is loaded into memory.
     */
    boolean m_awaitingTruncation = false;
    final Object m_persistentStorageLock = new Object();
    /**
     * Volatile because write and sync tasks read it on executor threads after another thread has
     * closed the queue.
     */
    volatile boolean m_isClosed = false;
    /**
     * Cursor name of the form consumer-partition, for example consumer 2 and partition 5 give
     * "2-5".
     */
    private final String m_cursorId;


    /**
     * The file nonce joins producer, consumer, consumer nonce and partition with underscores; for
     * example 1, 2, "abc" and 5 give "1_2_abc_5". Opening storage may find files from an earlier
     * run, and the start action then decides whether they are kept for truncation, counted and
     * loaded, or deleted.
     */
    public RealInvocationBufferQueue(
            int producerClusterId, int partitionId, int consumerClusterId, String consumerNonce,
            long lastDurableSpUniqueId, long lastDurableMpUniqueId,
            StartAction startAction, File drLogDir, Queue<Runnable> callbackQueue, FutureCallback<Integer> compressionCallback)
    throws IOException {
        super(partitionId);

        assert (consumerClusterId != -1);
        assert (lastDurableSpUniqueId >= 0);
        assert (lastDurableMpUniqueId >= 0);
        m_lastDurableSpUniqueId = lastDurableSpUniqueId;
        m_lastDurableMpUniqueId = lastDurableMpUniqueId;
        m_lastAckedSegmentId = new DRLogSegmentId.MutableBinaryLogInfo();
        m_maxQueuedSegmentId = new DRLogSegmentId.MutableBinaryLogInfo();
        m_producerClusterId = producerClusterId;
        m_drLogDir = drLogDir;
        m_drLogNonce = String.valueOf(m_producerClusterId) + "_" +
                       String.valueOf(consumerClusterId) + "_" +
                       consumerNonce + "_" + Integer.toString(partitionId);
        m_compressionCallbackExecutor = CoreUtils.getQueueingExecutorService(callbackQueue);
        m_cursorId = consumerClusterId + "-" + partitionId;
        // Runs after each disk write. If the queue is still open, it first tries to move one
        // stored entry into m_toSend. Buffers covered by an ack that arrived before the read are
        // then dropped at once, and the written bytes are counted as disk-only.
        m_compressionCallback = new FutureCallback<Integer>() {

            @Override
            public void onSuccess(Integer result) {
                if (!m_isClosed) {
                    assert result >= 0;
                    if (fillSendQueueWithPersistentBuffer()) {
                        removeBuffersBefore(m_ackPoint);
                    }
                    m_buffersOnlyOnDisk++;
                    m_bytesOnlyOnDisk += result;
                }
                // The caller's callback receives every result, including -1 from a write that was
                // cancelled because the queue had closed.
                compressionCallback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable t) {
                compressionCallback.onFailure(t);
            }

        };

        m_persistentStorage = new PersistentBinaryDeque(m_drLogNonce, m_drLogDir, drLog);
        m_reader = m_persistentStorage.openForRead(m_cursorId);

        // On recover the early return leaves the files and counters untouched for
        // truncateLogForRestore. On rejoin the old entries are counted as disk-only, and on CREATE
        // they are wiped. In the non-recover cases the loop then loads entries until the memory
        // threshold is reached or the disk is drained.
        if (m_persistentStorage.initializedFromExistingFiles()) {
            if (startAction.doesRecover()) {
                m_awaitingTruncation = true;
                return;
            } else if (startAction.doesRejoin()) {
                // Account for the previous disk storage in the size count
                m_buffersOnlyOnDisk += m_persistentStorage.getNumObjects();
                m_bytesOnlyOnDisk += m_persistentStorage.sizeInBytes();
            } else if (startAction == StartAction.CREATE) {
                drLog.info("Clearing the pre-existing DR log data due to CREATE start action");
                clear();
            }
            while (fillSendQueueWithPersistentBuffer());
        }

        if (drLog.isDebugEnabled()) {
            drLog.debug("Last durable command logged (before init) for partition " + getPartitionId() +
                    " is SpUniqueId " +
                    UniqueIdGenerator.toShortString(lastDurableSpUniqueId) + " MpUniqueId " +
                    UniqueIdGenerator.toShortString(lastDurableMpUniqueId));
        }
    }

    /**
     * Deletes the files and reopens empty storage, so the queue stays usable; discard() closes
     * while keeping the files, and delete() closes and removes them.
     */
    @Override
    public void clear() throws IOException {
        clear(false, true);
    }

    @Override
    public void discard() throws IOException {
        clear(true, false);
    }

    @Override
    public void delete() throws IOException {
        clear(true, true);
    }

    /**
     * With close set, the storage is not reopened and m_isClosed is raised, which makes queued
     * write tasks cancel their serializers and sync tasks skip the fsync.
     */
    private void clear(boolean close, boolean delete) throws IOException {
        synchronized (m_persistentStorageLock) {
            if (m_persistentStorage != null) {
                if (delete) {
                    m_persistentStorage.closeAndDelete();
                }
                else {
                    m_persistentStorage.close();
                }
            }

            // Each in-memory buffer is discarded before the deques are emptied; all counters and
            // segment ids are then zeroed, because nothing remains in memory or on disk.
            for (InvocationBuffer ib : m_sent) {
                ib.discard();
            }
            m_sent.clear();
            for (InvocationBuffer ib : m_toSend) {
                ib.discard();
            }
            m_toSend.clear();

            m_bytesInMemory = 0;
            m_bytesOnlyOnDisk = 0;
            m_buffersInMemory = 0;
            m_buffersOnlyOnDisk = 0;

            m_lastAckedSegmentId.reset();
            m_maxQueuedSegmentId.reset();

            if (!close) {
                m_persistentStorage = new PersistentBinaryDeque(m_drLogNonce, m_drLogDir, drLog);
                m_reader = m_persistentStorage.openForRead(m_cursorId);
            }
            else {
                m_isClosed = true;
            }
        }
    }

    @Override
    public boolean add(final InvocationBuffer.InvocationBufferSerializer ds) {
        assert(m_persistentStorage != null);
        assert(ds != null);
        InvocationBuffer metadata = ds.metadata();
        if (metadata.endDRId() <= m_ackPoint) {
            return false;
        }

        if (drLog.isTraceEnabled()) {
            drLog.trace("Adding Buffer for partition " + getPartitionId() + ": " + ds.toString());
        }

        //Track max queued sequence number
        m_maxQueuedSegmentId.drId = metadata.endDRId();
        m_maxQueuedSegmentId.spUniqueId = Math.max(m_maxQueuedSegmentId.spUniqueId, metadata.endSpUniqueId());
        m_maxQueuedSegmentId.mpUniqueId = Math.max(m_maxQueuedSegmentId.mpUniqueId, metadata.endMpUniqueId());

        // The write runs on the compression executor under the storage lock and returns the byte
        // count from offer. If the queue has closed, it returns -1 after cancelling the
        // serializer.
        ListenableFutureTask<Integer> fut = ListenableFutureTask.create(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                synchronized (m_persistentStorageLock) {
                    if (m_isClosed) {
                        ds.cancel();
                        return -1;
                    }
                    return m_persistentStorage.offer(ds);
                }
            }
        });
        // The callback is registered before submission, so it fires even if the task finishes at
        // once.
        Futures.addCallback(fut, m_compressionCallback, m_compressionCallbackExecutor);
        m_compressionExecutor.submit(fut);
        return true;
    }

    /**
     * Reads one entry through the cursor; it returns null when nothing is left and also when the
     * read throws, after logging the error.
     */
    private InvocationBuffer loadBufferFromDisk() {
        InvocationBuffer buf = null;
        try {
            DBBPool.BBContainer bufContainer = m_reader.poll(PersistentBinaryDeque.UNSAFE_CONTAINER_FACTORY);

            if (bufContainer != null) {
                assert (bufContainer.b() != null);
                buf = new InvocationBuffer(bufContainer, true);

                if (drLog.isTraceEnabled()) {
                    drLog.trace("Buffer read from disk for partition " + getPartitionId() + ": " + buf.toString());
                }
            }
        }
        catch (IOException e) {
            drLog.error("Error retrieving invocation buffer from disk", e);
        }
        return buf;
    }

    /**
     * Returns true only when an entry was moved from disk into m_toSend, which lets callers loop
     * until it returns false. The threshold is checked before the read, so a single large buffer
     * can lift memory above the limit. At 10,485,760 bytes in memory with the default limit,
     * nothing is read.
     */
    private boolean fillSendQueueWithPersistentBuffer() {
        if (drLog.isDebugEnabled()) {
            drLog.debug("P" + getPartitionId() + " fillSendQueueWithPersistentBuffer called (bytesInMemory="
                    + m_bytesInMemory + " bytesOnDisk=" + m_bytesOnlyOnDisk + ")");
        }
        if (m_bytesInMemory >= OVERFLOW_THRESHOLD) {
            return false;
        }

        InvocationBuffer buf = loadBufferFromDisk();
        if (buf != null) {
            m_toSend.offer(buf);
            m_bytesOnlyOnDisk -= buf.size();
            m_buffersOnlyOnDisk--;
            m_bytesInMemory += buf.size();
            m_buffersInMemory++;
            return true;
        }
        return false;
    }

    @Override
    public void sync(final boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        // With nofsync there is nothing to sync, so the callback completes right away.
        if (nofsync) {
            if (syncCallback != null) {
                syncCallback.onSuccess(null);
            }
            return;
        }
        // The fsync runs on the compression executor after any writes submitted earlier, and is
        // skipped once closed. The callback runs on the same executor thread that finished the
        // task.
        ListenableFutureTask<Void> fut = ListenableFutureTask.create(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                synchronized (m_persistentStorageLock) {
                    if (!m_isClosed) {
                        m_persistentStorage.sync();
                    }
                }
                return null;
            }
        });
        Futures.addCallback(fut, syncCallback, CoreUtils.SAMETHREADEXECUTOR);
        m_compressionExecutor.submit(fut);
    }

    @Override
    public long debugGetOldestAvailable() {
        if (m_sent.size() > 0) {
            return m_sent.peekFirst().startDRId();
        } else if (m_toSend.size() > 0) {
            return m_toSend.peekFirst().startDRId();
        } else {
            return 0;
        }
    }

    @Override
    public void ack(long drId) {
        // The ack point only grows, so add() keeps rejecting anything at or below the highest ack
        // seen. Buffers are released only when nothing has been released yet or drId passes the
        // last released end; for example, with m_acked at 50, ack(40) removes nothing.
        m_ackPoint = Math.max(m_ackPoint, drId);
        if (DRLogSegmentId.isEmptyDRId(m_acked) || m_acked < drId) {
            if (drLog.isTraceEnabled() && m_sent.size() > 0) {
                drLog.trace("LAST SENT: " + m_sent.peekLast().toString());
            }
            if (drLog.isDebugEnabled()) {
                drLog.debug("Acking partition " + getPartitionId() + " with " + DRLogSegmentId.getDebugStringFromDRId(drId));
            }
            removeBuffersBefore(drId);
        }
    }

    /**
     * Sent buffers are released first, then waiting ones, each deque from its head.
     */
    void removeBuffersBefore(long drId) {
        removeBuffersBefore(m_sent, drId);
        removeBuffersBefore(m_toSend, drId);
    }

    /**
     * Pops buffers from the head while their end DR ID is at or below drId, stopping at the first
     * one beyond it. For example, with buffers ending at 10, 20 and 30 and drId 25, the first two
     * are released and m_acked becomes 20.
     */
    private void removeBuffersBefore(ArrayDeque<InvocationBuffer> que, long drId) {
        InvocationBuffer ib;
        while ((ib = que.peekFirst()) != null) {
            if (ib.endDRId() <= drId) {
                que.pollFirst();
                m_buffersInMemory--;
                m_bytesInMemory -= ib.size();
                // Copy the metadata out before ib is discarded below
                final long endDRId = ib.endDRId();
                final long endSpUniqueId = ib.endSpUniqueId();
                final long endMpUniqueId = ib.endMpUniqueId();
                ib.discard();

                // Each release frees memory, so one stored entry is pulled in. When this deque is
                // m_toSend, that entry joins the tail and can be released in the same pass.
                fillSendQueueWithPersistentBuffer();

                // The deque is in insertion order, so the last removed buffer
                // carries the highest acked DR ID.
                m_lastAckedSegmentId.drId = endDRId;
                m_lastAckedSegmentId.spUniqueId = Math.max(m_lastAckedSegmentId.spUniqueId, endSpUniqueId);
                m_lastAckedSegmentId.mpUniqueId = Math.max(m_lastAckedSegmentId.mpUniqueId, endMpUniqueId);
                m_acked = endDRId;
            } else {
                break;
            }
        }
    }

    @Override
    public void setRecoveredDurableUniqueId() {
        // Raises the durable unique ids to at least the highest ids queued so far; they never move
        // down here.
        if (m_maxQueuedSegmentId != null) {
            m_lastDurableSpUniqueId = Math.max(m_maxQueuedSegmentId.spUniqueId, m_lastDurableSpUniqueId);
            m_lastDurableMpUniqueId = Math.max(m_maxQueuedSegmentId.mpUniqueId, m_lastDurableMpUniqueId);
            if (drLog.isDebugEnabled()) {
                drLog.debug("Last durable transaction for partition " + getPartitionId() + " after recover is DR Seq Num " +
                        DRLogSegmentId.getDebugStringFromDRId(m_maxQueuedSegmentId.drId) +
                        " (SpUniqueId " + UniqueIdGenerator.toShortString(m_lastDurableSpUniqueId) +
                        " MpUniqueId " + UniqueIdGenerator.toShortString(m_lastDurableMpUniqueId) + ")");
            }
        }
    }

    @Override
    public void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId) {
        // Each durable id only moves up. For example, with durable ids (100, 50) and a call with
        // (90, 60), the Sp id stays at 100 and the Mp id becomes 60. Whenever either id rises, the
        // loop refills m_toSend up to the memory threshold.
        if (m_lastDurableSpUniqueId < spUniqueId) {
            m_lastDurableSpUniqueId = spUniqueId;
            if (m_lastDurableMpUniqueId < mpUniqueId) {
                if (drLog.isTraceEnabled()) {
                    drLog.trace("Last durable command logged for partition " + getPartitionId() +
                            " is SpUniqueId " + UniqueIdGenerator.toShortString(spUniqueId) +
                            " MpUniqueId " + UniqueIdGenerator.toShortString(mpUniqueId));
                }
                m_lastDurableMpUniqueId = mpUniqueId;
            }
            else {
                if (drLog.isTraceEnabled()) {
                    drLog.trace("Last durable command logged for partition " + getPartitionId() +
                            " is SpUniqueId " + UniqueIdGenerator.toShortString(spUniqueId));
                }
            }
            while (fillSendQueueWithPersistentBuffer());
        }
        else if (m_lastDurableMpUniqueId < mpUniqueId) {
            if (drLog.isTraceEnabled()) {
                drLog.trace("Last durable command logged for partition " + getPartitionId() +
                        " is MpUniqueId " + UniqueIdGenerator.toShortString(mpUniqueId));
            }
            m_lastDurableMpUniqueId = mpUniqueId;
            while (fillSendQueueWithPersistentBuffer());
        }
    }

    /**
     * Sets the Sp id directly, even downward, and does not refill the send queue.
     */
    public void debugForceCommandLoggedSpUniqueId(long spUniqueId) {
        m_lastDurableSpUniqueId = spUniqueId;
    }

    @Override
    public void resetToDRId(long drId) {
        if (drLog.isDebugEnabled()) {
            drLog.debug("Resetting partition " + getPartitionId() + " to " +
                    DRLogSegmentId.getSentinelOrSeqNumFromDRId(drId));
        }

        //Move buffers to reset queue
        m_mode = Mode.NORMAL;

        // Moves sent buffers that end after drId back to the front of m_toSend, newest first, so
        // their order is kept. For example, sent buffers ending at 10, 20 and 30 reset to 15 leave
        // m_sent with 10 and m_toSend starting 20, 30.
        while (m_sent.size() > 0 && m_sent.peekLast().endDRId() > drId) {
            InvocationBuffer buf = m_sent.pollLast();
            if (drLog.isTraceEnabled()) {
                drLog.trace("Resetting partition " + getPartitionId()
                        + " caused buffer to be moved from Sent Queue back to ToSend Queue: " + buf.toString());
            }
            m_toSend.offerFirst(buf);
        }

        // Maybe an empty queue has a sequence number already higher than acknowledged
        if (DRLogSegmentId.getSequenceNumberFromDRId(drId) >= 0) {
            ack(drId);
        }
    }

    @Override
    public InvocationBuffer getToSend() {
        // Returns null while paused or when nothing is in memory.
        if (m_mode == Mode.PAUSED) {
            return null;
        }

        if (m_toSend.size() == 0) {
            return null;
        }

        // only hand out the buffer once every command logged transaction in it
        // is durable
        InvocationBuffer buf = m_toSend.peekFirst();
        if (drLog.isDebugEnabled()) {
            drLog.debug("getToSend for partition " + getPartitionId() +
                    " Durable SpUniqueId=" + UniqueIdGenerator.toShortString(m_lastDurableSpUniqueId) +
                    " Durable MpUniqueId=" + UniqueIdGenerator.toShortString(m_lastDurableMpUniqueId) +
                    " Head " + buf);
        }
        // Only the head is considered, so one buffer whose end unique ids are not yet durable
        // holds back every buffer behind it. For example, with a durable Sp id of 100 and a head
        // ending at Sp id 101, the call returns null.
        if (buf != null && buf.endSpUniqueId() <= m_lastDurableSpUniqueId &&
                           buf.endMpUniqueId() <= m_lastDurableMpUniqueId) {
            m_sent.offer(buf);
            m_toSend.poll();
            return buf;
        }
        return null;
    }

    @Override
    public void pause() {
        m_mode = Mode.PAUSED;
    }

    @Override
    public boolean isEmpty() throws IOException {
        // Unread entries on disk make the queue non-empty even when both in-memory deques are
        // empty.
        if (m_persistentStorage != null && !m_reader.isEmpty()) {
            return false;
        } else {
            return m_toSend.isEmpty() && m_sent.isEmpty();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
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
        // Start DR ID of the oldest buffer in memory, looking at m_sent before m_toSend, or
        // QUEUE_EMPTY when neither holds anything.
        Iterator<InvocationBuffer> sentIterator = m_sent.iterator();
        if (sentIterator.hasNext()) {
            InvocationBuffer ib = sentIterator.next();
            return ib.startDRId();
        }
        Iterator<InvocationBuffer> toSendIterator = m_toSend.iterator();
        if (toSendIterator.hasNext()) {
            InvocationBuffer ib = toSendIterator.next();
            return ib.startDRId();
        }
        return QUEUE_EMPTY;
    }

    @Override
    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public long getAcked() {
        return m_acked;
    }

    @Override
    public boolean isSynced() {
        // Reports true regardless of whether a sync has run.
        return true;
    }

    @Override
    public Mode getMode() {
        return m_mode;
    }

    @Override
    public long getTotalBytesInMem() {
        return m_bytesInMemory;
    }

    @Override
    public long getTotalBytes() {
        // Adds bytes held in memory to bytes written but not yet read back, so each buffer is
        // counted once.
        return m_bytesInMemory + m_bytesOnlyOnDisk;
    }

    @Override
    public long getTotalBuffers() {
        return m_buffersInMemory + m_buffersOnlyOnDisk;
    }

    @Override
    public long getLastAckedDRId() {
        // DR ID of the last released buffer, or -1 when no segment id is held.
        if (m_lastAckedSegmentId != null) {
            return m_lastAckedSegmentId.drId;
        } else {
            return -1;
        }
    }

    @Override
    public long getLastQueuedDRId() {
        // End DR ID of the most recently added buffer, or -1 when no segment id is held.
        if (m_maxQueuedSegmentId != null) {
            return m_maxQueuedSegmentId.drId;
        } else {
            return -1;
        }
    }

    @Override
    public long getTimestampFromLastAckedUniqueId() {
        // Extracts a timestamp from each last-acked unique id and returns the later of the two.
        long lastAckedSpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(m_lastAckedSegmentId.spUniqueId);
        long lastAckedMpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(m_lastAckedSegmentId.mpUniqueId);
        return Math.max(lastAckedSpTimestamp, lastAckedMpTimestamp);
    }

    @Override
    public long getTimestampFromLastQueuedUniqueId() {
        // Same as above, but for the highest unique ids queued by add().
        long lastQueuedSpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(m_maxQueuedSegmentId.spUniqueId);
        long lastQueuedMpTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(m_maxQueuedSegmentId.mpUniqueId);
        return Math.max(lastQueuedSpTimestamp, lastQueuedMpTimestamp);
    }

    @Override
    public long getLastDurableSpUniqueId() {
        return m_lastDurableSpUniqueId;
    }

    @Override
    public long getLastDurableMpUniqueId() {
        return m_lastDurableMpUniqueId;
    }

    @Override
    public void scanPersistentLogWith(BinaryDeque.BinaryDequeTruncator ibCollector) throws IOException{
        // Passes every stored entry to the given truncator without touching the counters or the
        // durable ids.
        m_persistentStorage.parseAndTruncate(ibCollector);
    }

    /**
     * Truncate binary log for restoring from a snapshot
     *
     * @param snapshotRestoreSequenceNumber last DR ID to keep; negative clears the whole log
     * @throws Exception
     */
    void truncateLogForRestore(long snapshotRestoreSequenceNumber) throws Exception {
        // Precondition: the constructor found existing files under a recover start action. A
        // negative sequence number wipes the whole log. Otherwise every stored entry is cut back
        // to the given DR ID, and the disk-only counters are rebuilt from what remains.
        assert m_awaitingTruncation;

        if (snapshotRestoreSequenceNumber < 0) {
            clear();
        } else {
            if (drLog.isDebugEnabled()) {
                drLog.debug("Truncating all dr transactions for partition " + getPartitionId() +
                        " after drId " + snapshotRestoreSequenceNumber);
            }

            // Adds the size of each entry the truncator rewrites to the disk-only byte count.
            PersistentBinaryDeque.DeferredSerializationTruncatorResponse.Callback cb =
                    new PersistentBinaryDeque.DeferredSerializationTruncatorResponse.Callback() {
                @Override
                public void bytesWritten(int bytes) {
                    m_bytesOnlyOnDisk += bytes;
                }
            };
            // The parse method shown here declares no checked exceptions, so any failure is kept
            // here and rethrown once parseAndTruncate returns.
            final AtomicReference<Exception> errorRef = new AtomicReference<>();

            m_persistentStorage.parseAndTruncate(new BinaryDeque.BinaryDequeTruncator() {

                @Override
                public BinaryDeque.TruncatorResponse parse(DBBPool.BBContainer bb) {
                    try {
                        // The remaining size is taken before truncation, because an entry kept
                        // whole is counted at its original size.
                        int inputBufSize = bb.bDR().remaining();
                        InvocationBufferTruncator.TruncationResult retval =
                                InvocationBufferTruncator.truncateToSequenceNumber(bb, snapshotRestoreSequenceNumber, cb);

                        assert retval != null;
                        // A non-null id from the truncation result becomes the new durable id, and
                        // it is asserted to rise above the current one.
                        Long endSpUniqueId = retval.spUniqueId;
                        Long endMpUniqueId = retval.mpUniqueId;
                        if (endSpUniqueId != null) {
                            assert endSpUniqueId > m_lastDurableSpUniqueId;
                            m_lastDurableSpUniqueId = endSpUniqueId;
                        }
                        if (endMpUniqueId != null) {
                            assert endMpUniqueId > m_lastDurableMpUniqueId;
                            m_lastDurableMpUniqueId = endMpUniqueId;
                        }
                        // There was no truncation response, so retain the complete input size
                        if (retval.truncatorResponse == null) {
                            m_bytesOnlyOnDisk += inputBufSize;
                        }
                        return retval.truncatorResponse;
                    }
                    catch (Exception e) {
                        errorRef.set(e);
                    }

                    return null;
                }

            });

            // Only the last failure stored is rethrown; the counters and the awaiting flag are
            // then left as they were.
            Exception e = errorRef.get();
            if (e != null) {
                throw e;
            }

            // The buffer count is taken from the cursor after truncation, matching the entries
            // that survived.
            m_buffersOnlyOnDisk += m_reader.getNumObjects();
        }
        while (fillSendQueueWithPersistentBuffer()) {};
        // Cleared only after the send queue has been loaded from the truncated log.
        m_awaitingTruncation = false;
    }

    /**
     * Changes the limit for every queue in the process, and it takes effect on the next refill
     * check.
     */
    static void debugOverrideMemoryThreashold(long newMemThreshold) {
        OVERFLOW_THRESHOLD = newMemThreshold;
    }

    static long debugGetMemoryThreashold() {
        return OVERFLOW_THRESHOLD;
    }

    @Override
    public long getDelayNanos() {
        // Always reports -1.
        return -1;
    }

}
