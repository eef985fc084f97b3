/*
 * Routes incoming DR invocation buffers on the consumer side to one
 * DRNormalPartitionBufferReceiver per producer partition, kept in the inherited
 * m_partitionReceivers map. It also passes catalog updates and table swaps on to every receiver,
 * and it starts or completes shutdown for single partitions. createPartitionReceiver passes
 * m_producerPartitionCount to each new receiver, so setProducerPartitionCount has to run before
 * receivers are created. Snapshot recovery registers the last acked segment with the dispatcher,
 * adds the receiver and then restores its applied tracker. Removing a partition replaces the whole
 * map with a new immutable one.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.util.concurrent.Futures;

import java.util.Set;
import java.util.concurrent.Future;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.galdevo.DRLogSegmentId;
import org.galdevo.TheHashinator;

public class DRNormalBufferReceiver extends DRBufferReceiver<DRNormalPartitionBufferReceiver> {

    /**
     * DRNormalPartitionBufferReceiver is assignable to this interface, which is how recovery
     * reaches restoreLastAppliedTracker.
     */
    public interface DRAppliedBufferTracker {
        Future<?> restoreLastAppliedTracker(DRDispatcherAdapter.PerProducerTrackerData trackerData);
    }

    static final VoltLogger log = new VoltLogger("DRAGENT");

    /**
     * Stays 0 until setProducerPartitionCount is called; receivers created before that get 0.
     */
    private int m_producerPartitionCount;

    public DRNormalBufferReceiver(DRConsumerStats stats, DRConsumerDispatcher dispatcher) {
        super(stats, dispatcher);
    }

    @Override
    DRNormalPartitionBufferReceiver createPartitionReceiver(int partitionId, int producerClusterId) {
        // The current hashinator is captured when the receiver is created.
        return new DRNormalPartitionBufferReceiver(partitionId, producerClusterId, m_producerPartitionCount, m_stats,
                m_dispatcher, TheHashinator.getCurrentHashinator());
    }

    @Override
    public void offer(InvocationBuffer ib) {
        DRNormalPartitionBufferReceiver partitionReceiver = m_partitionReceivers.get(ib.partitionId());
        // A buffer for a partition with no receiver is logged and dropped rather than raising an
        // error.
        if (partitionReceiver == null) {
            log.warn("DRBufferReceiver received InvocationBuffer " + ib + " targeting a no longer exist partition "
                    + ib.partitionId() + ". Should be handled by a new host.");
            return;
        }
        partitionReceiver.offer(ib);
    }

    public void startPartitionReceiverShutdown(Set<Integer> producerPartitions) {
        for (int producerPartition : producerPartitions) {
            DRNormalPartitionBufferReceiver partitionReceiver = m_partitionReceivers.get(producerPartition);
            // The check runs only with assertions enabled; without them, a missing partition fails
            // with a NullPointerException on the next call.
            assert partitionReceiver != null;
            partitionReceiver.startReceiverShutdown();
        }
    }

    /**
     * Setup and register the {@code DRAppliedTracker} for the give producer cluster partition.
     * @param producerPartitionId
     * @param producerClusterId
     * @param trackerData stored in the snapshot we used to restore
     * @return nullable Future object represents restoring the applied tracker is done or not
     */
    public Future<?> recoverPartitionBufferReceiver(int producerPartitionId, int producerClusterId,
            DRDispatcherAdapter.PerProducerTrackerData trackerData) {
        // Returns null when a receiver already exists or there is no tracker data, and returns a
        // completed future for a dummy tracker. Only the remaining case registers the acked
        // segment with the dispatcher.
        if (m_partitionReceivers.containsKey(producerPartitionId)) {
            return null;
        } else if (trackerData == null){
            return null;
        } else if (trackerData.m_tracker.isDummyTracker()){
            addPartitionReceiver(producerPartitionId, producerClusterId);
            return Futures.<Object>immediateFuture(null);
        } else {
            DRLogSegmentId lastAckId = new DRLogSegmentId(trackerData.m_tracker.getSafePointDrId(),
                    trackerData.m_tracker.getLastSpUniqueId(), trackerData.m_tracker.getLastMpUniqueId());
            // The sent log ids array is sized by the consumer partition count, not the producer's.
            Long[] sentLogIds = trackerData.convertSentLogIdsToArray(m_dispatcher.getConsumerPartitionCount());
            // The dispatcher is told the last acked segment and sent log ids before the receiver
            // for this partition exists.
            m_dispatcher.registerLastAckedSnapshotSegmentId(producerPartitionId, lastAckId, sentLogIds);

            DRNormalPartitionBufferReceiver partitionReceiver = addPartitionReceiver(producerPartitionId, producerClusterId);
            DRAppliedBufferTracker tracker = partitionReceiver;

            // The returned future finishes when the receiver's applied tracker has been restored
            // from the snapshot data.
            return tracker.restoreLastAppliedTracker(trackerData);
        }
    }
    /**
     * Shuts down the receiver of one partition, waits for it and removes it from the receivers.
     */
    public synchronized void shutdownOnePartition(int partitionId) {
        DRNormalPartitionBufferReceiver receiver = m_partitionReceivers.get(partitionId);
        if (receiver != null) {
            // join blocks until shutdown completes, so the receiver stays in the map and reachable
            // by offer for the whole shutdown.
            receiver.shutdown().join();
            ImmutableMap.Builder<Integer, DRNormalPartitionBufferReceiver> builder = ImmutableMap.builder();
            // A new immutable map without the partition replaces the field, so code still holding
            // the old map keeps seeing it unchanged.
            m_partitionReceivers.entrySet().stream().filter(e -> (e.getKey() != partitionId)).forEach(builder::put);
            m_partitionReceivers = builder.build();
        }
    }

    /**
     * update catalog on all the partititon receivers.
     */
    void updateLocalCatalog(String localCatalogCommands, int catalogVersion) {
        for (DRNormalPartitionBufferReceiver receiver : m_partitionReceivers.values()) {
            receiver.updateLocalCatalog(localCatalogCommands, catalogVersion);
        }
    }

    /**
     * Returns true as soon as any receiver reports a stream start, and false when there are no
     * receivers.
     */
    boolean hasReceivedStreamStart() {
        for (DRNormalPartitionBufferReceiver receiver : m_partitionReceivers.values()) {
            if (receiver.hasReceivedStreamStart()) {
                return true;
            }
        }
        return false;
    }

    void swapLocalTables(Set<Pair<String, Long>> swappedTables) {
        for (DRNormalPartitionBufferReceiver receiver : m_partitionReceivers.values()) {
            receiver.swapLocalTables(swappedTables);
        }
    }

    void setProducerPartitionCount(int producerPartitionCount) {
        m_producerPartitionCount = producerPartitionCount;
    }

}
