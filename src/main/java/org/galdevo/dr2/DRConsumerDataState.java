package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.util.Set;

import org.galdevo.DRLogSegmentId;

/**
 * State of the "data pump" which processes incoming stream data from the producer cluster.
 *
 */
public class DRConsumerDataState<R extends DRBufferReceiver<?>> extends DRConsumerState {

    /**
     * Dispatcher within which this state operates
     */
    final DRConsumerDispatcher m_dispatcher;

    /**
     * Information shared among various components
     */
    final DRConsumerStats m_stats;

    /**
     * Used to determine the appropriate target of an ACK at a given
     * partition.
     */
    final ClusterTopology m_clusterTopology;

    /**
     * Buffer receiver which is currently active within this data
     * state to which communications exchange will occur and other
     * components will offer buffers for processing.
     */
    R m_receiver;

    /**
     * m_receiver starts null; ack-independent methods that use it require a subclass to have set
     * it first.
     */
    public DRConsumerDataState(DRStateMachine.State state,
            DRConsumerDispatcher dispatcher,
            DRConsumerStats stats,
            ClusterTopology clusterTopology)
    {
        super(state);
        m_dispatcher = dispatcher;
        m_stats = stats;
        m_clusterTopology = clusterTopology;
    }

    @Override
    public void ack(final int partitionId, final long ackDRId, final long averageRowLatencyNanos) {
        // Acks run as dispatcher tasks tied to this state rather than on the caller's thread.
        m_dispatcher.submitTask(m_dispatcher.new StateTask(this,
                "Ack, P" + partitionId +
                ", drId=" + DRLogSegmentId.getSentinelOrSeqNumFromDRId(ackDRId) +
                ", avgRowLatencyNanos=" + averageRowLatencyNanos)
        {
            // The ack is also withheld while the dispatcher still waits for the start cursor the
            // producer requested.
            @Override
            boolean preconditions() {
                /*
                 * Cannot send ack if the start cursor requested by the producer has not been found.
                 */
                return super.preconditions() && !m_dispatcher.m_waitingForStartCursorToSucceed;
            }

            @Override
            public void execute() {
                // The ack goes to every host holding a replica of the partition; hosts without a
                // client are skipped.
                Set<String> hosts = m_clusterTopology.getHostsForPartition(partitionId);
                for (String host : hosts) {
                    AbstractDRClient client = m_dispatcher.getClient(host);
                    if (client != null) {
                        final AbstractDRClient.ResponseFuture fut =
                                client.ack(partitionId, ackDRId, averageRowLatencyNanos);
                        // The response is handled as a further task for this same state.
                        fut.addListener(m_dispatcher.new StateTask(DRConsumerDataState.this,
                                "Handle ack response, P" + partitionId)
                        {
                            @Override
                            public void execute() {
                                // For now we are monitoring to see if the ack hits a producer
                                // end of stream
                                DRConsumerProtocol.AckResponse resp = (DRConsumerProtocol.AckResponse) fut.get();
                                AbstractDRClient.ResponseSummary ackResponseSummary =
                                        AbstractDRClient.summaryForResponse(resp, client.m_host, client,
                                                m_dispatcher.getStatsContext(),
                                                m_dispatcher.getClusterStats());
                                if (ackResponseSummary.m_status == DRConsumerProtocol.ResponseStatus.SUCCESS) {
                                    if (resp.isEndOfStream()) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("Ack drid=" +
                                                    DRLogSegmentId.getDebugStringFromDRId(ackDRId) +
                                                    " marked PC" + m_dispatcher.m_drProducerClusterId +
                                                    "P" + partitionId +
                                                    " ended at host: " + host);
                                        }
                                        // Only this replica stops receiving acks for the
                                        // partition; the others stay in the topology.
                                        if (m_clusterTopology.removeReplicaFromPartition(host, partitionId)) {
                                            // if no more replica are available, resubscribe (stream from all replica)
                                            m_dispatcher.subscribe();
                                        }
                                    }
                                } else if (ackResponseSummary.m_status ==
                                        DRConsumerProtocol.ResponseStatus.RESPONSE_UNAVAILABLE) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("Ack drid=" +
                                                DRLogSegmentId.getDebugStringFromDRId(ackDRId) +
                                                " to PC" + m_dispatcher.m_drProducerClusterId +
                                                "P" + partitionId +
                                                " timeout, mark host down: " + host);
                                    }
                                    // A timeout marks the whole host down, not just this
                                    // partition's replica.
                                    m_clusterTopology.markHostAsDown(host);
                                } else if (ackResponseSummary.m_status == DRConsumerProtocol.ResponseStatus.FAILURE) {
                                    // A failure response is only logged; the topology is left
                                    // unchanged.
                                    if (log.isDebugEnabled()) {
                                        log.debug("Ack drid=" +
                                                DRLogSegmentId.getDebugStringFromDRId(ackDRId) +
                                                " to PC" + m_dispatcher.m_drProducerClusterId +
                                                "P" + partitionId +
                                                " receives failure response, this indicates data" +
                                                " were sent to the wrong partition");
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Get the last drID acked for this {@code pid}
     * @param pid
     * @return last acked drID
     */
    @Override
    public long getLastAckedDRId(int pid) {
        // Valid only once a receiver has been installed in this state.
        Preconditions.checkState(m_receiver != null);
        return m_receiver.getLastAckedDRId(pid);
    }

    /**
     * Get the last seen drID for this {@code pid}
     * @param pid
     * @return last seen drID
     */
    @Override
    public long getLastSeenDRId(int pid) {
        Preconditions.checkState(m_receiver != null);
        return m_receiver.getLastSeenDRId(pid);
    }

    @Override
    public void offer(InvocationBuffer ib) {
        Preconditions.checkState(m_receiver != null);
        m_receiver.offer(ib);
    }

    /**
     * Cleanup this data state when transitioning to another state.
     */
    @Override
    public void cleanup() {
        // The receiver may never have been created if the state is left early.
        if (m_receiver != null) {
            m_receiver.shutdown();
        }
    }

    interface CheckPartitionSourceCallback {
        /**
         * Check the preferred source for the given partition ID
         * @param partitionId
         * @return true if the source changed
         */
        boolean checkPartitionSource(int partitionId);
    }
}
