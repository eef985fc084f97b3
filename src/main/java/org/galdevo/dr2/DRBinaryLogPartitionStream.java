/*
 * Keeps one partition's DR log in a PersistentBinaryDeque: a single writer appends serialized
 * invocation buffers, and each consumer cluster gets its own reader over the same deque instance.
 * The stream also tracks the last command-logged SP and MP unique ids, which only ever grow
 * through updateLastCommandLoggedUniqueIds, and it tells every reader when either id advances. Log
 * files already on disk are kept only for RECOVER or REJOIN starts, and they stay flagged until
 * truncateLogForRestore, performIntegrityCheck or clear runs. clear() makes the writer build a
 * replacement deque, and it then hands that deque to every reader.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.Pair;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ProducerDRGateway;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PersistentBinaryDeque;
import org.galdevo.utils.VoltFile;

/**
 * Holds state that is shared with its readers: the current deque, the durable unique ids and the
 * reader map, through which compression results and id updates fan out.
 */
class DRBinaryLogPartitionStream implements DRPartitionStream {

    private static final VoltLogger drLog = new VoltLogger("DR");

    private final int m_partitionId;
    private final byte m_producerClusterId;
    private final ProducerDRGateway.Mode m_mode;

    private long m_lastDurableSpUniqueId;
    private long m_lastDurableMpUniqueId;
    /**
     * -1 means no handle has been recorded yet, so the first handle that is zero or above replaces
     * it.
     */
    private long m_lastTruncationHandle = -1L;

    private final File m_drLogDir;
    /**
     * Fixed cursor id, so at most one placeholder cursor can be open at once.
     */
    private static final String SNAPSHOT_PLACEHOLDER_CURSOR_ID = "snapshot_placeholder";
    private BinaryDequeReader<?> m_snapshotPlaceholder;
    /**
     * Keyed by consumer cluster id, so there is at most one reader per consumer.
     */
    private final Map<Byte, DRBinaryLogPartitionStreamReader> m_readers = new HashMap<>();
    private final DRBinaryLogDataWriter m_writer;

    /**
     * Not final because clear() replaces it, and then every reader is handed the new instance.
     */
    private PersistentBinaryDeque<?> m_pbd;
    private final String m_pbdNonce;

    private DRPartitionStreamStats m_partitionStreamStats;

    /**
     * Set only when the deque was built from existing files in RECOVER or REJOIN mode;
     * truncateLogForRestore, performIntegrityCheck and clear reset it.
     */
    private boolean m_awaitingIntegrityCheck;

    /**
     * Collects results across all the parse calls of one truncation pass: the total bytes kept and
     * the highest SP and MP unique ids seen.
     */
    private final class TruncationResponseCallback implements PersistentBinaryDeque.DeferredSerializationTruncatorResponse.Callback {
        /**
         * -1 remains when no buffer reports an id of that kind; passing -1 to
         * updateLastCommandLoggedUniqueIds then changes nothing while the stored ids are
         * non-negative.
         */
        private long m_spUniqueId = -1;
        private long m_mpUniqueId = -1;
        private long m_bytesWritten;

        @Override
        public void bytesWritten(int bytes) {
            m_bytesWritten += bytes;
        }

        /**
         * Keeps the running maximum, and a null means the buffer carried no id of that kind. For
         * example, SP ids 5 and then 3 leave m_spUniqueId at 5.
         */
        void setUniqueIds(Long spUniqueId, Long mpUniqueId) {
            if (spUniqueId != null) {
                if (m_spUniqueId < spUniqueId) {
                    m_spUniqueId = spUniqueId;
                }
            }
            if (mpUniqueId != null) {
                if (m_mpUniqueId < mpUniqueId) {
                    m_mpUniqueId = mpUniqueId;
                }
            }
        }
    }

    DRBinaryLogPartitionStream(int partitionId, byte producerClusterId, ProducerDRGateway.Mode mode, long lastDurableSpUniqueId,
            long lastDurableMpUniqueId, LinkedBlockingQueue<Runnable> taskQueue, File drLogDir,
            FutureCallback<Integer> callback
    ) throws IOException {
        m_partitionId = partitionId;
        m_producerClusterId = producerClusterId;
        m_mode = mode;

        assert(lastDurableSpUniqueId >= 0L);
        assert(lastDurableMpUniqueId >= 0L);

        m_lastDurableSpUniqueId = lastDurableSpUniqueId;
        m_lastDurableMpUniqueId = lastDurableMpUniqueId;
        if (drLog.isDebugEnabled()) {
            drLog.debug("Last durable command logged (before init) for P" + m_partitionId + " is SpUniqueId "
                    + UniqueIdGenerator.toShortString(lastDurableSpUniqueId) + " MpUniqueId "
                    + UniqueIdGenerator.toShortString(lastDurableMpUniqueId));
        }

        m_drLogDir = drLogDir;
        m_snapshotPlaceholder = null;
        // This nonce names this partition's deque files in drLogDir, and clear() reuses it so the
        // replacement deque lands in the same place.
        m_pbdNonce = DRProducer.createPBDNonce(m_producerClusterId, m_partitionId);
        m_pbd = PersistentBinaryDeque.builder(m_pbdNonce, new VoltFile(drLogDir.getAbsolutePath()), drLog).build();
        // A fresh empty directory skips this block, so the flag stays false and no integrity check
        // is pending.
        if (m_pbd.initializedFromExistingFiles()) {
            if (m_mode == ProducerDRGateway.Mode.RECOVER || m_mode == ProducerDRGateway.Mode.REJOIN) {
                m_awaitingIntegrityCheck = true;
            } else {
                drLog.info("Clearing the pre-existing DR log data due to CREATE/JOIN start action");
                // CREATE and JOIN cannot reuse old data, so the files are deleted and an empty
                // deque with the same nonce and directory is built in their place.
                m_pbd.closeAndDelete();
                m_pbd = PersistentBinaryDeque.builder(m_pbdNonce, new VoltFile(m_drLogDir.getAbsolutePath()), drLog).build();
            }
        }
        // Statistics start from whatever the deque holds after construction, which includes
        // retained buffers in the RECOVER and REJOIN case.
        Pair<Integer,Long> countAndSize = m_pbd.getBufferCountAndSize();
        m_partitionStreamStats = new DRPartitionStreamStats(countAndSize.getFirst(), countAndSize.getSecond());
        m_writer = new DRBinaryLogDataWriter(this, m_pbd, taskQueue, m_partitionStreamStats);
        // Each compression result goes first to every reader registered at that moment and then to
        // the caller's callback; readers added later only see later results.
        m_writer.setCompressionCallback(new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
                    reader.getCompressionCallback().onSuccess(result);
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable t) {
                for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
                    reader.getCompressionCallback().onFailure(t);
                }
                callback.onFailure(t);
            }
        });
    }

    @Override
    public DRPartitionStreamReader addDRStreamReader(byte consumerClusterId, long consumerCreationId) throws IOException {
        // A duplicate consumer id throws, and the existing reader is left in place.
        if (m_readers.containsKey(consumerClusterId)) {
            throw new RuntimeException("DRPartitionStreamReader was already set up for consumer cluster " + consumerClusterId);
        }
        DRBinaryLogPartitionStreamReader reader =
                new DRBinaryLogPartitionStreamReader(m_producerClusterId, m_partitionId, consumerClusterId, consumerCreationId, this, m_pbd);
        m_readers.put(consumerClusterId, reader);
        return reader;
    }

    // Need to keep this resource open for now to prevent truncation
    public void addSyncSnapshotPlaceholder() throws IOException {
        // Calling this twice without a removal in between throws instead of opening a second
        // cursor.
        if (m_snapshotPlaceholder != null) {
            throw new RuntimeException("A sync snapshot placeholder cursor was already added");
        }
        m_snapshotPlaceholder = m_pbd.openForRead(SNAPSHOT_PLACEHOLDER_CURSOR_ID);
    }

    public void removeSyncSnapshotPlaceholder() {
        // Does nothing when no placeholder is open, so it is safe to call repeatedly.
        if (m_snapshotPlaceholder != null) {
            m_pbd.closeCursor(SNAPSHOT_PLACEHOLDER_CURSOR_ID, true);
            m_snapshotPlaceholder = null;
        }
    }

    @Override
    public boolean removeDRStreamReader(byte consumerClusterId) {
        // Returns true whenever no readers remain, which includes removing an unknown id when the
        // map is already empty.
        DRBinaryLogPartitionStreamReader reader = m_readers.remove(consumerClusterId);
        if (reader != null) {
            reader.discard();
        }
        return m_readers.isEmpty();
    }

    @Override
    public boolean hasNoDRStreamReader() {
        return m_readers.isEmpty();
    }

    @Override
    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public DRBinaryLogPartitionStreamReader getDRStreamReader(byte consumerClusterId) {
        return m_readers.get(consumerClusterId);
    }

    @Override
    public DRBinaryLogDataWriter getDRStreamWriter() {
        return m_writer;
    }

    PersistentBinaryDeque<?> getPersistentBinaryDeque() {
        return m_pbd;
    }

    @Override
    public boolean add(InvocationBuffer.InvocationBufferSerializer serializer) {
        return m_writer.add(serializer);
    }

    @Override
    public void setRecoveredDurableUniqueId() {
        // Takes the maximum of the highest queued segment ids and the stored ids, so a recovery
        // never lowers them. For example, a queued SP id of 120 against a stored 100 gives 120.
        DRLogSegmentId.MutableBinaryLogInfo maxQueuedSegmentId = m_writer.getMaxQueuedSegmentId();
        m_lastDurableSpUniqueId = Math.max(maxQueuedSegmentId.spUniqueId, m_lastDurableSpUniqueId);
        m_lastDurableMpUniqueId = Math.max(maxQueuedSegmentId.mpUniqueId, m_lastDurableMpUniqueId);
        if (drLog.isDebugEnabled()) {
            drLog.debug("Last durable transaction for P" + m_partitionId + " after recover is DR Seq Num "
                    + DRLogSegmentId.getDebugStringFromDRId(maxQueuedSegmentId.drId)
                    + " (SpUniqueId " + UniqueIdGenerator.toShortString(m_lastDurableSpUniqueId)
                    + " MpUniqueId " + UniqueIdGenerator.toShortString(m_lastDurableMpUniqueId) + ")");
        }
    }

    @Override
    public void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId) {
        // SP and MP are compared separately, but the readers are notified once if either one rose.
        // Stored (10,20) and a call with (12,15) gives SP 12 with MP still 20 and notifies; a call
        // with (9,25) then raises only MP; a call with (9,15) does nothing.
        if (m_lastDurableSpUniqueId < spUniqueId) {
            m_lastDurableSpUniqueId = spUniqueId;
            if (m_lastDurableMpUniqueId < mpUniqueId) {
                if (drLog.isTraceEnabled()) {
                    drLog.trace("Last durable command logged for P" + m_partitionId + " is SpUniqueId "
                            + UniqueIdGenerator.toShortString(spUniqueId) + " MpUniqueId "
                            + UniqueIdGenerator.toShortString(mpUniqueId));
                }
                m_lastDurableMpUniqueId = mpUniqueId;
            } else {
                if (drLog.isTraceEnabled()) {
                    drLog.trace("Last durable command logged for P" + m_partitionId + " is SpUniqueId "
                            + UniqueIdGenerator.toShortString(spUniqueId));
                }
            }
            for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
                reader.notifyOfUpdatedLastCommandLoggedUniqueIds();
            }
        } else if (m_lastDurableMpUniqueId < mpUniqueId) {
            if (drLog.isTraceEnabled()) {
                drLog.trace("Last durable command logged for P" + m_partitionId + " is MpUniqueId "
                        + UniqueIdGenerator.toShortString(mpUniqueId));
            }
            m_lastDurableMpUniqueId = mpUniqueId;
            for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
                reader.notifyOfUpdatedLastCommandLoggedUniqueIds();
            }
        }
    }

    @Override
    public void advanceTruncationHandle(long truncationHandle) {
        // The handle only moves forward; an equal or smaller value is ignored silently.
        if(m_lastTruncationHandle < truncationHandle) {
            long previousTruncationHandle = m_lastTruncationHandle;
            m_lastTruncationHandle = truncationHandle;
            if (drLog.isTraceEnabled()) {
                drLog.trace("Advances truncationHandle " + " from " + previousTruncationHandle + " to " + truncationHandle);
            }
        }
    }

    @Override
    public long getLastDurableSpUniqueId() {
        return m_lastDurableSpUniqueId;
    }

    @Override
    public long getLastDurableMpUniqueId() {
        return m_lastDurableMpUniqueId;
    }

    public long getLastTruncationHandle() {
        return m_lastTruncationHandle;
    }

    public DRPartitionStreamStats getPartitionStreamStats() {
        return m_partitionStreamStats;
    }

    /**
     * Skips the forward-only check that updateLastCommandLoggedUniqueIds applies, and does not
     * notify the readers.
     */
    void debugForceCommandLoggedSpUniqueId(long spUniqueId) {
        m_lastDurableSpUniqueId = spUniqueId;
    }

    @Override
    public void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        m_writer.sync(nofsync, syncCallback);
    }

    @Override
    public void truncateLogForRestore(final Long snapshotRestoreSequenceNumber) throws Exception {
        // Does nothing unless the flag is set, so the truncation runs at most once, and only over
        // data kept from a RECOVER or REJOIN start.
        if (!isAwaitingIntegrityCheck()) {
            return;
        }

        // Without a restore sequence number, or in REJOIN mode, the data is only scanned, never
        // truncated.
        if ((snapshotRestoreSequenceNumber == null) || (m_mode != ProducerDRGateway.Mode.RECOVER)) {
            performIntegrityCheck();
            return;
        }
        // Discard all the data to the right of this sequence number
        if (snapshotRestoreSequenceNumber < 0) {
            // A negative sequence number drops the whole log through clear(), and the readers are
            // then refilled by the loop below.
            clear();
        } else {
            // The id the truncator compares against combines the producer cluster id and the
            // restore sequence number.
            final long truncationDRId =
                    DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, snapshotRestoreSequenceNumber);
            if (drLog.isDebugEnabled()) {
                drLog.debug("Truncating all dr transactions for P" + m_partitionId
                        + " after drId " + snapshotRestoreSequenceNumber);
            }

            // An exception cannot leave parse(), so it is stored here and rethrown once
            // parseAndTruncate returns; after the first error, every remaining buffer gets a null
            // response.
            final AtomicReference<Exception> errorRef = new AtomicReference<>();
            final TruncationResponseCallback dsCallback = new TruncationResponseCallback();
            m_pbd.parseAndTruncate(new BinaryDeque.BinaryDequeTruncator() {

                @Override
                public BinaryDeque.TruncatorResponse parse(DBBPool.BBContainer bb) {
                    if (errorRef.get() != null) {
                        return null;
                    }

                    try {
                        // The size is read before the truncator consumes the buffer, so an
                        // untouched buffer can still be counted in full.
                        final int inputBufSize = bb.bDR().remaining();
                        final InvocationBufferTruncator.TruncationResult retval = InvocationBufferTruncator.truncateToDRId(
                                bb, truncationDRId, dsCallback);
                        assert (retval != null);
                        dsCallback.setUniqueIds(retval.spUniqueId, retval.mpUniqueId);
                        // A null response keeps the buffer unchanged, so its whole input size
                        // counts as written; a truncated buffer's bytes come only through
                        // dsCallback.
                        if (retval.truncatorResponse == null) {
                            dsCallback.bytesWritten(inputBufSize);
                        }
                        return retval.truncatorResponse;
                    } catch (Exception e) {
                        errorRef.set(e);
                        return null;
                    }
                }
            });

            // Cleared before the error is rethrown, so a failed truncation is not tried again on a
            // later call.
            m_awaitingIntegrityCheck = false;
            Exception e = errorRef.get();
            if (e != null) {
                throw e;
            }

            int numPBDObjects = m_pbd.getBufferCountAndSize().getFirst();
            // The statistics are reset to the buffers and bytes that remain after truncation,
            // replacing the counts taken at construction.
            m_partitionStreamStats.set(numPBDObjects, dsCallback.m_bytesWritten);
            // Raises the durable ids to the highest ids left in the truncated log; the -1 defaults
            // leave them unchanged.
            updateLastCommandLoggedUniqueIds(dsCallback.m_spUniqueId, dsCallback.m_mpUniqueId);
            // The writer continues numbering from the truncation point and the surviving unique
            // ids.
            m_writer.setLastQueuedTxn(truncationDRId, dsCallback.m_spUniqueId, dsCallback.m_mpUniqueId);
        }

        // reset all the matching cursors
        for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
            // The deque has changed underneath the readers, so each one refills its send queue
            // from the persisted buffers.
            reader.fillAllSendQueueWithPersistentBuffer();
        }
    }

    @Override
    public void close() throws IOException {
        // The writer closes first, so it stops using the deque before the deque itself is closed.
        m_writer.close();
        m_pbd.close();
        for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
            reader.discard();
        }
    }

    @Override
    public void clear() throws IOException {
        // Builds a new VoltFile from the stored directory path each time, the same way the
        // constructor builds one.
        VoltFile drLogDir = new VoltFile(m_drLogDir.getAbsolutePath());
        // The writer builds the replacement deque, and the field is updated so that
        // getPersistentBinaryDeque and any new reader get it.
        m_pbd = m_writer.resetPersistentStorage(m_pbdNonce, drLogDir);
        // The replacement deque starts with no old data, so no integrity check stays pending.
        m_awaitingIntegrityCheck = false;
        for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
            reader.setPersistentBinaryDeque(m_pbd);
            reader.clear();
        }
    }

    @Override
    public void delete() throws IOException {
        // Works like close(), but it also removes the deque files, zeroes the statistics, and
        // deletes the readers instead of discarding them.
        m_writer.close();
        m_pbd.closeAndDelete();
        m_partitionStreamStats.clear();
        for (DRBinaryLogPartitionStreamReader reader : m_readers.values()) {
            reader.delete();
        }
    }

    /**
     * Iterate through the PBD forcing a CRC error if one exists
     */
    @Override
    public void performIntegrityCheck() throws IOException {
        if (!isAwaitingIntegrityCheck()) {
            return;
        }
        // Reading every entry is what brings a CRC error to the surface; the -1 returned by the
        // lambda is applied to each entry.
        m_pbd.scanEntries(b -> -1L);
        // Cleared only after the scan returns, so if the scan throws, the flag stays set and the
        // check can run again.
        m_awaitingIntegrityCheck = false;
    }

    @Override
    public boolean isAwaitingIntegrityCheck() {
        return m_awaitingIntegrityCheck;
    }
}
