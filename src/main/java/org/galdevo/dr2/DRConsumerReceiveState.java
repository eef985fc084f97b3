package org.galdevo.dr2;

/**
 * Replication consumer is normal running state.
 *
 */
public class DRConsumerReceiveState extends DRConsumerDataState<DRNormalBufferReceiver>
{
    /**
     * Constructor
     *
     * @param dispatcher current dispatcher state
     * @param normalReceiver receiver for normal data buffers
     * @param stats consumer stats
     * @param clusterTopology cluster topology
     */
    public DRConsumerReceiveState(DRConsumerDispatcher dispatcher, DRNormalBufferReceiver normalReceiver, DRConsumerStats stats, ClusterTopology clusterTopology)
    {
        super(DRStateMachine.State.RECEIVE, dispatcher, stats, clusterTopology);
        // Assigned only after super returns, so m_receiver is still unset while the base
        // constructor runs.
        m_receiver = normalReceiver;
    }
}
