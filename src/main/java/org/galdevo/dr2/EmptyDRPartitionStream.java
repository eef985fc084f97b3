/*
 * Partition DR stream for a partition without DR: it tracks only the last durable SP and MP unique
 * ids, hands out one empty reader and one dummy writer created per partition, and treats reader
 * management, truncation and lifecycle calls as no-ops. Adding buffers and sync go to the dummy
 * writer, so added buffers are dropped.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;

/**
 * Used if the partition doesn't have DR enabled.
 */
class EmptyDRPartitionStream implements DRPartitionStream {
    private final int m_partitionId;
    /**
     * Both ids start non-negative and can only grow, through updateLastCommandLoggedUniqueIds.
     */
    private long m_lastDurableSpUniqueId;
    private long m_lastDurableMpUniqueId;
    private final EmptyDRPartitionStreamReader m_emptyReader;
    private final DummyDRStreamWriter m_dummyWriter;

    EmptyDRPartitionStream(int partitionId, long lastDurableSpUniqueId, long lastDurableMpUniqueId) {
        m_partitionId = partitionId;
        assert(lastDurableSpUniqueId >= 0);
        assert(lastDurableMpUniqueId >= 0);
        m_lastDurableSpUniqueId = lastDurableSpUniqueId;
        m_lastDurableMpUniqueId = lastDurableMpUniqueId;
        m_emptyReader = new EmptyDRPartitionStreamReader(partitionId);
        m_dummyWriter = new DummyDRStreamWriter(partitionId);
    }

    @Override
    public int getPartitionId() { return m_partitionId; }

    @Override
    public DRPartitionStreamReader getDRStreamReader(byte consumerClusterId) {
        // Every consumer cluster id gets the same empty reader instance.
        return m_emptyReader;
    }

    @Override
    public DRPartitionStreamReader addDRStreamReader(byte consumerClusterId, long consumerCreationId) {
        // No reader is created; callers get null for any consumer.
        return null;
    }

    @Override
    public boolean removeDRStreamReader(byte consumerClusterId) {
        return false;
    }

    @Override
    public boolean hasNoDRStreamReader() {
        return false;
    }

    @Override
    public void setRecoveredDurableUniqueId() {}

    @Override
    public void updateLastCommandLoggedUniqueIds(long lastDurableSpUniqueId, long lastDurableMpUniqueId) {
        // Keeps the larger value for each id: with 10 stored, an update of 7 keeps 10 and an
        // update of 12 stores 12.
        if (lastDurableSpUniqueId > m_lastDurableSpUniqueId) {
            m_lastDurableSpUniqueId = lastDurableSpUniqueId;
        }
        if (lastDurableMpUniqueId > m_lastDurableMpUniqueId) {
            m_lastDurableMpUniqueId = lastDurableMpUniqueId;
        }
    }

    @Override
    public void advanceTruncationHandle(long truncationHandle) {}

    @Override
    public long getLastDurableSpUniqueId() {
        return m_lastDurableSpUniqueId;
    }

    @Override
    public long getLastDurableMpUniqueId() {
        return m_lastDurableMpUniqueId;
    }

    @Override
    public DRPartitionStreamWriter getDRStreamWriter() {
        return m_dummyWriter;
    }

    @Override
    public boolean add(InvocationBuffer.InvocationBufferSerializer serializer) {
        // The dummy writer returns false, so the buffer is never stored.
        return m_dummyWriter.add(serializer);
    }

    @Override
    public void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        // Reaches the dummy writer's sync, which is not expected to be called and logs an error.
        m_dummyWriter.sync(nofsync, syncCallback);
    }

    @Override
    public void truncateLogForRestore(Long snapshotRestoreSequenceNumber) throws IOException {
        // no-op
    }

    @Override
    public void close() {
        // no op
    }

    @Override
    public void clear() {
        // no op
    }

    @Override
    public void delete() {
        // no op
    }

}
