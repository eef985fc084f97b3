/*
 * Keeps one snapshot stream reader per consumer cluster for a single partition, so several
 * consumers can read the same partition independently. Readers are created on demand, and each
 * gets the stream's own state machine, table map and dontWant flag. Removing a reader tells the
 * caller whether any are left. Every write, sync, truncation and durable-id operation throws
 * UnsupportedOperationException. close, clear and delete pass the call on to each registered
 * reader.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.galdevo.DRLogSegmentId;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.dr2.snapshot.StreamingDRPartitionStreamReader;
import org.galdevo.dr2.snapshot.SyncSnapshotStreamReader;

/**
 * Class which represents a DR stream for one partition. The stream may have multiple StreamReaders attached to it,
 * one per consumer cluster. Readers are removed again with removeDRStreamReader.
 */
public class StreamingDRPartitionStream implements DRPartitionStream
{
    private final int m_partitionId;
    private final ProducerDRState m_stateMachine;
    private final CatalogMap<Table> m_tables;
    /**
     * The same AtomicBoolean instance goes to every reader this stream creates, so a change to it
     * is seen by all of them.
     */
    private final AtomicBoolean m_dontWant;
    /**
     * Keyed by consumer cluster id, so there is at most one reader per consumer. The TreeMap makes
     * close, clear and delete visit readers in ascending id order.
     */
    private final Map<Byte, StreamingDRPartitionStreamReader> m_readers;

    // Create a dummy StreamingDRPartitionStreamReader that never finishes streaming,
    // has nothing to send and never terminates.
    public static DRPartitionStreamReader createDummyStreamingPartitionStreamReader(byte consumerClusterId,
            long consumerCreationId, int partitionId) {
        // doneStreaming and shouldTerminate both return false and getToSend returns null, so this
        // reader stays idle with nothing to send. The two snapshot accessors throw if they are
        // called anyway.
        return new StreamingDRPartitionStreamReader(consumerClusterId, consumerCreationId, partitionId) {
            @Override
            protected boolean doneStreaming() {
                return false;
            }

            @Override
            public InvocationBuffer getToSend() {
                return null;
            }

            @Override
            protected DRLogSegmentId getProducerSnapshotInfo() {
                throw new UnsupportedOperationException("This buffer set should never terminate");
            }

            @Override
            protected byte[] getSnapshotTrackers() {
                throw new UnsupportedOperationException("This buffer set should never terminate");
            }

            @Override
            protected boolean shouldTerminate() {
                return false;
            }
        };
    }

    public StreamingDRPartitionStream(int partitionId, ProducerDRState stateMachine,
            CatalogMap<Table> tables, AtomicBoolean dontWant) {
        m_partitionId = partitionId;
        m_stateMachine = stateMachine;
        m_tables = tables;
        m_dontWant = dontWant;
        m_readers = new TreeMap<>();
    }

    @Override
    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public DRPartitionStreamReader addDRStreamReader(byte consumerClusterId, long consumerCreationId) throws IOException {
        // A duplicate consumer id is rejected rather than overwritten, so an existing reader is
        // never silently dropped from the map.
        if (m_readers.containsKey(consumerClusterId)) {
            throw new RuntimeException("DRPartitionStreamReader was already set up for consumer cluster " + consumerClusterId);
        }

        SyncSnapshotStreamReader reader = new SyncSnapshotStreamReader(consumerClusterId, m_partitionId, consumerCreationId,
                m_stateMachine, m_tables, m_dontWant);
        // Only registered after construction succeeds; if the reader constructor throws
        // IOException, the map is left unchanged.
        m_readers.put(consumerClusterId, reader);
        return reader;
    }

    @Override
    public boolean removeDRStreamReader(byte consumerClusterId) {
        // Removing an unknown id does nothing. The result means no readers remain: removing the
        // only reader returns true, while removing one of two returns false.
        m_readers.remove(consumerClusterId);
        return m_readers.isEmpty();
    }

    @Override
    public boolean hasNoDRStreamReader() {
        return m_readers.isEmpty();
    }

    @Override
    public DRPartitionStreamReader getDRStreamReader(byte consumerClusterId) {
        return m_readers.get(consumerClusterId);
    }

    @Override
    public void setRecoveredDurableUniqueId() {
        // This stream only serves snapshot readers and has no log of its own, so this call and the
        // writer, sync and truncation calls below all throw.
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId) {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void advanceTruncationHandle(long truncationHandle) {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public long getLastDurableSpUniqueId() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public long getLastDurableMpUniqueId() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public DRPartitionStreamWriter getDRStreamWriter() {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public boolean add(InvocationBuffer.InvocationBufferSerializer serializer) {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void truncateLogForRestore(Long snapshotRestoreSequenceNumber) throws IOException {
        throw new UnsupportedOperationException("Sync snapshot doesn't do this");
    }

    @Override
    public void close() {
        // Discards each reader but leaves the map unchanged, so getDRStreamReader can still return
        // a discarded reader afterwards.
        for (StreamingDRPartitionStreamReader reader : m_readers.values()) {
            reader.discard();
        }
    }

    @Override
    public void clear() {
        for (StreamingDRPartitionStreamReader reader : m_readers.values()) {
            // Each reader keeps its place in the map after being cleared.
            reader.clear();
        }
    }

    @Override
    public void delete() {
        for (StreamingDRPartitionStreamReader reader : m_readers.values()) {
            // The map is not emptied here, so hasNoDRStreamReader still returns false afterwards
            // if any readers were registered.
            reader.delete();
        }
    }
}
