/*
 * Keeps one receiver per producer partition in a map that the subclass fills through
 * createPartitionReceiver, and answers DR id and unacked-buffer queries by looking partitions up
 * in it. The map is immutable and is replaced as a whole on every change. Readers use the volatile
 * field without locking, so each read sees one complete snapshot, while the two add methods are
 * synchronized so concurrent additions don't overwrite each other. Shutdown swaps in an empty map
 * and then waits for every old receiver to finish shutting down.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.voltcore.logging.VoltLogger;

public abstract class DRBufferReceiver<T extends AbstractDRPartitionBufferReceiver> {

    static final VoltLogger log = new VoltLogger("DRAGENT");

    final DRConsumerStats m_stats;
    final DRConsumerDispatcher m_dispatcher;

    /**
     * Never mutated in place; iteration in hasUnackedBuffers and shutdown works on whichever
     * snapshot was read.
     */
    volatile ImmutableMap<Integer, T> m_partitionReceivers = ImmutableMap.of();

    public DRBufferReceiver(DRConsumerStats stats, DRConsumerDispatcher dispatcher) {
        m_stats = stats;
        m_dispatcher = dispatcher;
    }

    public abstract void offer(InvocationBuffer buffer);

    /**
     * A partition with no receiver, for example one never added or removed by shutdown, yields -1.
     */
    public long getLastAckedDRId(int partitionId) {
        T partitionReceiver = m_partitionReceivers.get(partitionId);
        if (partitionReceiver != null) {
            return partitionReceiver.getLastAckedDRId();
        } else if (log.isTraceEnabled()) {
            log.trace("DRBufferReceiver returning -1 as lastAckedDRId because there are no partition receivers for P" + partitionId);
        }

        return -1;
    }

    public long getLastSeenDRId(int partitionId) {
        T partitionReceiver = m_partitionReceivers.get(partitionId);
        if (partitionReceiver != null) {
            return partitionReceiver.getLastSeenDRId();
        } else if (log.isTraceEnabled()) {
            log.trace("DRBufferReceiver returning -1 as lastSeenDRId because there are no partition receivers for P" + partitionId);
        }

        return -1;
    }

    public boolean hasUnackedBuffers() {
        for (T receiver: m_partitionReceivers.values()) {
            if (receiver.hasUnackedBuffers()) {
                return true;
            }
        }
        return false;
    }

    public void shutdown() {
        // The old values are captured before the swap, so later lookups already return -1 while
        // those receivers are still shutting down.
        Collection<T> receivers = m_partitionReceivers.values();
        m_partitionReceivers = ImmutableMap.of();

        // Blocks until every receiver's shutdown future completes; an empty map completes at once.
        CompletableFuture.allOf(
                receivers.stream()
                .map(AbstractDRPartitionBufferReceiver::shutdown)
                .toArray(CompletableFuture[]::new)
        ).join();
    }

    T addPartitionReceiver(int partitionId, int producerClusterId) {
        addPartitionReceiver(partitionId, createPartitionReceiver(partitionId, producerClusterId));
        // Reads the field again after the replacement rather than returning the created receiver
        // directly.
        return m_partitionReceivers.get(partitionId);
    }

    synchronized void addPartitionReceiversIfNeed(Set<Integer> locallyLedProducerPartition, byte producerClusterId) {
        ImmutableMap.Builder<Integer, T> b = new ImmutableMap.Builder<>();
        b.putAll(m_partitionReceivers);
        for (int partitionId : locallyLedProducerPartition) {
            // Compared against the current map so existing receivers are kept, and a duplicate key
            // never reaches the builder, which would fail on build.
            if (!m_partitionReceivers.containsKey(partitionId)) {
                b.put(partitionId, createPartitionReceiver(partitionId, producerClusterId));
            }
        }
        m_partitionReceivers = b.build();
    }

    // Replaces any existing receiver for the partition
    private synchronized void addPartitionReceiver(int partitionId, T partitionReceiver) {
        ImmutableMap.Builder<Integer, T> b = ImmutableMap.builder();
        for (Map.Entry<Integer, T> e : m_partitionReceivers.entrySet()) {
            // Skips the old entry for this partition so the new receiver replaces it without a
            // duplicate key.
            if (e.getKey() != partitionId) {
                b.put(e);
            }
        }
        b.put(partitionId, partitionReceiver);
        m_partitionReceivers = b.build();
    }

    void initPartitionReceivers(Set<Integer> locallyLedProducerPartitions, int producerClusterId) {
        // Starts from an empty builder, so any earlier receivers are dropped from the map and only
        // the given partitions remain.
        ImmutableMap.Builder<Integer,T> b = ImmutableMap.builder();
        for (int partitionId : locallyLedProducerPartitions) {
            b.put(partitionId, createPartitionReceiver(partitionId, producerClusterId));
        }
        m_partitionReceivers = b.build();
    }

    abstract T createPartitionReceiver(int partitionId, int producerClusterId);

    public T getPartitionReceiver(int partitionId) {
        return m_partitionReceivers.get(partitionId);
    }

}
