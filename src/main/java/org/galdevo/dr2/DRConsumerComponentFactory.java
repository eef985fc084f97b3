/*
 * Builds the DR consumer's state-machine states, buffer receiver, cluster topology, connection
 * service, clients and network pool, injecting the dispatcher, stats, response handler and SSL
 * context it holds. configure() must run once before the sync state, receive state, normal
 * receiver or connection service are created, or those calls fail with IllegalStateException.
 * Clients need only a response handler, which either configure() or configureResponseHandler()
 * supplies. Each create method returns a new object per call, so ownership passes to the caller.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import io.netty.handler.ssl.SslContext;

import java.util.List;
import java.util.Set;

import org.voltcore.network.VoltNetworkPool;
import org.galdevo.ProducerDRGateway;

public interface DRConsumerComponentFactory {
    void configureResponseHandler(AbstractDRClient.DRClientResponseHandler responseHandler);
    void configureClientSslContext(SslContext sslContext);

    // States
    DRConsumerState createInitializeState();
    DRConsumerSyncState createSyncState(ClusterTopology topology,
                                        DRConsumerCoordinator coordinator,
                                        Set<Integer> localPartitions,
                                        List<ProducerDRGateway.MeshMemberInfo> initialClusters) throws DRConsumerException;
    DRConsumerReceiveState createReceiveState(DRNormalBufferReceiver normalReceiver, ClusterTopology topology);
    DRConsumerState createDRDisableState();

    // Component initialization
    DRNormalBufferReceiver createNormalReceiver();
    ClusterTopology createClusterTopology(byte clusterId, Set<Integer> localPartitions);
    DRConnectionService createConnectionService(ClusterTopology topology);
    AbstractDRClient createClient(
            VoltNetworkPool netPool, String hostname, int port, int consumerClusterId,
            long consumerCreationId,
            long consumerRecoveryId,
            String drInterface, int drPort,
            DRConsumerStats.DRConsumerClusterStats clusterStats) throws DRConsumerException;
    VoltNetworkPool createNetworkPool();

    class DRConsumerComponentFactoryImpl implements DRConsumerComponentFactory {
        /**
         * Non-null marks the factory as configured; the create methods that need it check this
         * field.
         */
        private DRConsumerDispatcher m_dispatcher;
        private AbstractDRClient.DRClientResponseHandler m_clientResponseHandler;
        private DRConsumerStats m_stats;
        private SslContext m_sslContext;

        void configure(
                AbstractDRClient.DRClientResponseHandler clientResponseHandler,
                DRConsumerDispatcher dispatcher, DRConsumerStats stats) {
            Preconditions.checkNotNull(clientResponseHandler);
            Preconditions.checkNotNull(dispatcher);
            Preconditions.checkNotNull(stats);
            // configure() may succeed only once; a second call throws IllegalStateException.
            Preconditions.checkState(m_dispatcher == null);

            m_clientResponseHandler = clientResponseHandler;
            m_dispatcher = dispatcher;
            m_stats = stats;
        }

        @Override
        public void configureResponseHandler(AbstractDRClient.DRClientResponseHandler responseHandler) {
            Preconditions.checkNotNull(responseHandler);
            // Unlike configure(), this may be called repeatedly; clients built earlier keep the
            // handler they were constructed with.
            m_clientResponseHandler = responseHandler;
        }

        @Override
        public void configureClientSslContext(SslContext SslContext) {
            // No null check: a null context is passed to later clients as is.
            m_sslContext = SslContext;
        }

        @Override
        public DRConsumerState createInitializeState() {
            return new DRConsumerState(DRStateMachine.State.INITIALIZE);
        }

        @Override
        public DRConsumerSyncState createSyncState(ClusterTopology clusterTopology, DRConsumerCoordinator coordinator,
                                                   Set<Integer> localPartitions,
                                                   List<ProducerDRGateway.MeshMemberInfo> initialClusters) throws DRConsumerException {
            // Fails fast with IllegalStateException when configure() has not run.
            Preconditions.checkState(m_dispatcher != null);
            return new DRConsumerSyncState(m_dispatcher, m_stats, clusterTopology, coordinator, localPartitions, initialClusters);
        }

        @Override
        public DRConsumerReceiveState createReceiveState(DRNormalBufferReceiver normalReceiver, ClusterTopology topology) {
            Preconditions.checkState(m_dispatcher != null);
            return new DRConsumerReceiveState(m_dispatcher, normalReceiver, m_stats, topology);
        }

        @Override
        public DRConsumerState createDRDisableState() {
            // The disable state is a dummy state, unlike the initialize state.
            return new DRConsumerDummyState(DRStateMachine.State.DISABLE);
        }

        @Override
        public DRNormalBufferReceiver createNormalReceiver() {
            Preconditions.checkState(m_dispatcher != null);
            return new DRNormalBufferReceiver(m_stats, m_dispatcher);
        }

        @Override
        public ClusterTopology createClusterTopology(byte clusterId, Set<Integer> localPartitions) {
            // Needs no dispatcher, so it works before configure(), though m_stats is still null
            // then.
            return new ClusterTopology(clusterId, localPartitions, m_stats);
        }

        @Override
        public DRConnectionService createConnectionService(ClusterTopology topology) {
            Preconditions.checkState(m_dispatcher != null);
            return new DRConnectionService(topology, m_dispatcher);
        }

        @Override
        public AbstractDRClient createClient(
                VoltNetworkPool netPool, String hostname, int port, int consumerClusterId,
                long consumerCreationId,
                long consumerRecoveryId,
                String drInterface, int drPort,
                DRConsumerStats.DRConsumerClusterStats clusterStats) throws DRConsumerException {
            // Only the handler is checked; m_stats may still be null if configure() never ran.
            Preconditions.checkState(m_clientResponseHandler != null);
            // The SSL context and handler are read now, so later configure calls do not affect
            // this client.
            return new DRClient(
                    netPool, hostname, port, m_sslContext,
                    consumerClusterId, consumerCreationId,
                    consumerRecoveryId, 8,
                    m_stats, clusterStats, drInterface, drPort, m_clientResponseHandler);
        }

        @Override
        public VoltNetworkPool createNetworkPool() {
            // A new pool on each call; the caller owns it.
            return new VoltNetworkPool(1, 0, null, "DR consumer network");
        }
    }
}
