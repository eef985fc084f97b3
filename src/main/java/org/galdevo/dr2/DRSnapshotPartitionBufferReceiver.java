package org.galdevo.dr2;

import com.google_voltpatches.common.base.Charsets;
import com.google_voltpatches.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.voltcore.utils.Pair;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ExtensibleSnapshotDigestData;
import org.galdevo.jni.ExecutionEngine;

/**
 * Handles sync-snapshot buffers from one producer partition. Only snapshot data is applied. Any
 * known DR event ends replication. The end-of-snapshot buffer is reported to the completion
 * listeners.
 */
public class DRSnapshotPartitionBufferReceiver extends AbstractDRPartitionBufferReceiver
{
    private final AtomicReference<List<DRSnapshotBufferReceiver.DRSnapshotCompletionListener>> m_snapshotCompletionListeners;

    /**
     * Set once the end-of-snapshot buffer is handled. Snapshot buffers that arrive after it are
     * logged and dropped.
     */
    boolean m_isFinished = false;
    /**
     * Stays -1 until the first snapshot buffer. Because m_lastAckedDRId also starts at -1, no
     * buffer counts as unacked before then.
     */
    long m_lastSeenDRId = -1;

    public DRSnapshotPartitionBufferReceiver(int producerPartitionId, int producerClusterId, DRConsumerStats stats,
                                             DRConsumerDispatcher dispatcher,
                                             AtomicReference<List<DRSnapshotBufferReceiver.DRSnapshotCompletionListener>> snapshotCompletionListeners) {
        super(producerPartitionId, producerClusterId, stats, dispatcher);

        // Adding the producer partition id gives each snapshot receiver its own connection id;
        // e.g. partition 3 uses base + 3.
        long connectionId = ClientInterface.DR_REPLICATION_SNAPSHOT_BASE_CID + producerPartitionId;
        m_invocationAdapter = new DRInvocationAdapter(m_dispatcher, m_producerPartitionId, connectionId);
        m_adapterReceiverIndex = m_invocationAdapter.registerReceiver(this);

        m_snapshotCompletionListeners = snapshotCompletionListeners;
        m_lastAckedDRId = -1L;
        // The tracker starts with no ranges, so before any merge the safe point comes only from
        // these starting values.
        m_tracker = DRConsumerDrIdTracker.createBufferReceiverTracker(-1, Long.MIN_VALUE, Long.MIN_VALUE,
                                                                      producerPartitionId);
        m_heterogeneousMode = dispatcher.isUpstreamHeterogeneous();
    }

    @Override
    public void offer(InvocationBuffer ib) {
        Preconditions.checkNotNull(ib);
        // Ensure that this DPBR is only receiving buffers for this producer partition
        int partitionId = ib.partitionId();
        // Buffers for any other producer partition fail here, before they reach the shared queues.
        Preconditions.checkArgument(partitionId == m_producerPartitionId);

        super.offer(ib);
    }

    @Override
    public CompletableFuture<Void> shutdown() {
        // A second call skips unregistering and queueing another final ack. Either way the
        // returned future is already complete.
        if (!m_isShutdown) {
            // Unregister from the invocation adapter
            m_invocationAdapter.unregisterReceiver(this);
            // clears m_replicateTasks and other queues, enqueues the final ack
            shutdownInternal(true);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    List<LogicalStoredProcedure> preprocessBuffer(InvocationBuffer ib) throws DRConsumerException, IOException {
        // The checks run in a fixed order: end-of-snapshot, then non-snapshot buffers, then
        // snapshot buffers after the finish. A null result means there is nothing to apply.
        if (ib.isEndOfSnapshotBuffer()) {
            // don't move to recovery immediately, wait for the other snapshot buffer receivers
            DRLogSegmentId snapshotIds = ib.endOfSnapshotIds();

            // Take the current value of m_snapshotCompletionListeners since the reference
            // may be cleared during the application of the snapshot
            List<DRSnapshotBufferReceiver.DRSnapshotCompletionListener> listeners = m_snapshotCompletionListeners.get();

            // Decide the m_uniqueIds and other states by given snapshot buffer
            // The function will be called for every partition group.
            // The values from one partition group are copied to other partitions.
            // Though we have a race that one partition group apply the snapshot twice since
            // there might be a queued snapshot data and the snapshot has been terminated
            // immediately after a rejoin is originated from the same partition group, it does
            // no harm since snapshot data is newer if we receive it later and consumer cluster
            // can make sure to drop out-of-sequence data through unique ID and drId check.
            Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers = null;
            // Only the receiver for the first locally led partition parses the trackers; every
            // other receiver passes null to the listeners. This needs at least one locally led
            // partition, or next() throws.
            if (m_producerPartitionId == m_dispatcher.getLocallyLedPartitions().iterator().next()) {
                ByteBuffer bb = ib.endOfSnapshotTrackers();
                try {
                    JSONObject obj = new JSONObject(new String(bb.array(), Charsets.UTF_8));
                    snapshotTrackers = ExtensibleSnapshotDigestData.buildConsumerSiteDrIdTrackersFromJSON(obj, true);
                } catch (JSONException e) {
                    log.warn("Received EndOfSnapShot with an Empty tracker list from " + m_logStr);
                }
            }

            // Iterates the list captured above, so clearing the shared reference during this loop
            // does not affect it.
            for (DRSnapshotBufferReceiver.DRSnapshotCompletionListener l : listeners) {
                l.snapshotFinished(m_producerPartitionId, snapshotIds, snapshotTrackers);
            }

            // Once activateStream() has completed, the state of DRConsumerDispatcher will automatically
            // transition into RECEIVE mode. We also don't need to worry about keeping this receiver alive to
            // receive RECEIVE load shards because we would have never called shutdown before the switch during
            // the original snapshot.

            m_isFinished = true;
            return null;

        } else if (!ib.isSnapshotSyncBuffer()) {
            // Every known event type throws. Only an unknown event type falls through, and the
            // buffer is then ignored like any other non-snapshot buffer.
            if (ib.isEventBuffer()) {
                // All of the known events should cause the local cluster to rejoin
                switch (ib.event().m_type) {
                case CATALOG_UPDATE:
                    throw new DRConsumerException("Received a catalog update event during sync snapshot from " +
                                                          m_logStr + ", break replication to avoid database divergence");
                case DR_STREAM_START:
                    throw new DRConsumerException("Received a dr stream start event during sync snapshot from " +
                                                          m_logStr + ", break replication to avoid database divergence");
                case SWAP_TABLE:
                    throw new DRConsumerException("Received a swap table event during sync snapshot from " +
                                                          m_logStr + ", break replication to avoid database divergence");
                case DR_STREAM_END:
                    throw new DRConsumerException("Received a dr stream end event during sync snapshot from " +
                                                          m_logStr + ", break replication to avoid database divergence.");
                case DR_ELASTIC_CHANGE:
                    throw new DRConsumerException("Received a dr elastic change event during sync snapshot from " +
                                                          m_logStr + ", break replication to avoid database divergence.");
                case DR_ELASTIC_REBALANCE:
                    throw new DRConsumerException("Received a dr elastic rebalance event during sync snapshot from " +
                                                          m_logStr + ", break replication to avoid database divergence.");
                case POISON_PILL:
                    // log full message but generate alert
                    throw new DRConsumerException(((DRPoisonPillEvent) ib.event()).m_poisonPillCause, true);
                default:
                    // Unknown event types are logged and tolerated, not treated as divergence.
                    assert(ib.event().m_type == ExecutionEngine.EventType.NOT_A_EVENT);
                    log.info("Received a dr event of unknown type(" + ((DRUnknownEvent) ib.event()).ordinal() +
                                     ") during sync snapshot from " + m_logStr);
                    break;
                }
            }

            // Reached for every non-snapshot buffer that did not throw above, including buffers
            // that are not events.
            log.warn("Received non-snapshot buffer before snapshot finished from " + m_logStr +
                             ". It will be ignored.");

            return null;

        } else if (m_isFinished) {
            log.warn("Received snapshot buffer after termination signal from " + m_logStr +
                             ". It will be ignored.");
            return null;
        }

        // Recorded before the buffer is converted, so hasUnackedBuffersUnsafe reports this buffer
        // even if conversion fails.
        m_lastSeenDRId = ib.endDRId();
        // In heterogeneous mode one buffer may become invocations for several consumer partitions.
        // Otherwise it converts directly.
        if (m_heterogeneousMode) {
            return DRBufferSplitter.splitSnapshotIB(m_dispatcher, ib);
        } else
        {
            return DRBufferSplitter.convertSnapshotIB(ib);
        }
    }

    @Override
    void replicateFromInvocation(List<LogicalStoredProcedure> invocations) {

        if (log.isTraceEnabled()) {
            for (LogicalStoredProcedure lsp : invocations) {
                log.trace(m_logStr + " next invocation " + lsp.getName() + " tracker " + lsp.getTracker().toString());
            }
        }

        // Each invocation is queued as in progress before it is submitted, so
        // processClientResponse can find it at the queue head. A failure on one invocation is
        // passed to the dispatcher, and the loop still tries the rest.
        for (LogicalStoredProcedure invocation : invocations) {
            try {
                int consumerPartitionId = invocation.getConsumerPartitionId();

                m_inProgressQueues.get(consumerPartitionId).offer(invocation);
                m_invocationAdapter.replicateFromLSP(invocation, m_adapterReceiverIndex, m_dispatcher.getPartitionKeys());
            } catch (DRConsumerException e) {
                m_dispatcher.unrecoverable(e);
            }
        }
    }

    @Override
    void prepareForReceiverShutdown() {
        // Since the connection has not yet shutdown, the next processed task
        // will cause the entire rejoin to occur
        m_dispatcher.unrecoverable(new DRConsumerException("Migrating SPI Leaders or Elastic Remove on the producer " +
                                                                   "while receiving sync snapshot"));
    }

    @Override
    long advanceAckPointIfPossible() {
        // Now m_completedQueues only contain the values whose cluster data has been acked, so
        // we only need to record the unique ids here since nothing depends on acks from this point
        for (Map.Entry<Integer, Queue<ConsumerDRTrackingValues>> e : m_completedQueues.entrySet()) {
            // Drains every completed invocation into the tracker. Nothing waits on acks here, so
            // there is no ordering check.
            while (!e.getValue().isEmpty()) {
                ConsumerDRTrackingValues oldestAppliedUnacked = e.getValue().poll();
                m_tracker.mergeTracker(oldestAppliedUnacked.lsp.getTracker());
            }
        }
        return m_tracker.getSafePointDrId();
    }

    @Override
    void processClientResponse(int consumerPartitionId, ClientResponseImpl clientResponse) throws DRConsumerException {
        // Responses are matched to the head of the consumer partition's in-progress queue. They
        // must arrive in submission order for that partition.
        Queue<LogicalStoredProcedure> targetQueue = m_inProgressQueues.get(consumerPartitionId);
        assert targetQueue != null;

        // should have the target invocation to monitor for processing
        LogicalStoredProcedure targetInvocation = targetQueue.peek();
        assert targetInvocation != null;

        // On failure the invocation stays at the queue head and the ack point does not move past
        // it.
        if (clientResponse.getStatus() != ClientResponseImpl.SUCCESS) {
            // Our buffer cannot be applied successfully if we receive an error for any single invocation,
            // so just stop the consumer. We can safely stop with the previously applied ack since no
            // impending ack returned for this buffer.
            StringBuilder err = new StringBuilder();
            err.append("Failed to replicate ").append(targetInvocation.getTracker());
            err.append(": ").append(clientResponse.getStatusString());
            err.append('\n');
            err.append("Replication will stop because of an unexpected failure. ");
            err.append("Please restart this cluster to resume replication.");
            throw new DRConsumerException(err.toString());
        }

        if (log.isTraceEnabled()) {
            log.trace(m_logStr + " successfully replicated rows " + targetInvocation.getTracker() + " from table " +
                              targetInvocation.getTableName());
        }
        targetQueue.poll();
        m_completedQueues.get(consumerPartitionId).offer(new ConsumerDRTrackingValues(targetInvocation, 0));

        // The ack task later folds this completed entry into the tracker through
        // advanceAckPointIfPossible.
        m_ackTask.enqueue();
    }

    @Override
    void notifyOfPartitionLeaderPromotion(int partitionId) {
        // no-op, this partition is not a partition leader
    }

    @Override
    protected boolean hasUnackedBuffersUnsafe() {
        // Both values start at -1, so this is false until a snapshot buffer has been seen past the
        // last ack.
        return m_lastSeenDRId > m_lastAckedDRId;
    }

    @Override
    protected boolean hasReceivedStreamStartUnsafe() { return false; }

    @Override
    protected long getLastSeenDRIdUnsafe() {
        return m_lastSeenDRId;
    }

    @Override
    void updateLocalCatalog(String localCatalogCommands, int catalogVersion) {
        // A local catalog change during the sync snapshot breaks replication
        m_dispatcher.unrecoverable(new DRConsumerException("Local catalog updated while receiving sync snapshot"));
    }

    @Override
    void swapLocalTables(Set<Pair<String, Long>> swappedTables) {
        // Expects at least two entries, or next() throws. Which table is named first follows the
        // set's iteration order.
        Iterator<Pair<String, Long>> it = swappedTables.iterator();
        String tableA = it.next().getFirst().toUpperCase();
        String tableB = it.next().getFirst().toUpperCase();

        m_dispatcher.unrecoverable(new DRConsumerException("Local table " + tableA + " and table " +
                                                                   tableB + " swapped while receiving sync snapshot"));
    }
}
