/*
 * Runs the consumer side of DR on one host: it connects to a configured producer host, queries the
 * mesh and then creates one DRConsumerDispatcher per producer cluster, registering each with a
 * shared DRDispatcherAdapter and DRConsumerMpCoordinator. Most state changes are queued on a
 * single-threaded executor, so tasks such as initialize, catalog updates, topology updates,
 * promotion and shutdown see each other's effects in submission order. A failed connection is
 * retried on that same executor after a fixed delay. Partition leadership events keep the set of
 * locally led partitions current, and leader migration is coordinated through ephemeral ZooKeeper
 * blocker nodes. Shutdown tears the stable resources down, and restart rebuilds them and connects
 * again.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Predicates;
import com.google_voltpatches.common.collect.FluentIterable;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.net.HostAndPort;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.voltcore.zk.ZKCountdownLatch;
import org.voltcore.zk.ZKUtil;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ClientInterfaceRepairCallback;
import org.galdevo.ConsumerDRGateway;
import org.galdevo.DRConsumerMpCoordinator;
import org.galdevo.DRRoleStats;
import org.galdevo.DRRoleStats.State;
import org.galdevo.ProducerDRGateway;
import org.galdevo.ProducerDRGateway.MeshMemberInfo;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.StartAction;
import org.galdevo.StatsSelector;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.DRCatalogCommands;
import org.galdevo.catalog.DRCatalogDiffEngine;
import org.galdevo.client.ClientResponse;
import org.galdevo.dr2.DRConsumerClusterAdapter.DRConsumerClusterAdapterImpl;
import org.galdevo.dr2.DRConsumerComponentFactory.DRConsumerComponentFactoryImpl;
import org.galdevo.dr2.DRConsumerProtocol.QueryResponse;
import org.galdevo.dr2.DRConsumerStats.DRConsumerClusterStats;
import org.galdevo.dr2.DRConsumerStatsBase.DRConsumerNodeStatsBase;
import org.galdevo.dr2.DRConsumerStatsBase.DRConsumerPartitionStatsBase;
import org.galdevo.dr2.DRDispatcherAdapter.ClusterTrackerData;
import org.galdevo.dr2.DRDispatcherAdapter.PerProducerTrackerData;
import org.galdevo.iv2.Cartographer;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.pmsg.DRAgent.ClusterInfo;
import org.galdevo.pmsg.DRAgent.NodeInfo;

/**
 * Implements the gateway plus the DR client response handler, so clients created by m_factory
 * report schemas and tasks back here, and the repair callback, so partition leadership changes
 * reach this class.
 */
public class ConsumerDRGatewayImpl implements ConsumerDRGateway, AbstractDRClient.DRClientResponseHandler,
        ClientInterfaceRepairCallback
{
    private static final VoltLogger m_consumerLog = new VoltLogger("DRAGENT");
    /**
     * Read from the DR_INITIALIZATION_RETRY_MS system property, defaulting to 10 * 1000 = 10000
     * ms; this is the delay initializeInternal waits before retrying a failed mesh connection.
     */
    private static int INIT_RETRY_MILLIS = Integer.getInteger("DR_INITIALIZATION_RETRY_MS", 10 * 1000);

    /**
     * Null until verifyStableResources builds it; shutdown sets it back to null, and a restart
     * rebuilds it through setupInternal.
     */
    private DRDispatcherAdapter m_dispatcherAdapter = null;
    /**
     * Created together with the dispatcher adapter and shut down together with it, so the two are
     * either both present or both absent.
     */
    private DRConsumerMpCoordinatorImpl m_mpCoordinator = null;

    private final DRConsumerClusterAdapter m_consumerClusterAdapter;
    private final DRConsumerCoordinator m_coordinator;
    /**
     * Gateway-level factory used only for the short-lived mesh query connections; each dispatcher
     * gets its own factory in createConsumerDispatcher.
     */
    private final DRConsumerComponentFactoryImpl m_factory;
    private ClientInterface m_clientInterface;
    private final int m_hostId;
    private final byte m_consumerClusterId;
    private final Cartographer m_cartographer;
    private final HostMessenger m_hostMessenger;
    /**
     * Two single-threaded executors: m_executor orders all gateway tasks, while m_responseExecutor
     * runs the client tasks handed over through submitAsyncTask.
     */
    private ScheduledExecutorService m_executor, m_responseExecutor;
    /**
     * Set by acceptPromotion on the executor; createConsumerDispatcher promotes every dispatcher
     * created after that.
     */
    private boolean m_isLeader;

    // Catalog commands of the remote producer, serialized in a single blob
    private Pair<Long, String> m_producerCatalogCommands;

    /**
     * Handed to every dispatcher at construction and cleared on shutdown.
     */
    private final Map<Integer, DRInvocationAdapter> m_sharedAdapters = new HashMap<>();
    /**
     * Members of the replication conversation, keyed by cluster id. Filled from
     * setInitialConversationMembership or from a mesh query, refreshed by producerTopologyUpdated
     * and connect, and an entry is removed when its dispatcher stops.
     */
    private final Map<Byte, ProducerDRGateway.MeshMemberInfo> m_conversationFileMeshMembers = new HashMap<>();
    /**
     * Always replaced by a new immutable set and never modified in place, so a set already handed
     * to a dispatcher does not change under it; later promotions reach dispatchers through
     * finalizePromotePartition instead.
     */
    private Set<Integer> m_locallyLedConsumerPartitions = ImmutableSet.of();

    /**
     * Producer hosts tried by connect; reloaded from configuration in setupInternal and by
     * updateCatalog, and extended by producerTopologyUpdated while no dispatcher exists.
     */
    List<HostAndPort> m_hostsForConnect = null;
    /**
     * True once connect succeeded; initializeInternal returns at once while it is set, and
     * updateCatalog clears it when the consumer connection is disabled.
     */
    private boolean m_connected;
    /**
     * Chooses the path in connect: false requests a snapshot from the producer, true resumes from
     * the trackers stored at the sites.
     */
    private boolean m_resumeReplication = false;
    /**
     * Cleared when recovery cannot proceed; initializeInternal then never connects, and no code in
     * this class sets it back to true.
     */
    private boolean m_doInitialize = true;
    // Cluster this consumer takes its data from; -1 if not set
    private byte m_dataSourceCluster = -1;
    /**
     * -1 lets findLeader pick the leader cluster in active-active mode; any other value names the
     * cluster getLeaderMemberInfo must use.
     */
    private byte m_snapshotSource = -1;
    // This is set for the first connection(s) only
    private Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> m_initialTrackers = null;
    /**
     * Set whenever initializeInternal gives up without scheduling a retry (consumer disabled, no
     * hosts, or an unexpected error); updateCatalog and producerTopologyUpdated call
     * initializeInternal again only while it is set.
     */
    private boolean m_reinitialize;
    /**
     * Handle of the pending retry so shutdown can cancel it.
     */
    private Future<?> m_retryInitializeFuture;
    /**
     * Cluster-level stats source registered under DRCONSUMERCLUSTER at site 0; each new dispatcher
     * is attached to it through updateDispatcher.
     */
    DRConsumerStats.DRConsumerClusterStats m_consumerClusterStats;
    /**
     * Set by dropLocal; when the last dispatcher stops, stopConsumerDispatcher deactivates the
     * producer side and clears it again.
     */
    private volatile boolean m_dropLocal = false;

    public ConsumerDRGatewayImpl(ClientInterface clientInterface, Cartographer cartographer,
            HostMessenger hostMessenger, byte consumerClusterId, byte snapshotSource, String drInterface, int drPort)
    {
        // The cluster adapter is built before the factory is given its SSL context, and the
        // coordinator before setupInternal configures it, so these assignments must stay in this
        // order.
        m_clientInterface = clientInterface;
        m_hostId = hostMessenger.getHostId();
        m_consumerClusterId = consumerClusterId;
        m_cartographer = cartographer;
        m_hostMessenger = hostMessenger;
        m_snapshotSource = snapshotSource;
        m_factory = new DRConsumerComponentFactoryImpl();
        // Clients created by m_factory deliver their responses to the DRClientResponseHandler
        // methods of this gateway.
        m_factory.configureResponseHandler(this);
        m_consumerClusterAdapter = new DRConsumerClusterAdapterImpl(drInterface, drPort);
        m_factory.configureClientSslContext(m_consumerClusterAdapter.getConfiguredSslContext());
        m_coordinator = new DRConsumerCoordinator(m_consumerClusterAdapter);
        // Builds the dispatcher adapter and MP coordinator and loads the configured producer
        // hosts; executors are created afterwards, so nothing runs on them during construction.
        setupInternal();
        setupExecutors();
        m_consumerClusterStats = new DRConsumerClusterStats(m_consumerClusterId);
        // Any source registered earlier under the same selector and site is removed first, so the
        // new instance replaces it rather than sitting beside it.
        GaldeVo.instance().getStatsAgent().deregisterStatsSourcesFor(StatsSelector.DRCONSUMERCLUSTER, 0L);
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.DRCONSUMERCLUSTER, 0L, m_consumerClusterStats);
    }

    // This method can be called on construction or restart
    private void setupInternal()
    {
        // The coordinator is pointed at this gateway first on every setup, including the one a
        // restart performs on the executor.
        m_coordinator.configure(this);

        verifyStableResources();

        // Reloading from configuration means a restart connects to the deployment's sources again,
        // dropping hosts learned from topology updates.
        m_hostsForConnect = m_consumerClusterAdapter.getConfiguredProducerHosts();
        // Cleared so the next initializeInternal really connects.
        m_connected = false;

    }

    private void setupExecutors()
    {
        // A restart does not shut the executors down, so the existing ones are kept; new ones are
        // made only when either is missing.
        if (m_executor == null || m_responseExecutor == null) {
            final ThreadFactory factory = CoreUtils.getThreadFactory(null, "DRConsumerGateway", 1024 * 256, false, null);
            // Single-threaded executors for tasks and for responses
            m_executor = new ScheduledThreadPoolExecutor(1, factory);
            m_responseExecutor = new ScheduledThreadPoolExecutor(1, factory);
        }
    }

    private void verifyStableResources()
    {
        // Only build these when they don't exist yet; shutdown clears them
        if (m_dispatcherAdapter == null) {
            // Snapshot the partitions led from this host
            ImmutableSet.Builder<Integer> builder = ImmutableSet.builder();
            // A partition counts as locally led when its master HSId belongs to this host;
            // partitions whose master is unknown are skipped.
            for (Integer pid : m_cartographer.getPartitions()) {
                Long hsid = m_cartographer.getHSIdForMaster(pid);
                if (hsid != null && CoreUtils.getHostIdFromHSId(hsid) == m_hostId) {
                    builder.add(pid);
                }
            }
            m_locallyLedConsumerPartitions = builder.build();

            // Runs only when no adapter exists, so the led-partition snapshot above is recomputed
            // exactly when the adapter is rebuilt.
            m_dispatcherAdapter = new DRDispatcherAdapter(this, m_clientInterface);

            // Shutdown nulls the adapter and the MP coordinator together, so a leftover
            // coordinator here means those steps ran out of order.
            assert(m_mpCoordinator == null);
            m_mpCoordinator = new DRConsumerMpCoordinatorImpl(this, m_cartographer, m_hostMessenger, m_hostId,
                    m_clientInterface);
        }
    }

    private void removePendingStartCursors(byte staleClusterId)
    {
        // Called from tasks on m_executor; each dispatcher forgets its queued start cursor for the
        // stale cluster.
        for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
            dispatcher.removePendingStartCursor(staleClusterId);
        }
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("StartCursor removed from all dispatchers for cluster " + staleClusterId);
        }
    }

    @Override
    public void queueStartCursors(final MeshMemberInfo newMeshMember) {
        try {
            // The caller blocks on get() until the executor has queued the start cursor in every
            // dispatcher; interruption or a task failure returns without rethrowing.
            m_executor.submit(new Runnable()
            {
                @Override
                public void run() {
                    if (m_consumerLog.isDebugEnabled()) {
                        m_consumerLog.debug("StartCursor added to all dispatchers for cluster " +
                                newMeshMember.m_clusterId);
                    }
                    for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
                        dispatcher.sendStartCursor(newMeshMember);
                    }
                }
            }).get();
        }
        catch (InterruptedException | ExecutionException e) {
        }
    }

    @Override
    public void producerTopologyUpdated(final MeshMemberInfo existingCluster) {
        m_executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor so it cannot interleave with connect or with dispatcher
                // creation.
                byte clusterId = existingCluster.m_clusterId;
                MeshMemberInfo conversationFileMember = m_conversationFileMeshMembers.get(clusterId);
                // compare creation time to make sure it's the same cluster
                if (conversationFileMember == null ||
                        existingCluster.m_creationTime != conversationFileMember.m_creationTime) {
                    return;
                }
                // Keeps everything else from the stored member and replaces only its node list.
                conversationFileMember = new MeshMemberInfo(conversationFileMember, existingCluster.m_nodes);
                m_conversationFileMeshMembers.put(clusterId, conversationFileMember);

                // With no dispatcher yet, the new nodes widen the hosts connect can try; for
                // example, hosts [a:1, b:1] plus an update listing [b:1, c:1] become [a:1, b:1,
                // c:1].
                if (m_dispatcherAdapter == null || m_dispatcherAdapter.getConsumerDispatchers().isEmpty()) {
                    for (HostAndPort hp : existingCluster.m_nodes) {
                        if (!m_hostsForConnect.contains(hp)) {
                            m_hostsForConnect.add(hp);
                        }
                    }
                    // Reconnects only if the last initialization gave up; otherwise a retry is
                    // already scheduled or the gateway is connected.
                    if (!m_hostsForConnect.isEmpty() && m_consumerClusterAdapter.isConsumerConnectionEnabled() && m_reinitialize) {
                        initializeInternal(); // already on m_executor
                    }
                } else {
                    // Once dispatchers exist, only the dispatcher of that producer cluster
                    // receives the new topology.
                    DRConsumerDispatcher dispatcher = m_dispatcherAdapter.getConsumerDispatchers().get(existingCluster.m_clusterId);
                    if (dispatcher != null) {
                        dispatcher.producerTopologyUpdated(conversationFileMember);
                    }
                }
            }
        });
    }

    @Override
    public void startConsumerDispatcher(final MeshMemberInfo member)
    {
        m_executor.submit(new Runnable()
        {
            @Override
            public void run() {
                // No snapshot is requested; null means a dispatcher for that cluster already
                // exists, and then nothing else is done.
                DRConsumerDispatcher dispatcher = createConsumerDispatcher(member, false);
                if (dispatcher != null) {
                    assert(m_conversationFileMeshMembers.get(member.m_clusterId) == null);
                    // Records the member only after a dispatcher was created, so a duplicate start
                    // leaves the stored member untouched.
                    m_conversationFileMeshMembers.put(member.m_clusterId, member); // also tell gateway this is a member in the mesh
                    dispatcher.initialize(false);
                }
            }
        });
    }

    // Creates and registers a dispatcher for the given producer cluster; returns null if one already exists
    DRConsumerDispatcher createConsumerDispatcher(MeshMemberInfo producerInfo, boolean requestSnapshot)
    {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Creating dispatcher for cluster " + producerInfo.m_clusterId);
        }
        // The first dispatcher removes the placeholder node and partition stats that
        // stopConsumerDispatcher or shutdown registered; the duplicate check is needed only when
        // dispatchers already exist.
        if (hasNoDispatcher()) {
            // This is the first dispatcher, so clear the placeholder stats
            GaldeVo.instance().getStatsAgent().deregisterStatsSourcesFor(StatsSelector.DRCONSUMERNODE , 0L);
            GaldeVo.instance().getStatsAgent().deregisterStatsSourcesFor(StatsSelector.DRCONSUMERPARTITION, 0L);
        } else if (getDispatcher(producerInfo.m_clusterId) != null) {
            m_consumerLog.warn("Dispatcher for cluster " + producerInfo.m_clusterId +
                    " not created because it already exists");
            return null;
        }
        // A fresh factory per dispatcher, configured below with the dispatcher itself as handler
        // and stats context, so its clients report to that dispatcher rather than to the gateway.
        final DRConsumerComponentFactoryImpl factory = new DRConsumerComponentFactoryImpl();
        final DRConsumerDispatcher dispatcher = new DRConsumerDispatcher(producerInfo, factory,
                m_consumerClusterId, m_consumerClusterAdapter, m_coordinator, m_clientInterface,
                m_sharedAdapters, m_locallyLedConsumerPartitions, requestSnapshot, m_consumerClusterStats);
        dispatcher.configureConsumerGateway(this);
        dispatcher.configureDispatcherAdapterAndMpCoordinator(m_dispatcherAdapter, m_mpCoordinator);
        m_consumerClusterStats.updateDispatcher(producerInfo.m_clusterId, dispatcher);
        // Registering before the factory and buffer receiver are set up makes the dispatcher
        // visible to adapter lookups from this point.
        m_dispatcherAdapter.registerDispatcher(producerInfo.m_clusterId, dispatcher);
        factory.configure(dispatcher, dispatcher, dispatcher.getStatsContext());
        factory.configureClientSslContext(m_consumerClusterAdapter.getConfiguredSslContext());
        // Needs the factory configured just above.
        dispatcher.initializeBufferReceiver();

        if (m_isLeader) {
            dispatcher.acceptPromotion();
        }
        // Replays repairCompleted for every partition that has a master; it returns early while no
        // dispatcher exists, so this must follow registerDispatcher. Partitions mastered on this
        // host are then promoted through addLocallyLedPartition, which queues a task that runs
        // after the current one.
        for (Integer pid : m_cartographer.getPartitions()) {
            Long hsid = m_cartographer.getHSIdForMaster(pid);
            if (hsid != null) {
                repairCompleted(pid, hsid);
            }
        }

        return dispatcher;
    }

    @Override
    public void deactivateConsumerDispatcher(final byte producerClusterId)
    {
        // Even when the cluster has no dispatcher, the data source dispatcher drops it from its
        // initial clusters and every dispatcher drops a pending start cursor for it.
        m_executor.submit(() -> {
            DRConsumerDispatcher dispatcher = getDispatcher(m_dataSourceCluster);
            if (dispatcher != null) {
                dispatcher.removeStaleInitialCluster(producerClusterId);
            }
            removePendingStartCursors(producerClusterId);
            if (!hasDispatcher(producerClusterId)) {
                return;
            }
            stopConsumerDispatcher(producerClusterId);
        });
    }

    private void stopConsumerDispatcher(byte producerClusterId)
    {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Shutting down dispatcher for cluster " + producerClusterId);
        }
        try {
            // Fetched before unregistering, because the adapter no longer returns it afterwards.
            DRConsumerDispatcher deregisteredDispatcher = m_dispatcherAdapter.getConsumerDispatchers().get(producerClusterId);
            m_dispatcherAdapter.unregisterDispatcher(producerClusterId);
            // Shut down only after it is removed from the adapter.
            deregisteredDispatcher.shutdown(true);
            deregisteredDispatcher.deregisterStats();

            // Clean up the MpCoordinator
            m_mpCoordinator.removeCluster(producerClusterId);

            // Removing the member means a later producerTopologyUpdated for this cluster is
            // ignored.
            m_conversationFileMeshMembers.remove(producerClusterId);
        } catch (Exception e) {
            m_consumerLog.warn("Unable to reset DR consumer for cluster: " + producerClusterId, e);
        }
        // If that was the only dispatcher then clear out stats again
        if (hasNoDispatcher()) {
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("Has no dispatcher left");
            }
            // Populate the Consumer Stats tables with a no-op base instance
            GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.DRCONSUMERNODE, 0L,
                    new DRConsumerNodeStatsBase());
            GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.DRCONSUMERPARTITION, 0L,
                    new DRConsumerPartitionStatsBase());

            // A pending drop of this cluster finishes only after every dispatcher has stopped, by
            // deactivating DR on the node gateway.
            if (m_dropLocal) {
                if (m_consumerLog.isDebugEnabled()) {
                    m_consumerLog.debug("Deactivate DR Producer for drop current cluster.");
                }
                GaldeVo.instance().getNodeDRGateway().deactivateDR(false);
                m_dropLocal = false;
            }
        }
    }

    private boolean hasNoDispatcher()
    {
        // A null adapter, as left by shutdown, counts as having no dispatcher.
        return (m_dispatcherAdapter == null || m_dispatcherAdapter.getConsumerDispatchers().isEmpty());
    }

    private boolean hasOnlyDispatcher()
    {
        return (m_dispatcherAdapter != null && m_dispatcherAdapter.getConsumerDispatchers().size() == 1);
    }

    private boolean hasDispatcher(byte producerClusterId)
    {
        // Expects the adapter to exist; callers use it only on paths where it does.
        return m_dispatcherAdapter.getConsumerDispatchers().containsKey(producerClusterId);
    }

    // Only transition the dispatcher for this clusterId to unrecoverable, leaving the rest of the consumer
    // running.  If a dispatcher doesn't exist for this clusterId, do nothing.
    void unrecoverable(Throwable t, byte reportingClusterId)
    {
        // The early return also covers a null adapter after shutdown.
        if (hasNoDispatcher()) {
            return;
        }
        DRConsumerDispatcher dispatcher = m_dispatcherAdapter.getConsumerDispatchers().get(reportingClusterId);
        if (dispatcher != null){
            dispatcher.unrecoverable(t, false);
        }
    }

    @Override
    public void acceptPromotion()
    {
        m_executor.submit(new Runnable() {

            @Override
            public void run() {
                // Set on the executor, so a dispatcher created by a later task is promoted in
                // createConsumerDispatcher, while the loop promotes the existing ones.
                m_isLeader = true;
                for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
                    dispatcher.acceptPromotion();
                }
            }

        });
    }

    // Copy the dispatchers under the adapter's lock so callers can iterate without holding it
    private List<DRConsumerDispatcher> getDispatcherListCopy() {
        if (hasNoDispatcher()) {
            return Collections.emptyList();
        }
        List<DRConsumerDispatcher> list;
        // The same monitor is held in connect while a new dispatcher is registered and given its
        // initial clusters, so a copy never falls between those two steps.
        synchronized(m_dispatcherAdapter) {
            list = new ArrayList<>(m_dispatcherAdapter.getConsumerDispatchers().values());
        }
        return list;
    }

    @Override
    public void updateCatalog(final CatalogContext catalog, final String newConnectionSource, final byte snapshotSource)
    {
        m_executor.submit(new Runnable() {
            @Override
            public void run() {
                // A disabled consumer clears m_connected, so initializeInternal connects once the
                // consumer is enabled again.
                if (!m_consumerClusterAdapter.isConsumerConnectionEnabled()) {
                    // if consumer was disabled, make sure we connect after catalog update
                    m_connected = false;
                }

                // A bad SSL setting is only logged; the factory below still takes whatever context
                // the adapter now holds.
                try {
                    m_consumerClusterAdapter.updateConfiguredSslContext();
                } catch (IllegalArgumentException e) {
                    m_consumerLog.error(
                            "Failed to update DR connection SSL configuration. Please check and retry.", e);
                }
                m_factory.configureClientSslContext(m_consumerClusterAdapter.getConfiguredSslContext());

                // With no dispatchers, the new connection source and snapshot source are applied,
                // and a connection is tried only if initialization had given up.
                if (hasNoDispatcher()) {
                    // No dispatchers, attempt connect again if connection source is updated
                    if (newConnectionSource != null) {
                        m_hostsForConnect = m_consumerClusterAdapter.getConfiguredProducerHosts();
                    }
                    m_snapshotSource = snapshotSource;
                    if (m_reinitialize && !m_hostsForConnect.isEmpty() &&
                            m_consumerClusterAdapter.isConsumerConnectionEnabled()) {
                        initializeInternal(); // already on m_executor
                    }
                }
                else {
                    // Once replicating, any later connect of this gateway resumes from the
                    // trackers instead of requesting a snapshot.
                    m_resumeReplication = true;
                    // Pass the local catalog commands on to every dispatcher
                    DRCatalogCommands localCatalogCommands = DRCatalogDiffEngine.serializeCatalogCommandsForDr(catalog.catalog, 8);
                    for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
                        dispatcher.updateCatalog(localCatalogCommands.commands, catalog.catalogVersion, newConnectionSource);
                    }
                }
            }
        });
    }

    @Override
    public void swapTables(final Set<Pair<String, Long>> swappedTables) {
        m_executor.submit(new Runnable() {
            @Override
            public void run() {
                // Nothing to do before the first dispatcher exists.
                if (!hasNoDispatcher()) {
                    for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
                        dispatcher.swapTables(swappedTables);
                    }
                }
            }
        });
    }

    @Override
    public Map<Byte, DRRoleStats.State> getStates() {
        try {
            // States are read on the executor so they match the dispatcher set seen by other
            // tasks.
            return m_executor
                    .submit(() -> {
                        if (hasNoDispatcher()) {
                            // With no dispatcher, a single PENDING entry under cluster id -1 is
                            // reported.
                            return ImmutableMap.of((byte) -1, State.PENDING);
                        }
                        Map<Byte, DRRoleStats.State> dispatcherStates = new HashMap<>();
                        for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
                            dispatcherStates.put(dispatcher.getProducerClusterId(), dispatcher.getStateForRoleStats());
                        }
                        return dispatcherStates;
                    })
                    .get(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return ImmutableMap.of((byte) -1, State.PENDING);
        } catch (InterruptedException | ExecutionException e) {
            m_consumerLog.error("Failed to get DR consumer stats", e);
            return ImmutableMap.of();
        }
    }

    // Only fills the conversation members if none are known yet
    private void initializeConversationFileMeshMembers(List<MeshMemberInfo> expectedClusterMembers) {
        // Members given by setInitialConversationMembership therefore win over those collected
        // later from a mesh query in connect.
        if (m_conversationFileMeshMembers.isEmpty()) {
            for (MeshMemberInfo member : expectedClusterMembers) {
                m_conversationFileMeshMembers.put(member.m_clusterId, member);
            }
        }
    }

    private boolean hasValidClusterTracker() throws DRConsumerException
    {
        // When the sites hold no tracker at all, the empty map is kept as m_initialTrackers and no
        // resume is possible.
        Map<Integer, Map<Integer, PerProducerTrackerData>> clusterTracker = getTrackersFromSites();
        if (clusterTracker.isEmpty()) {
            m_initialTrackers = clusterTracker;
            return false;
        }

        // In AA, conversation members must be known once trackers exist
        assert(!m_consumerClusterAdapter.isActiveActive() || !m_conversationFileMeshMembers.isEmpty());
        // Trackers count as valid when no data source cluster is recorded or when they include it;
        // for example, with data source 2 and tracker keys {1, 3} this returns false and the
        // trackers are kept for connect. The cast to int is needed because tracker keys are
        // Integer.
        if (m_dataSourceCluster == -1 || clusterTracker.containsKey((int)m_dataSourceCluster)) {
            return true;
        }
        m_initialTrackers = clusterTracker;
        return false;
    }

    // Records the data source cluster and the expected conversation members
    @Override
    public void setInitialConversationMembership(byte dataSourceCluster, List<MeshMemberInfo> expectedClusterMembers)
    {
        // Runs on the calling thread, not the executor; the list is logged as
        // clusterId/creationTime pairs.
        m_dataSourceCluster = dataSourceCluster;
        if (m_consumerLog.isInfoEnabled() && !expectedClusterMembers.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            for (MeshMemberInfo member : expectedClusterMembers) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(member.m_clusterId + "/" + member.m_creationTime);
            }
            m_consumerLog.info("This cluster is a DR consumer establishing connection back with: " + sb);
        }
        initializeConversationFileMeshMembers(expectedClusterMembers);
    }

    @Override
    public void initialize(final StartAction startAction, boolean doActualRecover)
    {
        // A JOIN start returns at once without queueing anything.
        if (startAction == StartAction.JOIN) {
            return;
        }
        m_executor.submit(new Runnable() {
            @Override
            public void run() {
                if (m_consumerLog.isDebugEnabled()) {
                    m_consumerLog.debug("ConsumerDRGatewayImpl.initialize(" + startAction + ", " + doActualRecover + ')');
                }
                // Trackers are examined only when doesJoin() is true for the start action or an
                // actual recovery is requested; otherwise initializeInternal runs with the current
                // m_resumeReplication.
                if (startAction.doesJoin() || doActualRecover) {
                    // Decide whether replication can resume from the existing trackers
                    try {
                        // Valid trackers resume replication; an active-active cluster that knows
                        // its conversation members but has no valid trackers stops here for good,
                        // since m_doInitialize is cleared.
                        if (hasValidClusterTracker()) {
                            m_resumeReplication = true;
                        } else if (m_consumerClusterAdapter.isActiveActive() &&
                                !m_conversationFileMeshMembers.isEmpty()) {
                            assert(m_initialTrackers != null && m_initialTrackers.isEmpty());
                            String errMsg = "DR Subsystem could not be recovered because the Sync Snapshot "
                                        + "did not complete successfully. Please restart the cluster in "
                                        + "CREATE mode and with the DR connection source of an existing "
                                        + "cluster.";
                            m_consumerLog.error(errMsg);
                            m_doInitialize = false;
                            return;
                        }
                    } catch (DRConsumerException e) {
                        String errMsg = "DR Subsystem could not be initialized because the tracker retrieval failed: ";
                        m_consumerLog.error(errMsg, e);
                        m_doInitialize = false;
                        return;
                    }
                }
                // Any other case, such as a non-active-active cluster without trackers, goes on to
                // connect with a snapshot request.
                initializeInternal();
            }
        });
    }

    private void initializeInternal()
    {
        if ( m_consumerLog.isDebugEnabled() ) {
            m_consumerLog.debug("ConsumerDRGatewayImpl.initializeInternal(). m_connected: " +
                    m_connected + ", m_doInitialize: " + m_doInitialize);
        }

        // check connected above in case it's already running
        if (m_connected) {
            return;
        }
        // Cleared before trying; each branch that gives up without scheduling a retry sets it
        // again.
        m_reinitialize = false;
        // When recovery was refused, m_reinitialize stays false, so neither catalog nor topology
        // updates try again.
        if (!m_doInitialize) {
            return;
        }
        if (m_consumerClusterAdapter.isConsumerConnectionEnabled() &&
                m_hostsForConnect != null && !m_hostsForConnect.isEmpty()) {
            try {

                try {
                    // A DRConsumerException is only logged and leaves m_connected false, which
                    // leads to the retry below.
                    m_connected = connect(m_resumeReplication);
                } catch (DRConsumerException e) {
                    m_consumerLog.warn("Error connecting to mesh : " + e.getMessage());
                    if (m_consumerLog.isDebugEnabled()) {
                        m_consumerLog.debug("Error connecting to mesh ", e);
                    }
                }
                if (!m_connected) {
                    m_consumerLog.warn("Failed to connect to cluster mesh. Retrying in " + INIT_RETRY_MILLIS + " ms");
                    try {
                        // The retry is queued on the same executor, so it is ordered with other
                        // gateway tasks; after executor shutdown the schedule is rejected and no
                        // retry happens.
                        m_retryInitializeFuture = m_executor.schedule(this::initializeInternal,
                                INIT_RETRY_MILLIS, TimeUnit.MILLISECONDS);
                    }
                    catch (RejectedExecutionException ignore) {
                        if (m_consumerLog.isDebugEnabled()) {
                            m_consumerLog.debug("Possible error during executor shutdown.", ignore);
                        }
                    }
                } else {
                    m_retryInitializeFuture = null;
                }
            } catch (Exception e) {
                m_consumerLog.error("Unexpected error in DR consumer trying to connect to " + m_hostsForConnect, e);
                // This text is the one getLeaderMemberInfo throws for an unknown snapshot cluster
                // id, so the second error line is skipped for it.
                if (e.getMessage() != null &&
                        e.getMessage().contains("specified for snapshot is not a valid cluster of this mesh")) {
                    // already reported by the error above
                } else {
                    m_consumerLog.error("This cluster is not receiving DR data from other clusters. Cluster may "
                            + "need to be restarted after fixing the problem.");
                }
                m_reinitialize = true;
            }
        } else {
            // Both cases set m_reinitialize, so enabling the consumer or adding connection sources
            // through a catalog update starts the connection.
            if(!m_consumerClusterAdapter.isConsumerConnectionEnabled()){
                m_consumerLog.info("DR consumer is disabled. " +
                        "Will connect to producers once consumer is enabled");
            } else {
                m_consumerLog.info("No DR connection sources specified. Will try connecting when " +
                        "connection sources is updated");
            }
            m_reinitialize=true;
        }
    }

    @Override
    public void populateEmptyTrackersIfNeeded(byte producerClusterId,
                                              int producerPartitionCount)
    {
        // A single-entry map from producer cluster id to its partition count, written with Java
        // serialization.
        Map<Byte, Integer> clusterIdToPartitionCountMap = new HashMap<Byte, Integer>();
        clusterIdToPartitionCountMap.put(producerClusterId, producerPartitionCount);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(clusterIdToPartitionCountMap);
            oos.flush();
            byte []clusterIdToPartitionCountMapBytes = baos.toByteArray();
            oos.close();
            // 4 byte (int) task id, the serialized map and one trailing byte
            ByteBuffer params = ByteBuffer.allocate(clusterIdToPartitionCountMapBytes.length + 4 + 1);
            // The task type ordinal comes first, followed by the serialized map.
            params.putInt(ExecutionEngine.TaskType.INIT_DRID_TRACKER.ordinal());
            params.put(clusterIdToPartitionCountMapBytes);

            // array() returns the whole backing array, including the trailing byte, which is not
            // written.
            final byte[] paramsBytes = params.array();
            // The task is resubmitted until a response reports SUCCESS; each attempt blocks the
            // calling thread in fut.get() with no timeout.
            do {
                final SettableFuture<Boolean> fut = SettableFuture.create();

                m_clientInterface.callExecuteTaskAsync(
                        new SimpleClientResponseAdapter.Callback()
                {
                    @Override
                    public void handleResponse(ClientResponse response)
                    {
                        fut.set(response.getStatus() == ClientResponse.SUCCESS);
                    }
                }, paramsBytes);
                if (fut.get()) {
                    if (m_consumerLog.isDebugEnabled()) {
                        m_consumerLog.debug("Succeeded in populating empty trackers for producer cluster " + producerClusterId);
                    }
                    return;
                }
            } while (true);
        } catch (Exception e) {
            m_consumerLog.warn("Unexpected failure in PopulateEmptyTrackers for Producer cluster " + producerClusterId);
        }
    }

    // Connects to one of the configured producer hosts, queries the mesh and sets up the dispatchers
    private boolean connect(boolean resumeReplication) throws DRConsumerException
    {
        // Each attempt uses its own network pool and a single client, both closed in the finally
        // block; the dispatchers open their own connections through their factories.
        VoltNetworkPool network = m_factory.createNetworkPool();
        network.start();
        AbstractDRClient client = null;
        try {
            // Fail early if no producer host accepts the connection
            client = connectToClient(network, m_hostsForConnect);
            if (client == null) {
                return false;
            }
            int agreedVersion = client.getAgreedProtocolVersion();
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("Mesh Connection to " + client.getProducerClusterHost() +
                        " succeeded; Agreed protocol version on initial mesh connection is " + agreedVersion);
            }

            QueryResponse query = null;
            // Protocol versions below 7 are rejected with a DRConsumerException, which
            // initializeInternal treats as a failed attempt and retries.
            if (agreedVersion < 7) {
                throw new DRConsumerException("Remote cluster's protocol version is too old to establish replication", true);
            }
            // OK to synchronously get query results.
            query = (QueryResponse) client.query(true).get();
            if (query == null) {
                return false;
            }

            // The fresh path asks the producer for a snapshot (requestSnapshot true).
            if (!resumeReplication) {
                if (!m_consumerClusterAdapter.isActiveActive()) {
                    // In one-way replication, only hosts of the cluster being queried may be
                    // configured; the dispatcher below uses the configured host list as that
                    // cluster's nodes.
                    verifyReplicaSourceInfo(query);
                    assert(getDispatcher(query.getClusterId()) == null);
                    MeshMemberInfo producerInfo = new MeshMemberInfo(query.getClusterId(), query.getCreationId(),
                            query.getGlobalPartitionCount(), agreedVersion, m_hostsForConnect);
                    DRConsumerDispatcher dispatcher = createConsumerDispatcher(producerInfo, true);
                    assert(dispatcher != null);
                    dispatcher.initialize(resumeReplication);
                } else {
                    // With no snapshot source configured, findLeader picks the leader; otherwise
                    // the named cluster must be in the mesh.
                    MeshMemberInfo leaderInfo = (m_snapshotSource == -1) ?
                            findLeader(query) : getLeaderMemberInfo(query, m_snapshotSource);
                    // When this cluster is chosen, no dispatcher is created, yet connect still
                    // returns true, and other clusters arrive later through
                    // startConsumerDispatcher.
                    if (leaderInfo.m_clusterId == m_consumerClusterId) {
                        m_consumerLog.info("This is the leader DR cluster. Waiting for other clusters to join");
                    } else {
                        // An incompatible catalog throws a DRConsumerException carrying the diff,
                        // so the attempt is retried after the delay.
                        checkLeaderCatalogCompatibility(leaderInfo, query);
                        m_consumerLog.info("Connecting to leader cluster: " + leaderInfo.m_clusterId);
                        List<MeshMemberInfo> meshMembers = collectAllClusters(query);
                        // The leader becomes the data source that hasValidClusterTracker,
                        // deactivateConsumerDispatcher and isSafeForDropLocal refer to.
                        m_dataSourceCluster = leaderInfo.m_clusterId;
                        initializeConversationFileMeshMembers(meshMembers);
                        DRConsumerDispatcher dispatcher;
                        // communicate members info with dispatcher
                        synchronized (m_dispatcherAdapter) {
                            dispatcher = createConsumerDispatcher(leaderInfo, true);
                            assert (dispatcher != null);
                            dispatcher.setInitialClusters(meshMembers);
                        }
                        // Initialization starts outside the adapter monitor, after the initial
                        // clusters are set.
                        dispatcher.initialize(false);
                    }
                }
            } else {
                // Resuming replication from the existing trackers
                if (m_initialTrackers == null) {
                    // hasValidClusterTracker may have stored trackers already, possibly empty
                    // ones; they are fetched here only when nothing was stored.
                    m_initialTrackers = getTrackersFromSites();     // synchronously fetch trackers; used for the first connect only
                }

                // Indexes the queried clusters by id so their current hosts can be looked up.
                List<MeshMemberInfo> meshClusters = collectAllClusters(query);
                Map<Byte, MeshMemberInfo> meshQueryClusters = new HashMap<Byte, MeshMemberInfo>();
                for (MeshMemberInfo info : meshClusters) {
                    meshQueryClusters.put(info.m_clusterId, info);
                }

                if (!m_consumerClusterAdapter.isActiveActive()) {
                    m_consumerLog.info("This cluster is a DR consumer establishing connection with " + query.getClusterId() + "/" + query.getCreationId());
                    MeshMemberInfo producerInfo = new MeshMemberInfo(query.getClusterId(), query.getCreationId(),
                            query.getGlobalPartitionCount(), agreedVersion, m_hostsForConnect);

                    // In one-way mode a single dispatcher for the queried cluster resumes from the
                    // stored trackers, without a snapshot.
                    DRConsumerDispatcher dispatcher = createConsumerDispatcher(producerInfo, false);
                    assert(dispatcher != null);
                    dispatcher.setClusterTrackers(m_initialTrackers);
                    dispatcher.initialize(true);
                } else {
                    // Populate empty trackers for conversation clusters without one, refresh the hosts
                    // of conversation clusters from the query, then start a dispatcher for each
                    // conversation cluster.
                    Set<Byte> trackerClusterIds = new HashSet<Byte>();
                    // Tracker keys are Integer cluster ids, narrowed to byte so they compare with
                    // the conversation map's keys.
                    for (int clusterId : m_initialTrackers.keySet()) {
                        trackerClusterIds.add((byte) clusterId);
                    }

                    // Both are live key-set views, so retainAll below removes the non-conversation
                    // clusters from meshQueryClusters itself, while the puts into
                    // m_conversationFileMeshMembers replace values without changing its key set.
                    Set<Byte> commonClusters = meshQueryClusters.keySet();
                    Set<Byte> conversationClusters = m_conversationFileMeshMembers.keySet();
                    // For example, conversation clusters {1, 2, 3} with trackers for {1, 2}
                    // populate empty trackers for cluster 3 using its stored partition count.
                    Set<Byte> missingTracker = Sets.difference(conversationClusters, trackerClusterIds);
                    for (byte missingTrackerForCluster : missingTracker) {
                        MeshMemberInfo clusterInfo = m_conversationFileMeshMembers.get(missingTrackerForCluster);
                        populateEmptyTrackersIfNeeded(clusterInfo.m_clusterId, clusterInfo.m_partitionCount);
                    }

                    commonClusters.retainAll(conversationClusters);
                    // Only clusters that the query reports with at least one host get their stored
                    // node list refreshed.
                    for (byte clusterId : commonClusters) {
                        List<HostAndPort> hostAndPorts = meshQueryClusters.get(clusterId).m_nodes;
                        if (!hostAndPorts.isEmpty()) {
                            // Update hosts (but nothing else) for these from the query: some could have changed
                            m_conversationFileMeshMembers.put(clusterId, new MeshMemberInfo(
                                m_conversationFileMeshMembers.get(clusterId), hostAndPorts));
                        }
                    }

                    // This cluster's own member info, with its DR interface and port as its only
                    // node; it is the first start cursor sent by every new dispatcher.
                    MeshMemberInfo ourCluster = new MeshMemberInfo(m_consumerClusterId, m_consumerClusterAdapter.getClusterCreateTime(),
                            m_consumerClusterAdapter.getPartitionCount(), 8,
                            new ArrayList(Arrays.asList(HostAndPort.fromParts(
                                    m_consumerClusterAdapter.getDRInterface(),
                                    m_consumerClusterAdapter.getDRPort()))));
                    // Each new dispatcher gets a start cursor for this cluster and then one for
                    // every conversation cluster other than its own producer cluster.
                    for (byte clusterId : conversationClusters) {
                        // A null result means a dispatcher for that cluster already exists, and it
                        // is skipped.
                        DRConsumerDispatcher dispatcher = createConsumerDispatcher(m_conversationFileMeshMembers.get(clusterId), false);
                        if (dispatcher != null) {
                            dispatcher.setClusterTrackers(m_initialTrackers);
                            dispatcher.sendStartCursor(ourCluster);
                            // With conversation clusters {1, 2}, the dispatcher for 1 gets cursors
                            // for this cluster then 2, and the dispatcher for 2 gets this cluster
                            // then 1.
                            for (byte missingClusterId : conversationClusters) {
                                if (missingClusterId != clusterId) {
                                    dispatcher.sendStartCursor(m_conversationFileMeshMembers.get(missingClusterId));
                                }
                            }
                            dispatcher.initialize(true);
                        }
                    }
                    if (conversationClusters.isEmpty()) {
                        m_consumerLog.info("This is the recovered leader DR cluster. Waiting for other clusters to join");
                    }
                }
            }
            // The initial trackers are only used for the first connection
            m_initialTrackers = null;

        } finally {
            // Runs on every exit, including the early false returns and thrown exceptions.
            if (client != null) {
                client.close();
            }
            try {
                network.shutdown();
            } catch (Exception e) {
                if (m_consumerLog.isDebugEnabled()) {
                    m_consumerLog.debug("Error shutting down VoltNetwork pool", e);
                }
            }
        }
        return true;
    }

    Map<Integer, Map<Integer, PerProducerTrackerData>> getTrackersFromSites() throws DRConsumerException
    {
        // Get site0 trackers first to learn the largest producer partition count
        int maxPartitionCount = 0;
        // Passing an empty partition set first yields the site 0 trackers; if they are empty, no
        // site holds a tracker and an empty map is returned.
        Map<Integer, ClusterTrackerData> site0Trackers = m_dispatcherAdapter.collectPerPartitionTrackersSync(null, Collections.emptySet());
        if (site0Trackers.isEmpty()) {
            return new HashMap<>(site0Trackers);
        } else {
            // For example, producers with 4 and 8 partitions give 8.
            maxPartitionCount = site0Trackers.values()
                    .stream()
                    .mapToInt(ClusterTrackerData::getProducerPartitionCount)
                    .max()
                    .getAsInt();
        }

        // Fetch trackers for the producer partitions led from the locally led consumer partitions
        int consumerPartitionCount = m_consumerClusterAdapter.getPartitionCount();
        Set<Integer> allLedPartitions = new HashSet<>();
        // DRConsumerDispatcher.getLedProducerPartitions maps the locally led consumer partitions,
        // using this maximum and the consumer partition count, to the producer partitions whose
        // trackers are fetched.
        allLedPartitions.addAll(DRConsumerDispatcher.getLedProducerPartitions(
                m_locallyLedConsumerPartitions, maxPartitionCount, consumerPartitionCount));
        // A mutable copy is returned because connect and hasValidClusterTracker keep it as
        // m_initialTrackers.
        return new HashMap<>(m_dispatcherAdapter.collectPerPartitionTrackersSync(null, allLedPartitions));
    }

    /**
     * Verifies that none of the configured connection sources belongs to a cluster other than
     * the master cluster of the query result; throws if one does.
     */
    private void verifyReplicaSourceInfo(QueryResponse query)
    {
        // Used to skip the first cluster of the query list.
        boolean first = true;
        for (DRAgent.ClusterInfo clusterInfo : query.getClusters()) {
            // First cluster in list is master cluster, rest are replicas of master
            if (first) {
                first = false;
                continue;
            } else {
                for (DRAgent.NodeInfo nodeInfo : clusterInfo.getNodeInfoList()) {
                    HostAndPort nodeHostPort = HostAndPort.fromParts(nodeInfo.getHostname(), nodeInfo.getDrport());
                    // Compares against the configured hosts from the adapter, not
                    // m_hostsForConnect, so hosts added by topology updates are not checked.
                    if (m_consumerClusterAdapter.getConfiguredProducerHosts().contains(nodeHostPort)) {
                        throw new IllegalArgumentException("Invalid DR connection sources specified in deployment file. " +
                                nodeInfo.getHostname() + " is not part of master cluster");
                    }
                }
            }
        }
    }

    private AbstractDRClient connectToClient(VoltNetworkPool network, List<HostAndPort> producerHosts) throws DRConsumerException
    {
        // A random start spreads consumers over the producer hosts; for example, with 3 hosts and
        // start 2 the order is 2, 0, 1. Random.nextInt needs a non-empty list.
        int start = (new Random(System.currentTimeMillis())).nextInt(producerHosts.size());
        for (int i = start; i < (start + producerHosts.size()); i++) {
            HostAndPort hostPort = producerHosts.get(i % producerHosts.size());
            try {
                // Supply our create time and instance timestamp to the client
                return m_factory.createClient(network, hostPort.getHost(), hostPort.getPort(), m_consumerClusterId,
                        m_consumerClusterAdapter.getClusterCreateTime(),
                        m_consumerClusterAdapter.getInstanceId().getTimestamp(),
                        m_consumerClusterAdapter.getDRInterface(),
                        m_consumerClusterAdapter.getDRPort(),
                        m_consumerClusterStats);
            } catch (DRConsumerException e) {
                // A DRConsumerException only moves on to the next host; a null return means every
                // host failed that way.
                m_consumerLog.warn(e.getMessage());
            } catch (Throwable e) {
                // Any other failure aborts the whole attempt instead of trying the remaining
                // hosts.
                throw new DRConsumerException("Producer cluster host " + hostPort + " among " + producerHosts + " refused the connection attempt: " + e.getMessage(), true);
            }
        }
        return null;
    }

    private static List<HostAndPort> findHostsFromClusterInfo(ClusterInfo clusterInfo)
    {
        // Builds host:port pairs from each node's hostname and DR port, in the query's order.
        List<HostAndPort> hostPorts = new ArrayList<>();
        for (NodeInfo nodeInfo : clusterInfo.getNodeInfoList()) {
            hostPorts.add(HostAndPort.fromParts(nodeInfo.getHostname(), nodeInfo.getDrport()));
        }
        return hostPorts;
    }

    private MeshMemberInfo getLeaderMemberInfo(QueryResponse query, byte expectedLeader) throws DRConsumerException
    {
        MeshMemberInfo leader;

        // Scans the query for the requested cluster id only.
        for (ClusterInfo currCluster : query.getClusters()) {
            byte currClusterId = (byte) currCluster.getClusterId();
            if (currClusterId != expectedLeader) {
                continue;
            } else {
                // A recovery id of 0 or less gives a DRConsumerException, which is retried; a
                // cluster created after this one gives a RuntimeException, which stops the
                // attempts.
                if (currCluster.getRecoveryId() <= 0) {
                    throw new DRConsumerException("Preferred snapshot cluster " + expectedLeader +
                            " is not available currently");
                } else if (currCluster.getCreationId() > GaldeVo.instance().getClusterCreateTime()) {
                    // The preferred cluster must be older than this cluster
                    throw new RuntimeException("Preferred snapshot cluster " + expectedLeader +
                        " must be one that was created before this joining cluster.");
                }
                // This member carries only id, creation time and hosts.
                leader = new MeshMemberInfo(currClusterId, currCluster.getCreationId(), findHostsFromClusterInfo(currCluster));
                return leader;
            }
        }
        // This message is the one initializeInternal matches to suppress its second error line.
        throw new RuntimeException("Cluster id " + expectedLeader +
                " specified for snapshot is not a valid cluster of this mesh.");
    }

    // The leader is the cluster with the smallest positive recovery id that has nodes;
    // ties go to the smaller cluster id. This cluster is the starting candidate.
    private MeshMemberInfo findLeader(QueryResponse query) throws DRConsumerException
    {
        // Start with this cluster as the candidate
        MeshMemberInfo leader = new MeshMemberInfo(m_consumerClusterId, m_consumerClusterAdapter.getClusterCreateTime(), null);
        long leaderRecoveryId = m_consumerClusterAdapter.getInstanceId().getTimestamp();
        byte leaderClusterId = m_consumerClusterId;

        for (ClusterInfo currCluster : query.getClusters()) {
            byte currClusterId = (byte) currCluster.getClusterId();
            // Clusters with a recovery id of 0 or less, or with no nodes, are never chosen.
            if (currCluster.getRecoveryId() <= 0) {
                // cluster is quiescent since creation, cannot act as a leader
                continue;
            } else if (currCluster.getNodeInfoCount() <= 0) {
                // no known hosts for this cluster
                continue;
            }

            // For example, with this cluster at 500, cluster 2 at 300, cluster 3 at 300 and
            // cluster 4 at 0, cluster 4 is skipped, cluster 2 wins over 3 on the tie, and it beats
            // 500.
            if (currCluster.getRecoveryId() < leaderRecoveryId || (currCluster.getRecoveryId() == leaderRecoveryId &&
                    currClusterId < leaderClusterId))
            {
                // Set new leader
                List<HostAndPort> hostPorts = findHostsFromClusterInfo(currCluster);
                leaderRecoveryId = currCluster.getRecoveryId();
                leaderClusterId = currClusterId;
                leader = new MeshMemberInfo(currClusterId, currCluster.getCreationId(), hostPorts);
            }
        }
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Selected Leader Cluster is cluster " + leader.m_clusterId);
        }
        // If no cluster beats the candidate, the result is this cluster and connect waits for the
        // others to join.
        return leader;
    }

    // Check if consumer is compatible with the leader producer cluster
    private void checkLeaderCatalogCompatibility(MeshMemberInfo leader, QueryResponse query)
            throws DRConsumerException
    {
        VoltNetworkPool network = m_factory.createNetworkPool();
        network.start();
        AbstractDRClient client = null;
        try {
            // A second connection is opened only when the leader is not the cluster the mesh query
            // reached.
            if (leader.m_clusterId != query.getClusterId() || leader.m_creationTime != query.getCreationId()) {
                // Leader is not the producer cluster we just connected, need to connect to leader explicitly
                client = connectToClient(network, leader.m_nodes);
            }

            StringBuilder catalogDiff = new StringBuilder();
            // Compares the local catalog commands with m_producerCatalogCommands, which
            // notifyOfRemoteSchema stores from client responses.
            if (!DRConsumerDispatcher.checkCatalogCompatibility(
                    m_consumerClusterAdapter.getLocalCatalogCommands().commands,
                    m_producerCatalogCommands.getSecond(), leader.m_clusterId, catalogDiff)) {
                throw new DRConsumerException(catalogDiff.toString(), true);
            }
        } finally {
            if (client != null) {
                client.close();
            }
            try {
                network.shutdown();
            } catch (Exception e) {
                if (m_consumerLog.isDebugEnabled()) {
                    m_consumerLog.debug("Error shutting down VoltNetwork pool", e);
                }
            }
        }
    }

    void submitTask(Runnable task)
    {
        // Package-level entry for queueing work on the gateway executor.
        m_executor.submit(task);
    }

    private List<MeshMemberInfo> collectAllClusters(QueryResponse query)
    {
        List<ClusterInfo> rawList = query.getClusters();
        List<MeshMemberInfo> members = new ArrayList<MeshMemberInfo>(rawList.size());
        // Converts each queried cluster, keeping the query's order and its partition count and
        // protocol version.
        for (ClusterInfo info : rawList) {
            List<HostAndPort> nodeInfoList = new ArrayList<>(info.getNodeInfoCount());
            for (NodeInfo n : info.getNodeInfoList()) {
                nodeInfoList.add(HostAndPort.fromParts(n.getHostname(), n.getDrport()));
            }
            members.add(new MeshMemberInfo((byte)info.getClusterId(), info.getCreationId(), info.getGlobalPartitionCount(),
                    info.getProtocolVersion(), nodeInfoList));
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug(
                        "Mesh Query reported Cluster " + info.getClusterId() + " with hosts: " +
                        nodeInfoList.stream().map(node -> node.toString()).collect(Collectors.joining(", ")));
            }
        }
        return members;
    }

    @Override
    public void shutdown(final boolean isRestart, boolean isBlocking) throws InterruptedException, ExecutionException
    {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("ConsumerDRGateway.shutdown(isRestart: " + isRestart + ", isBlocking: " + isBlocking + ")");
        }
        // Runs on the executor, after every task queued before it.
        Callable<?> shutdownTask = new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                try {
                    // A null adapter means an earlier shutdown already tore it down.
                    if (m_dispatcherAdapter != null) {
                        for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
                            dispatcher.shutdown(true);
                            dispatcher.deregisterStats();
                        }
                        m_dispatcherAdapter.shutdownAdapter();
                        m_dispatcherAdapter = null;
                    }
                    m_mpCoordinator.shutdown();
                    m_mpCoordinator = null;

                    m_sharedAdapters.clear();
                    // Emptied so verifyStableResources recomputes it when the adapter is rebuilt.
                    m_locallyLedConsumerPartitions = ImmutableSet.of();
                    m_producerCatalogCommands = null;
                    m_consumerClusterAdapter.resetPartitionCount();

                    m_coordinator.resetPersistentState();
                    if (m_retryInitializeFuture != null) {
                        // Cancels a pending connection retry without interrupting a running one.
                        m_retryInitializeFuture.cancel(false);
                        m_retryInitializeFuture = null;
                    }
                    // Populate the Consumer Stats tables with a no-op base instance
                    GaldeVo.instance().getStatsAgent().deregisterStatsSourcesFor(StatsSelector.DRCONSUMERNODE , 0L);
                    GaldeVo.instance().getStatsAgent().deregisterStatsSourcesFor(StatsSelector.DRCONSUMERPARTITION, 0L);
                    GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.DRCONSUMERNODE, 0L,
                            new DRConsumerNodeStatsBase());
                    GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.DRCONSUMERPARTITION, 0L,
                            new DRConsumerPartitionStatsBase());

                    // A restart rebuilds the adapter and MP coordinator, reloads hosts and clears
                    // m_connected, all on the executor thread.
                    if (isRestart) {
                        setupInternal();
                    }
                } catch (Exception e) {
                    m_consumerLog.warn("Unable to reset DR consumer: " + e.getMessage());
                }
                return null;
            }
        };
        Future<?> fut = m_executor.submit(shutdownTask);
        // The shutdown task and anything queued before it still run; after this, every submit
        // throws RejectedExecutionException, which several callers here catch.
        if (!isRestart) {
            m_executor.shutdown();
            m_responseExecutor.shutdown();
        }
        if (isBlocking) {
            // Blocks until the task above has finished.
            fut.get();
        }
    }

    @Override
    public void restart(boolean isBlocking) throws InterruptedException, ExecutionException
    {
        shutdown(true, isBlocking);
        // Queued behind the shutdown task, so it runs on the rebuilt adapter.
        m_executor.submit(this::resetTrackersAndReinitialize);
    }

    public void shutdownPartitions(final int consumerPartitionId) throws InterruptedException, ExecutionException
    {
        submitTask(() -> {
            try {
                // Only shut down a partition that is currently led from this host
                if (m_locallyLedConsumerPartitions.contains(consumerPartitionId) && m_dispatcherAdapter != null) {
                    for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
                        dispatcher.shutdownConsumerPartition(consumerPartitionId, 0L);
                    }
                    // Rebuilds the set without the partition; for example, {1, 3, 5} minus 3
                    // becomes {1, 5}.
                    m_locallyLedConsumerPartitions = FluentIterable.from(m_locallyLedConsumerPartitions)
                            .filter(Predicates.not(Predicates.equalTo(consumerPartitionId)))
                            .toSet();
                }
            } catch (Exception e) {
                m_consumerLog.warn("Unable to migrate DR consumer partition: " + e.getMessage());
            }
        });
    }

    @Override
    public void repairCompleted(int partitionId, long initiatorHSId)
    {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Repair completed for P" + partitionId + " and HSId=" + CoreUtils.getHostIdFromHSId(initiatorHSId));
        }
        // Ignored while no dispatcher exists, since createConsumerDispatcher replays these calls;
        // only partitions whose new master is on this host are promoted.
        if (!hasNoDispatcher() && CoreUtils.getHostIdFromHSId(initiatorHSId) == m_hostId) {
            // Promote partition at this node
            addLocallyLedPartition(partitionId);
        }
    }

    /*
     * Shuts down the partition here if its leader moved to another host, or promotes it
     * here if the leader moved to this host.
     */
    @Override
    public void leaderMigrated(int partitionId, long initiatorHSId)
    {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Received leader migration COMPLETED for P" + partitionId + " and HSId=" + initiatorHSId);
        }
        // A partition led here whose leader moved to another host is shut down here; a leader that
        // arrived on this host is promoted; any other case does nothing.
        if (m_locallyLedConsumerPartitions.contains(partitionId) && CoreUtils.getHostIdFromHSId(initiatorHSId) != m_hostId) {
            try {
                shutdownPartitions(partitionId);
            } catch (InterruptedException | ExecutionException e) {
                if (m_consumerLog.isDebugEnabled()) {
                    m_consumerLog.debug("Unexpected error submitting consumer task", e);
                }
            }
        } else if (CoreUtils.getHostIdFromHSId(initiatorHSId) == m_hostId) {
            repairCompleted(partitionId, initiatorHSId);
        }
    }

    /*
     * When a locally led partition's leader starts moving to another host, create an ephemeral
     * ZK blocker for each producer cluster.
     */
    @Override
    public void leaderMigrationStarted(int partitionId, long initiatorHSId)
    {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Received leader migration started for P" + partitionId + " and HSId=" + initiatorHSId);
        }
        if (hasNoDispatcher()) {
            return;
        }
        // Runs on the calling thread; a blocker is created only when a partition led here starts
        // moving to another host.
        if (m_locallyLedConsumerPartitions.contains(partitionId) && CoreUtils.getHostIdFromHSId(initiatorHSId) != m_hostId) {
            for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
                byte producerClusterId = dispatcher.getProducerClusterId();
                try {
                    if (m_consumerLog.isDebugEnabled()) {
                        m_consumerLog.debug("Creating ZK blocker for " + producerClusterId);
                    }
                    // One ephemeral node per producer cluster, named by
                    // getLeaderMigrationBlockerName, so ZooKeeper removes it if this host's
                    // session ends.
                    m_consumerClusterAdapter.getZK().create(
                            ZKUtil.joinZKPath("/db/dr_consumer_partition_migration",
                                    getLeaderMigrationBlockerName(producerClusterId, partitionId)),
                            null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                } catch (Exception e) {
                    m_consumerLog.warn("Unexpected error occured while trying to create ZK blocker for partition migration", e);
                    // An existing node is accepted; any other failure makes that dispatcher
                    // unrecoverable.
                    if (!(e instanceof KeeperException.NodeExistsException)) {
                        dispatcher.unrecoverable(e);
                    }
                }
            }
        }
    }

    static String getLeaderMigrationBlockerName(byte producerClusterId, int partitionId)
    {
        // For example, producer cluster 2 and consumer partition 5 give "PC2_CP5".
        return "PC" + producerClusterId + "_CP" + partitionId;
    }

    @Override
    public void leaderMigrationFailed(int partitionId, long initiatorHSId)
    {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Received leader migration FAILED for P" + partitionId + " and HSId=" + initiatorHSId);
        }
        // Removes the blocker for every dispatcher, one node per producer cluster.
        for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
            clearLeaderMigrationBlocker(dispatcher, partitionId);
        }
    }

    final void clearLeaderMigrationBlocker(DRConsumerDispatcher dispatcher, int partitionId)
    {
        try {
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("Deleting ZK blocker for " + dispatcher.m_drProducerClusterId);
            }
            // Version -1 deletes the node whatever its version.
            m_consumerClusterAdapter.getZK().delete(
                        ZKUtil.joinZKPath("/db/dr_consumer_partition_migration",
                                getLeaderMigrationBlockerName(dispatcher.m_drProducerClusterId, partitionId)),
                        -1);
        } catch (Exception e) {
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("Error occured while trying to clear ZK blocker for partition migration", e);
            }
            // A missing node is accepted; any other failure is logged as an error and makes that
            // dispatcher unrecoverable.
            if (!(e instanceof KeeperException) ||
                    ((KeeperException) e).code() != KeeperException.Code.NONODE) {
                m_consumerLog.error("Unexpected error occured while trying to clear ZK blocker for partition migration", e);
                dispatcher.unrecoverable(e);
            }
        }
    }

    @Override
    public DRConsumerMpCoordinator getDRConsumerMpCoordinator()
    {
        return m_mpCoordinator;
    }

    DRConsumerDispatcher getDispatcher(byte producerClusterId)
    {
        // Expects the adapter to exist; returns null for an unknown cluster.
        return m_dispatcherAdapter.getConsumerDispatchers().get(producerClusterId);
    }

    // A negative cluster id is not specific to one producer cluster: every dispatcher becomes unrecoverable.
    @Override
    public void clusterUnrecoverable(byte clusterId, final Throwable t)
    {
        // Runs on the calling thread, so it iterates a copy taken under the adapter monitor.
        if (clusterId < 0) {
            List<DRConsumerDispatcher> dispatchers = getDispatcherListCopy();
            for (DRConsumerDispatcher dispatcher : dispatchers) {
                dispatcher.unrecoverable(t);
            }
        } else {
            DRConsumerDispatcher dispatcher = getDispatcher(clusterId);
            if (dispatcher != null) {
                dispatcher.unrecoverable(t);
            }
        }
    }

    @Override
    public boolean isSafeForReset(byte clusterId)
    {
        // Before the executor exists the answer is false.
        if (m_executor == null) {
            // not initialized yet
            return false;
        }
        try {
            return m_executor.submit(() -> {
                // With -1, the answer is true when at most one dispatcher exists; for a given
                // cluster it needs a dispatcher that has not yet received a stream start, and that
                // check pauses the dispatcher.
                if (clusterId == -1) {
                    return hasNoDispatcher() || hasOnlyDispatcher();
                }
                return hasDispatcher(clusterId) && !pauseAndcheckStreamStartReceived(clusterId);
            }).get();
        } catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
            return false;
        }
    }

    private boolean pauseAndcheckStreamStartReceived(byte clusterId)
    {
        DRConsumerDispatcher dispatcher = getDispatcher(clusterId);
        // The dispatcher is paused before the check; without a normal receiver it is neither
        // paused nor counted as started.
        if (dispatcher != null  && dispatcher.m_normalReceiver != null) {
            dispatcher.pause();
            return dispatcher.m_normalReceiver.hasReceivedStreamStart();
        }
        return false;
    }

    @Override
    public void pauseConsumerDispatcher(byte clusterId)
    {
        assert m_executor != null;
        try {
            // Queued so it is ordered with other gateway tasks; a rejected submit after shutdown
            // is ignored.
            m_executor.submit(() -> {
                DRConsumerDispatcher dispatcher = getDispatcher(clusterId);
                if (dispatcher != null) {
                    dispatcher.pause();
                }
            });
        } catch (RejectedExecutionException ignore) {};
    }

    @Override
    public void resumeConsumerDispatcher(byte clusterId)
    {
        assert m_executor != null;
        try {
            // Same ordering and rejection handling as pauseConsumerDispatcher.
            m_executor.submit(() -> {
                DRConsumerDispatcher dispatcher = getDispatcher(clusterId);
                if (dispatcher != null) {
                    dispatcher.resume();
                }
            });
        } catch (RejectedExecutionException ignore) {};
    }

    // Queued by restart(): clears all applied trackers and conversations, then connects again
    private void resetTrackersAndReinitialize()
    {
        try {
            // A failed reset is logged, and initializeInternal still runs.
            m_dispatcherAdapter.resetAllTrackersSync();
            // Clearing the members means connect no longer finds stored conversation clusters and
            // uses the mesh query instead.
            m_conversationFileMeshMembers.clear();
        } catch (DRConsumerException e) {
            m_consumerLog.error("DR Subsystem could not clear all applied trackers and conversations", e);
        }
        initializeInternal();
    }

    @Override
    public void resetDrAppliedTracker(final byte clusterId) {
        m_executor.submit(() -> {
            if (m_consumerLog.isDebugEnabled()) {
                m_consumerLog.debug("Resetting  Applied Tracker for " + clusterId);
            }
            assert (m_dispatcherAdapter != null);
            try {
                    // Resets the given cluster's tracker on every partition known to the
                    // cartographer, not only the ones led here.
                    m_dispatcherAdapter.resetPerPartitionTrackersSync(new HashSet<Integer>(m_cartographer.getPartitions()), clusterId);
            } catch (Exception e) {
                m_consumerLog.error("DR Subsystem could not clear applied tracker", e);
            }
        });
    }

    // Response handler callbacks for the DR clients created by m_factory
    @Override
    public void addListener(ListenableFuture<?> fut, AbstractDRClient.DRClientResponseTask listener) {
        // The gateway takes only schema notifications and task submission from its clients;
        // listeners and buffers are not accepted.
        throw new UnsupportedOperationException("addListener should not be called on gateway response handler");
    }

    @Override
    public void notifyOfRemoteSchema(Pair<Long, String> serializedCatalogCommands)
    {
        // Read by checkLeaderCatalogCompatibility and cleared on shutdown.
        m_producerCatalogCommands = serializedCatalogCommands;
    }

    @Override
    public Future<?> submitTask(AbstractDRClient.DRClientResponseTask task) {
        // Client tasks run on the gateway executor, ordered with all other gateway work.
        return m_executor.submit(task);
    }

    @Override
    public Future<?> submitAsyncTask(AbstractDRClient.DRClientResponseTask task) {
        // Async tasks use the separate response executor, so they do not wait behind gateway
        // tasks.
        return m_responseExecutor.submit(task);
    }

    @Override
    public void offer(InvocationBuffer ib)
    {
        throw new UnsupportedOperationException("offer should not be called on gateway response handler");
    }

    @Override
    public void connectionLost(String host, Long source)
    {
    }

    @Override
    public void addLocallyLedPartition(int partitionId)
    {
        m_executor.submit(new Runnable()
        {
            @Override
            public void run() {
                if (m_consumerLog.isDebugEnabled()) {
                    m_consumerLog.debug("Existing locally led consumer partitions are " +
                            Arrays.toString(m_locallyLedConsumerPartitions.toArray()) +
                            ", consumer partition " + partitionId + " is promoted at this node.");
                }
                // Runs on the executor; a partition already in the set is ignored, so repeated
                // promotions notify the dispatchers only once.
                if (!m_locallyLedConsumerPartitions.contains(partitionId)) {
                    ImmutableSet.Builder<Integer> builder = ImmutableSet.builder();
                    builder.addAll(m_locallyLedConsumerPartitions);
                    builder.add(partitionId);
                    m_locallyLedConsumerPartitions = builder.build();
                    // Tell all the dispatchers that there is a newly accessible consumer partition
                    for (DRConsumerDispatcher dispatcher : m_dispatcherAdapter.getConsumerDispatchers().values()) {
                        dispatcher.finalizePromotePartition(partitionId);
                    }
                }
            }
        });
    }

    @Override
    public void dropLocal()
    {
        m_executor.submit(() -> {
            // The flag is set even if creating a barrier fails; stopConsumerDispatcher acts on it
            // once the last dispatcher stops.
            m_dropLocal = true;
            // create a ZK drop barrier for each dispatcher
            ZooKeeper zk = m_consumerClusterAdapter.getZK();
            for (DRConsumerDispatcher dispatcher : getDispatcherListCopy()) {
                byte producerClusterId = dispatcher.getProducerClusterId();
                ZKCountdownLatch latch;
                try {
                    // Each dispatcher gets a count-of-1 latch under /db/dr_replica_drop_barrier
                    // named after its producer cluster id.
                    latch = new ZKCountdownLatch(zk,
                            ZKUtil.joinZKPath("/db/dr_replica_drop_barrier", "cluster" + producerClusterId), 1);
                    dispatcher.checkDropBarrier(latch);
                } catch (KeeperException | InterruptedException e) {
                    if (m_consumerLog.isDebugEnabled()) {
                        m_consumerLog.debug("Unexpected error creating ZK latch for drop current cluster", e);
                    }
                }
            }
        });
    }

    @Override
    public boolean isSafeForDropLocal()
    {
        // Runs on the calling thread; with no dispatcher the answer is false.
        if (hasNoDispatcher()) {
            return false;
        }
        if (m_dataSourceCluster != -1) {
            DRConsumerDispatcher dispatcher = getDispatcher(m_dataSourceCluster);
            if (dispatcher != null) {
                // The data source dispatcher must be in RECEIVE and, when it has initial clusters,
                // there must be at least that many dispatchers; for example, 3 initial clusters
                // and 2 dispatchers give false.
                if (dispatcher.m_dispatcherState.m_state != DRStateMachine.State.RECEIVE) {
                    return false;
                }
                List<MeshMemberInfo> initialClusters = dispatcher.getInitialClusters();
                if (initialClusters != null && getDispatcherListCopy().size() < initialClusters.size()) {
                    return false;
                }
            }
        }
        return true;
    }

    boolean isDropLocal() {
        return m_dropLocal;
    }

    @Override
    public void handleProducerClusterElasticChange(byte producerClusterId,
            int newProducerPartitionCount) {
        if (m_consumerLog.isDebugEnabled()) {
            m_consumerLog.debug("Received elastic change notification for PC " + producerClusterId +
                    ". New partition count=" + newProducerPartitionCount);
        }

        // Pass the new partition count to the producer cluster's dispatcher
        m_executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor and expects a dispatcher to exist for that producer
                // cluster.
                DRConsumerDispatcher dispatcher = getDispatcher(producerClusterId);
                assert(dispatcher != null);
                dispatcher.handleProducerClusterElasticChange(newProducerPartitionCount);
            }
        });
    }

    @Override
    public void logActiveConversations() {
        // Logs on the calling thread, from a copy of the dispatcher list.
        if (!m_consumerClusterAdapter.isConsumerConnectionEnabled()) {
            m_consumerLog.info("DR consumer is not enabled");
            return;
        }

        List<DRConsumerDispatcher> dispatchers = getDispatcherListCopy();
        if (dispatchers.isEmpty()) {
            m_consumerLog.info("This cluster is a DR consumer, " +
                    "but currently not replicating data from any other cluster");
        } else {
            StringBuffer sb = new StringBuffer();
            for (DRConsumerDispatcher dispatcher : dispatchers) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                // Each entry is producerClusterId/creationId.
                sb.append(dispatcher.getProducerClusterId() + "/" + dispatcher.getProducerClusterCreationId());
            }
            m_consumerLog.info("This cluster is a DR consumer replicating data from: " + sb.toString());
        }
    }
}
