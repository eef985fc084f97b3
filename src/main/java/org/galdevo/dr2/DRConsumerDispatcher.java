/*
 * Runs DR replication from one remote producer cluster into the local cluster by pushing nearly
 * all work as DispatcherTask objects onto a primary scheduled executor, with a secondary executor
 * for asynchronous work. The constructor queues a task that blocks on an initialization barrier.
 * initialize then queues an InitializationTask whose attachToMaster connects to a producer host,
 * checks partition counts and catalogs, works out the locally led producer partitions and starts a
 * connection service. That service's callback calls startup, which moves the state object to SYNC
 * or RECEIVE. unrecoverable, shutdown and updateCatalog lead to DISABLE, which tears down the
 * network, connection service and executors.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.net.HostAndPort;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;

import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.utils.Pair;
import org.voltcore.zk.ZKCountdownLatch;
import org.voltcore.zk.ZKUtil;
import org.galdevo.ClientInterface;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.DRRoleStats;
import org.galdevo.ProducerDRGateway;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.DRCatalogCommands;
import org.galdevo.catalog.DRCatalogDiffEngine;
import org.galdevo.client.ClientResponse;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.MiscUtils;

/**
 * Actual implementation of the entry points for a single remote data center. All operations for a single remote data
 * center are contained within an instance of this class. Work is proxied through an ExecutorService so operations
 * are carried out sequentially. Operations will only be executed while in a given state and may transition into a
 * different state as a result of the event that was processed.
 *
 * States:
 *
 * INITIALIZE: The initial state. No replication occurs until a producer is reachable. Transitions to either RECEIVE
 * or SYNC.
 *
 * SYNC: A sync snapshot is being received. Transitions to RECEIVE once the snapshot is complete.
 *
 * RECEIVE: Replicated buffers are received normally and are processed accordingly.
 *
 * DISABLE: All resources are cleaned up and the executors are shut down.
 */
public class DRConsumerDispatcher implements AbstractDRClient.DRClientResponseHandler, DRStateMachine {
    static final VoltLogger log = new VoltLogger("DRAGENT");
    static final String DR_CONSUMER_BUFFER_LIMIT_PROP = "DR_CONSUMER_BUFFER_LIMIT";
    static final String DR_RESUBSCRIBE_THRESHOLD_PROP = "DR_BUFFER_RESUBSCRIBE_THRESHOLD";
    /**
     * Overall DR buffer budget for this producer cluster, read once from a system property with a
     * default of 256. calculatePartitionBufferLimits splits it evenly across the locally led
     * producer partitions, and attachToMaster refuses to start when it is smaller than twice the
     * producer partition count.
     */
    static final int CONSUMER_BUFFER_LIMIT = Integer.getInteger(DR_CONSUMER_BUFFER_LIMIT_PROP, 256);
    /**
     * Requested per-partition resubscribe threshold. The default of 0, any negative value, or any
     * value above half the per-partition limit is replaced by half that limit in
     * calculatePartitionBufferLimits.
     */
    static final int CONFIGURED_RESUBSCRIBE_THRESHOLD = Integer.getInteger(DR_RESUBSCRIBE_THRESHOLD_PROP, 0);
    /**
     * While set, getPerPartitionDRBufferLimit reports 0 whatever the computed limit is. It is
     * volatile so that a pause or resume made on one thread is seen by readers on other threads.
     */
    private volatile boolean m_pause = false;
    /**
     * Delay before a failed InitializationTask runs again; the log text divides it by 1000, so the
     * default 10000 is reported as 10 seconds.
     */
    int m_initializationRetryMillis = Integer.getInteger("DR_INITIALIZATION_RETRY_MS", 10000);
    final DRConsumerComponentFactory m_factory;
    /**
     * Primary executor for submitTask, scheduleTask and addListener. reset creates it together
     * with the secondary executor; the DISABLE transition shuts both down and shutdown sets both
     * to null, so reset's asserts hold the next time round.
     */
    private ScheduledExecutorService m_primaryConsumerExecutor = null;
    /**
     * Secondary executor, used only through submitAsyncTask, so work sent here does not wait
     * behind tasks on the primary executor.
     */
    private ExecutorService m_secondaryConsumerExecutor = null;
    final int m_drConsumerClusterId;
    final byte m_drProducerClusterId;
    final long m_expectedProducerClusterCreationId;
    final int m_expectedDrProducerProtocolVersion;

    /**
     * Producer partition count captured at attach time. getLastSeenDRId falls back to snapshot
     * segment ids only for partitions below this count; an elastic shrink lowers it, and growth
     * leaves it unchanged.
     */
    int m_preAddProducerPartitionCount;
    int m_producerPartitionCount;
    /**
     * Compares the local hashinator signature with the producer's signature from the query
     * response. After an elastic change it is replaced by a predicate that always fails.
     */
    Predicate<Long> m_hashinatorConsistencyCheck;
    private int m_perPartitionDRBufferLimit;
    private int m_partitionResubscribeThreshold;
    /**
     * Protocol version agreed by the last client that getClientToProducer created; values below 7
     * make that host be skipped.
     */
    int m_agreedProtocolVersion;

    /**
     * Current state object; ack, offer and the last-acked and last-seen getters delegate to it. It
     * is volatile because callers read it outside the executor. It is replaced only by reset and
     * StateTransitionTask.
     */
    volatile DRConsumerState m_dispatcherState = null;
    final DRConsumerStats m_stats;
    final DRConsumerClusterAdapter m_consumerAdapter;
    VoltNetworkPool m_network;
    final DRConsumerCoordinator m_coordinator;
    final ClientInterface m_clientInterface;
    DRConsumerMpCoordinatorImpl m_mpCoordinator = null;
    DRNormalBufferReceiver m_normalReceiver;
    private List<HostAndPort> m_configuredProducerHosts;
    private DRDispatcherAdapter m_dispatcherAdapter = null;
    private ConsumerDRGatewayImpl m_consumerGateway;
    /**
     * Invocation adapters keyed by producer partition id. The map is supplied by the caller, and
     * every access here synchronizes on the map itself.
     */
    private final Map<Integer, DRInvocationAdapter> m_sharedAdapters;
    ClusterTopology m_clusterTopology = null;
    DRConnectionService m_connectionService = null;
    /**
     * Consumer partitions this node leads. Partitions are added on promotion and removed on
     * migration away.
     */
    final Set<Integer> m_locallyLedConsumerPartitions = new HashSet<>();
    /**
     * Producer partitions whose buffers this node receives; derived from the led consumer
     * partitions by getLedProducerPartitions.
     */
    final Set<Integer> m_locallyLedProducerPartitions = new HashSet<>();
    /**
     * Producer partitions that a consumer partition migration expected to shut down but that were
     * not locally led at that moment.
     */
    final Set<Integer> m_migratedProducerPartitions = new HashSet<>();
    /**
     * Binary partition keys from MiscUtils; null when the test constructor is used.
     */
    private final Map<Integer, byte[]> m_partitionKeys;
    /**
     * Last applied snapshot segment and log ids per producer partition, filled by
     * registerLastAckedSnapshotSegmentId and read by getLastSeenDRId.
     */
    final Map<Integer, Pair<DRLogSegmentId, Long[]>> m_knownSegmentIds = new HashMap<>();
    /**
     * Count-one latch that the first queued task waits on. Because tasks run sequentially,
     * everything queued after it is held until initialize, shutdownConsumerPartition or finish
     * counts it down.
     */
    final CountDownLatch m_initializationBarrier = new CountDownLatch(1);
    /**
     * InitializationTask parked when no producer hosts are known; producerTopologyUpdated submits
     * it again once hosts arrive.
     */
    InitializationTask m_waitForHostsTask = null;
    Future<?> m_initialClusterDetectionFuture = null;
    Future<?> m_retryTask = null;
    /**
     * Local catalog snapshot taken by initialize. It is compared once against the producer's
     * catalog in attachToMaster, or cleared without comparison on resume.
     */
    DRCatalogCommands m_initialConsumerCatalogCommands = null;
    Pair<Long,String> m_initialProducerCatalogCommands = null;
    Map<String, Column> m_drTablePartitionColumns = null;
    private ZKCountdownLatch m_dropBarrier = null;
    /**
     * Mesh members other than the local cluster, used to build the sync state and to start
     * dispatchers for the other members after a sync snapshot.
     */
    private List<ProducerDRGateway.MeshMemberInfo> m_initialClusters = null;
    /**
     * This producer's per-partition trackers handed over by setClusterTrackers. attachToMaster
     * consumes them on resume and then sets the field to null.
     */
    private Map<Integer, DRDispatcherAdapter.PerProducerTrackerData> m_initialTrackers = null;
    boolean m_hasCheckedSnapshotPreconditions = false;
    /**
     * Runnable returned by pauseAndCheckForEmptyDatabase; transitionToNormalBuffers runs it once
     * the sync snapshot finishes.
     */
    Runnable m_syncSnapshotCompletionTask = null;
    private final boolean m_requestSnapshot;
    /**
     * Resume flag remembered from initialize. The RECEIVE transition forces it to true, so any
     * later re-initialization, for example from updateCatalog, resumes rather than creating fresh
     * partition receivers.
     */
    boolean m_cachedResumeReplicationFlag;
    /**
     * Set by sendStartCursor on the calling thread before its task is queued, so a RECEIVE
     * transition that runs first still takes the start-cursor path instead of a plain subscribe.
     * DISABLE, a successful startCursor, or attachToMaster finding nothing pending clears it.
     */
    volatile boolean m_waitingForStartCursorToSucceed;
    /**
     * Mesh members, keyed by cluster id, whose start cursor has not yet been accepted by the
     * producer. All of them are sent together by startCursor.
     */
    private Map<Byte, DRAgent.ClusterInfo> m_pendingStartCursorClusters = new HashMap<>();
    /**
     * (cluster id, creation id) pairs the producer already knows about, either reported at
     * connection time or acknowledged by a successful start cursor; sendStartCursor skips these.
     */
    private final Set<Pair<Byte, Long>> m_clustersKnownByRemoteProducer = new HashSet<>();
    /**
     * Once true, DispatcherTask.preconditions rejects every later task except the DISABLE
     * transition, which overrides that check.
     */
    volatile boolean m_encounteredUnrecoverable;
    private boolean m_debugClientsDisabled = false;
    DRConsumerStats.DRConsumerClusterStats m_clusterStats;
    private volatile Set<Pair<String, Long>> m_lastLocalSwappedTables = null;

    public List<ProducerDRGateway.MeshMemberInfo> getInitialClusters() {
        return m_initialClusters;
    }

    /*
     * For unit tests only
     */
    protected DRConsumerDispatcher(DRConsumerComponentFactory factory, ClientInterface ci, int consumerClusterId,
            byte producerClusterId, DRConsumerClusterAdapter consumerAdapter) {
        m_factory = factory;
        m_drConsumerClusterId = consumerClusterId;
        m_drProducerClusterId = producerClusterId;
        m_expectedProducerClusterCreationId = 0;
        m_expectedDrProducerProtocolVersion = 0;
        m_partitionKeys = null;
        m_sharedAdapters = null;
        m_consumerAdapter = consumerAdapter;
        m_coordinator = null;
        m_clientInterface = ci;
        m_mpCoordinator = null;
        m_stats = null;
        m_clusterStats = null;
        //Always get snapshot
        m_requestSnapshot = true;
        // m_dispatcherState is still null here, so reset creates the INITIALIZE state and both
        // executors.
        reset();
    }

    public DRConsumerDispatcher(ProducerDRGateway.MeshMemberInfo producerInfo, DRConsumerComponentFactory factory,
            int consumerClusterId, DRConsumerClusterAdapter consumerAdapter, DRConsumerCoordinator coordinator,
            ClientInterface clientInterface, Map<Integer, DRInvocationAdapter> sharedAdapters,
            Set<Integer> locallyLedConsumerPartitions, boolean requestSnapshot,
            DRConsumerStats.DRConsumerClusterStats clusterStats) {
        m_factory = factory;
        m_drConsumerClusterId = consumerClusterId;
        // The producer's cluster id, creation time and protocol version are fixed for the life of
        // the dispatcher; only the host list can change later.
        m_drProducerClusterId = producerInfo.m_clusterId;
        m_expectedProducerClusterCreationId = producerInfo.m_creationTime;
        m_expectedDrProducerProtocolVersion = producerInfo.m_protocolVersion;
        m_sharedAdapters = sharedAdapters;

        m_partitionKeys = MiscUtils.getBinaryPartitionKeys();
        m_requestSnapshot = requestSnapshot;
        m_consumerAdapter = consumerAdapter;
        m_configuredProducerHosts = producerInfo.m_nodes;
        m_coordinator = coordinator;
        m_locallyLedConsumerPartitions.addAll(locallyLedConsumerPartitions);
        m_clientInterface = clientInterface;
        // reset has to run before submitTask below, because submitTask needs the primary executor
        // that reset creates.
        reset();
        m_stats = new DRConsumerStats(this);
        m_clusterStats = clusterStats;

        // Hold the dispatcher executor until initialization is complete
        submitTask(new DispatcherTask("Wait on initialization barrier") {
            @Override
            public void execute() {
                try {
                    // Waits without a timeout; an interrupt is only logged, and the tasks queued
                    // behind this one then run.
                    m_initializationBarrier.await();
                } catch (InterruptedException e) {
                    log.warn("Unexpected interrupt while waiting for DR initialization to cluster " +
                            m_drProducerClusterId, e);
                }
            }
        });
    }

    public boolean shouldRequestSnapshot() {
        return m_requestSnapshot;
    }


    /**
     * Acts only while a start cursor is pending. It clears the flag and sends the ordinary
     * subscribe that the RECEIVE transition skipped in favour of startCursor.
     */
    private void resetPendingSendStartCursor() {
        if (m_waitingForStartCursorToSucceed) {
            m_waitingForStartCursorToSucceed = false;
            m_connectionService.subscribe(false); //resubscribe to start the previous action
        }
    }

    /**
     * Reset the DRSubscriber to an initial state before initializing the connection. The object is only prepared to
     * attempt to initialize the cluster detection and establish connections. Establishing connections could be retried
     * later after this method has been called.
     */
    protected void reset() {
        /*
         * Don't do the reset unless the dispatcher is new or disabled.
         */
        if (m_dispatcherState == null || getState() == State.DISABLE) {
            // Executors from a previous life must already be shut down before new ones replace
            // them; shutdown and the DISABLE transition make sure of that.
            assert (m_primaryConsumerExecutor == null || m_primaryConsumerExecutor.isShutdown());
            assert (m_secondaryConsumerExecutor == null || m_secondaryConsumerExecutor.isShutdown());
            m_dispatcherState = m_factory.createInitializeState();
            m_primaryConsumerExecutor = DRConsumerTaskUtils.getScheduledExecutorService(
                    "DR PC" + m_drProducerClusterId + " Consumer Primary", this);
            m_secondaryConsumerExecutor = DRConsumerTaskUtils.getExecutorService(
                    "DR PC" + m_drProducerClusterId + " Consumer Secondary", this);
        }
    }

    /**
     * The current state object decides what an ack does, so the same call can have different
     * effects in SYNC and RECEIVE.
     */
    public void ack(final int partitionId, final long ackDRId, long averageRowLatencyNanos) {
        m_dispatcherState.ack(partitionId, ackDRId, averageRowLatencyNanos);
    }

    /**
     * Records a mesh member the producer has to be told about. The queued task ignores members the
     * producer already knows; otherwise it builds a ClusterInfo from the member's id, creation
     * time, protocol version, partition count and hosts and adds it to the pending map.
     */
    public void sendStartCursor(ProducerDRGateway.MeshMemberInfo newMeshMember) {
        m_waitingForStartCursorToSucceed = true;
        submitTask(new DispatcherTask("Add StartCursor for " + newMeshMember.m_clusterId + " / "
                + newMeshMember.m_creationTime + " for producer cluster " + m_drProducerClusterId) {
            @Override
            protected void execute() {
                //Check if the new cluster is already known by the origin.
                if (m_clustersKnownByRemoteProducer.contains(Pair.of(newMeshMember.m_clusterId,
                        newMeshMember.m_creationTime))) {
                    return;
                }
                // Checked before the put, so only the first pending entry schedules a send. Later
                // entries go out with it, because startCursor sends every pending value at once.
                boolean shouldScheduleToSend = m_pendingStartCursorClusters.isEmpty();
                // A cluster id may not be queued twice while still pending.
                assert (!m_pendingStartCursorClusters.containsKey(newMeshMember.m_clusterId));

                DRAgent.ClusterInfo.Builder clusterInfo = DRAgent.ClusterInfo.newBuilder();
                clusterInfo.setClusterId(newMeshMember.m_clusterId);
                clusterInfo.setCreationId(newMeshMember.m_creationTime);
                clusterInfo.setProtocolVersion(newMeshMember.m_protocolVersion);
                clusterInfo.setGlobalPartitionCount(newMeshMember.m_partitionCount);
                for (HostAndPort hostPort : newMeshMember.m_nodes) {
                    DRAgent.NodeInfo.Builder nodeInfo = DRAgent.NodeInfo.newBuilder();
                    nodeInfo.setHostname(hostPort.getHost());
                    nodeInfo.setDrport(hostPort.getPort());
                    clusterInfo.addNodeInfo(nodeInfo);
                }

                m_pendingStartCursorClusters.put(newMeshMember.m_clusterId, clusterInfo.build());
                if (shouldScheduleToSend) {
                    scheduleToSendStartCursor();
                }
            }
        });
    }


    public long getLastAckedDRId(int partitionId) {
        return m_dispatcherState.getLastAckedDRId(partitionId);
    }

    /**
     * Returns the state's last seen DR id. When that is -1 for the MP partition or for a partition
     * that existed at attach time, the DR id of the applied snapshot segment is used instead. For
     * example, with 8 partitions at attach time, partition 3 falls back, while partition 9, added
     * by elastic growth, keeps -1.
     */
    public long getLastSeenDRId(int partitionId) {
        long lastSeen = m_dispatcherState.getLastSeenDRId(partitionId);
        // 16383 is the MP partition id
        if ((partitionId == MpInitiator.MP_INIT_PID || partitionId < m_preAddProducerPartitionCount) && lastSeen == -1L) {
            Pair<DRLogSegmentId, Long[]> snapshotState = getSiteStateFromSnapshot(partitionId);
            // In RECEIVE with a snapshot requested, the snapshot must have registered a segment
            // for every partition that reaches here.
            assert (m_dispatcherState.m_state != State.RECEIVE || !m_requestSnapshot || snapshotState != null);
            if (snapshotState != null) {
                if (log.isTraceEnabled()) {
                    log.trace("PC" + m_drProducerClusterId + "P" + partitionId +
                            " using DRId from lastAckedSegment as lastSeen drId: " +
                            DRLogSegmentId.getDebugStringFromDRId(snapshotState.getFirst().drId));
                }
                lastSeen = snapshotState.getFirst().drId;
            }
        }
        return lastSeen;
    }

    @Override
    public void offer(InvocationBuffer ib) {
        m_dispatcherState.offer(ib);
    }

    @Override
    public State getState() {
        return m_dispatcherState.getState();
    }

    @Override
    public boolean checkState(DRConsumerState state) {
        return state == m_dispatcherState;
    }

    @Override
    public void unrecoverable(Throwable t) {
        unrecoverable(t, true);
    }

    /**
     * Queues on the primary executor. The DISABLE and unrecoverable checks run in
     * DispatcherTask.run when the task executes, not at submit time.
     */
    public Future<?> submitTask(final DispatcherTask task) {
        return getExecutorService().submit(task);
    }

    /**
     * Submit a task to be executed sequentially
     *
     * @param task
     */
    @Override
    public Future<?> submitTask(final AbstractDRClient.DRClientResponseTask task) {
        return submitTask(createDispatcherTask(task));
    }

    /**
     * Wraps client response tasks so they go through the same preconditions and trace logging as
     * native dispatcher tasks.
     */
    private DispatcherTask createDispatcherTask(final AbstractDRClient.DRClientResponseTask task) {
        return new DispatcherTask(task.getTaskName()) {
            @Override
            public void execute() {
                task.run();
            }
        };
    }

    /**
     * Checks preconditions once when scheduling; if they fail, the task is discarded and null is
     * returned. A repeating task uses the delay both as the initial delay and as the fixed gap
     * between runs, and every run checks preconditions again.
     */
    public ScheduledFuture<?> scheduleTask(final DispatcherTask task, long delay, TimeUnit unit, boolean repeat) {
        if (!task.checkPreconditions()) {
            return null;
        } else if (repeat) {
            return getExecutorService().scheduleWithFixedDelay(task, delay, delay,
                    unit);
        } else {
            return getExecutorService().schedule(task, delay, unit);
        }
    }

    /**
     * The listener runs on the primary executor after the future completes, so it is sequenced
     * with the other dispatcher tasks.
     */
    public void addListener(final ListenableFuture<?> fut, final DispatcherTask listener) {
        fut.addListener(listener, getExecutorService());
    }

    @Override
    public void addListener(final ListenableFuture<?> fut, final AbstractDRClient.DRClientResponseTask listener) {
        fut.addListener(createDispatcherTask(listener), getExecutorService());
    }

    ScheduledExecutorService getExecutorService() {
        return m_primaryConsumerExecutor;
    }

    /**
     * Returns the shared adapter for a producer partition, creating it on first use with
     * connection id DR_REPLICATION_NORMAL_BASE_CID plus the partition id, so partition 5 gets the
     * base plus 5. It also returns the index under which the receiver was registered.
     */
    Pair<DRInvocationAdapter, Integer> findAdapterForPartition(int producerPartitionId,
            AbstractDRPartitionBufferReceiver receiver) {
        synchronized (m_sharedAdapters) {
            DRInvocationAdapter adapter = m_sharedAdapters.get(producerPartitionId);
            if (adapter == null) {
                long connectionId = ClientInterface.DR_REPLICATION_NORMAL_BASE_CID + producerPartitionId;
                adapter = new DRInvocationAdapter(this, producerPartitionId, connectionId);
                m_sharedAdapters.put(producerPartitionId, adapter);
            }
            int receiverIdx = adapter.registerReceiver(receiver);
            return Pair.of(adapter, receiverIdx);
        }
    }

    /**
     * The adapter is removed from the shared map only when unregisterReceiver returns true. The
     * adapter must already exist.
     */
    void removeAdapterForPartition(int producerPartitionId, AbstractDRPartitionBufferReceiver receiver) {
        synchronized (m_sharedAdapters) {
            DRInvocationAdapter adapter = m_sharedAdapters.get(producerPartitionId);
            assert (adapter != null);
            if (adapter.unregisterReceiver(receiver)) {
                m_sharedAdapters.remove(producerPartitionId);
            }
        }
    }

    /**
     * Runs on the secondary executor, so it may overlap tasks on the primary executor and has no
     * ordering with them.
     */
    public Future<?> submitAsyncTask(final DispatcherTask task) {
        return m_secondaryConsumerExecutor.submit(task);
    }

    @Override
    public Future<?> submitAsyncTask(final AbstractDRClient.DRClientResponseTask task) {
        return submitAsyncTask(createDispatcherTask(task));
    }

    /**
     * Both executors exist or neither does, because reset creates them together.
     */
    public void shutdownExecutors() {
        if (m_primaryConsumerExecutor != null) {
            assert(m_secondaryConsumerExecutor != null);
            m_primaryConsumerExecutor.shutdown();
            m_secondaryConsumerExecutor.shutdown();
        }
    }

    /**
     * The 365-day timeout makes this wait on both executors with practically no limit.
     */
    public void awaitShutdown() throws InterruptedException {
        if (m_primaryConsumerExecutor != null) {
            assert(m_secondaryConsumerExecutor != null);
            m_primaryConsumerExecutor.awaitTermination(365, TimeUnit.DAYS);
            m_secondaryConsumerExecutor.awaitTermination(365, TimeUnit.DAYS);
        }
    }

    DRIdempotencyFilter constructIdempotencyFilter(DRNormalPartitionBufferReceiver partitionBufferReceiver,
                                                           DRConsumerDrIdTracker lastSeenTracker) {
        return new DRIdempotencyFilter(this, partitionBufferReceiver, lastSeenTracker);
    }

    public void registerLastAckedSnapshotSegmentId(int producerPartitionId, DRLogSegmentId appliedSegment,
            Long[] logIds) {
        m_knownSegmentIds.put(producerPartitionId, Pair.of(appliedSegment, logIds));
    }

    public Pair<DRLogSegmentId, Long[]> getSiteStateFromSnapshot(int producerPartitionId) {
        return m_knownSegmentIds.get(producerPartitionId);
    }

    /**
     * Send subscriptions through the connection service.
     */
    public void subscribe() {
        Preconditions.checkState(m_connectionService != null);
        m_connectionService.subscribe(false);
    }

    /**
     * Record the drop barrier and ask the connection service to check it
     *
     * @param latch
     */
    void checkDropBarrier(ZKCountdownLatch latch) {
        Preconditions.checkState(m_connectionService != null);
        submitTask(new DispatcherTask("Schedule check for drop cluster") {
            @Override
            public void execute() {
                m_dropBarrier = latch;
                if (m_locallyLedProducerPartitions.contains(0)) {
                    m_connectionService.checkDropBarrier(true);
                } else {
                    m_connectionService.checkDropBarrier(false);
                }
            }
        });
    }

    /**
     * Subscribe to a specific partition.
     *
     * @param partitionId
     */
    public void subscribeToPartition(final int partitionId) {
        submitTask(new DispatcherTask("Subscribing to partition " + partitionId) {
            @Override
            public void execute() {
                m_clusterTopology.markReplicasForPartitionDirty(partitionId);
                m_connectionService.sendSubscriptions();
            }
        });
    }

    /**
     * Each collaborator may be set only once; a second call, or a null argument, fails the
     * Preconditions checks.
     */
    void configureDispatcherAdapterAndMpCoordinator(DRDispatcherAdapter dispatcherAdapter,
                                                          DRConsumerMpCoordinatorImpl mpCoordinator) {
        Preconditions.checkNotNull(dispatcherAdapter);
        Preconditions.checkState(m_dispatcherAdapter == null);

        Preconditions.checkNotNull(mpCoordinator);
        Preconditions.checkState(m_mpCoordinator == null);

        m_dispatcherAdapter = dispatcherAdapter;
        m_mpCoordinator = mpCoordinator;
    }

    void configureConsumerGateway(ConsumerDRGatewayImpl consumerGateway) {
        Preconditions.checkNotNull(consumerGateway);
        m_consumerGateway = consumerGateway;
    }

    /**
     * Initialize the network component and client for communicating with the cluster. The consumer will be in
     * initialized state after finishing this call.
     *
     * @param resumeReplication
     */
    private void enableNetwork(boolean resumeReplication) {
        Preconditions.checkState(m_dispatcherAdapter != null);
        Preconditions.checkState(m_normalReceiver != null);
        submitTask(new InitializationTask(resumeReplication));
    }

    /**
     * The field is set to null so that the next attachToMaster can assert that no pool is left
     * over and create a fresh one.
     */
    private void closeNetworkPool() {
        if (m_network != null) {
            try {
                m_network.shutdown();
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupt cleaning up DR consumer network to cluster " +
                 m_drProducerClusterId, e);
            }
            m_network = null;
        }
    }

    /**
     * Initialize is called before replication is started and once in INITIALIZE state whenever there is something to
     * cause consumer to re-init. Everything started in initialize must be cleaned up in shutdown.
     */
    public void initialize(boolean resumeReplication) {
        // Recreates the INITIALIZE state and executors only if the dispatcher is DISABLE. With the
        // consumer connection enabled, it loads the local catalog, maps DR table names to
        // partition columns, and queues the InitializationTask before opening the barrier, so
        // attach is the first task after the barrier. Otherwise it shuts down.
        reset();
        m_cachedResumeReplicationFlag = resumeReplication;
        if (m_consumerAdapter.isConsumerConnectionEnabled()) {
            m_initialConsumerCatalogCommands = m_consumerAdapter.getLocalCatalogCommands();

            Catalog initialConsumerCatalog = DRCatalogDiffEngine
                    .deserializeCatalogCommandsForDr(m_initialConsumerCatalogCommands.commands);
            // Only the database named "database" in the cluster named "cluster" of the
            // deserialized catalog is looked at.
            m_drTablePartitionColumns = CatalogUtil.getDRTableNamePartitionColumnMapping(initialConsumerCatalog
                    .getClusters().get("cluster").getDatabases().get("database"));

            enableNetwork(resumeReplication);
            m_initializationBarrier.countDown();
        } else {
            try {
                // we still need to clean up replication executors if it has been in an initialized state,
                // or no shutdown will happen.
                shutdown(true);
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupted exception fails initialize for DR producer cluster" +
                                m_drProducerClusterId, e);
            }
        }
    }

    /**
     * Shutdown the consumer to a cluster, closing all connections and releasing acquired resources.
     *
     * @param awaitTermination
     * @throws InterruptedException
     */
    public void shutdown(boolean awaitTermination) throws InterruptedException {
        // finish queues the DISABLE transition, which ends by shutting the executors down.
        // awaitShutdown then waits until that transition has run. Without awaitTermination the
        // executor fields are set to null while they may still be draining.
        finish();
        if (awaitTermination) {
            awaitShutdown();
        }
        m_primaryConsumerExecutor = null;
        m_secondaryConsumerExecutor = null;
    }

    /**
     * Stops receiving the producer partitions that map to a consumer partition leaving this node.
     * For consumer partition 1 with 8 producer and 3 consumer partitions, {1,4,7} is computed. If
     * only {1,4} are led locally, 7 goes into m_migratedProducerPartitions and only 1 and 4 are
     * shut down. The leader migration blocker is cleared at once if nothing is left to do, or else
     * after the last shut-down task.
     */
    private void shutdownProducerPartitions(int consumerPartitionId) {
        m_locallyLedConsumerPartitions.remove(consumerPartitionId);
        Set<Integer> newShutdownConsumerPartition = new HashSet<Integer>();
        newShutdownConsumerPartition.add(consumerPartitionId);
        Set<Integer> pPartitionsToShutdown = getLedProducerPartitions(newShutdownConsumerPartition,
                m_producerPartitionCount, getConsumerPartitionCount());
        if (pPartitionsToShutdown.isEmpty()) {
            m_consumerGateway.clearLeaderMigrationBlocker(this, consumerPartitionId);
            log.info("No existing partitions were covered for Cluster " + m_drProducerClusterId +
                    " before or after SPI Migration when migrating consumer partition " + consumerPartitionId);
            return;
        }
        // Make sure we still have them.
        Set<Integer> pPartitionsAlive = new HashSet<Integer>(pPartitionsToShutdown);
        // Keeps only the computed partitions this node actually leads; the partitions that drop
        // out are recorded as migrated.
        pPartitionsAlive.retainAll(m_locallyLedProducerPartitions);
        if (!pPartitionsAlive.equals(pPartitionsToShutdown)) {
            log.info("Not all partitions were available for Cluster " + m_drProducerClusterId + " for SPI Migration" +
                    " when migrating consumer partition " + consumerPartitionId + ". Expecting shutting down" +
                    " Producer Partitions Receivers: " + pPartitionsToShutdown + ". Getting : " + pPartitionsAlive);
            m_migratedProducerPartitions.addAll(pPartitionsToShutdown);
            m_migratedProducerPartitions.removeAll(pPartitionsAlive);
            if (pPartitionsAlive.isEmpty()) {
                m_consumerGateway.clearLeaderMigrationBlocker(this, consumerPartitionId);
                return;
            }
        }
        log.info("This node will no longer receive DR data from cluster " + m_drProducerClusterId + "'s partition "
                + pPartitionsAlive);

        // Marks the whole batch as shutting down before the per-partition work begins, since each
        // partition is finished later in its own task.
        m_normalReceiver.startPartitionReceiverShutdown(pPartitionsAlive);
        // Counts down once per finished partition; when the last one reaches zero, it clears the
        // blocker for the consumer partition.
        AtomicInteger numToShutdown = new AtomicInteger(pPartitionsAlive.size());
        for (int producerPartition : pPartitionsAlive) {
            final int producerPID = producerPartition;
            DispatcherTask postRenegWork = new DispatcherTask("Complete SPI Migration for DR producer partition"
                    + producerPID) {
                @Override
                public void execute() {
                    if (log.isDebugEnabled()) {
                        log.debug("Removed P" + producerPID + " from locally led producer partitions list");
                    }
                    // Remove this partition from those we are servicing
                    m_locallyLedProducerPartitions.remove(producerPID);
                    State state = getState();
                    // The receiver for the partition is only shut down in RECEIVE; in any other
                    // state the partition is just dropped from the led set.
                    if (state == State.RECEIVE) {
                        m_normalReceiver.shutdownOnePartition(producerPID);
                    }
                    if (numToShutdown.decrementAndGet() == 0) {
                        m_consumerGateway.clearLeaderMigrationBlocker(DRConsumerDispatcher.this, consumerPartitionId);
                    }
                }
            };
            // The post-reneg task is queued on the primary executor only after the MP
            // coordinator's reneg callback fires.
            renegMPForProducerPartition(producerPID, postRenegWork);
            // For a local drop, the node handling producer partition 0 asks the producer to
            // release this cluster's drop latches.
            if (m_consumerGateway.isDropLocal()) {
                if (producerPID == 0) {
                    /*
                     * Trigger the producer to remove this cluster's latches.
                     */
                    m_connectionService.checkDropBarrier(true);
                }
            }
        }
    }

    /**
     * Opens the barrier so the scheduled work is not stuck behind it, then waits initialDelay
     * seconds. Nothing happens until attach has set the producer partition count. A migration
     * during SYNC is unrecoverable, and in RECEIVE the led producer partitions are shut down.
     */
    public void shutdownConsumerPartition(final int consumerPartitionId, final long initialDelay) {
        m_initializationBarrier.countDown();
        scheduleTask(new DispatcherTask("shutdown partitions") {
            @Override
            public void execute() {
                if (m_producerPartitionCount > 0) {
                    State state = getState();
                    if (state == State.SYNC) {
                        unrecoverable(new DRConsumerException(
                                "Failed to migrate partition for cluster " + m_drProducerClusterId
                                        + " for partition " + consumerPartitionId + " during sync snapshot."));
                    }

                    if (state == State.RECEIVE) {
                        shutdownProducerPartitions(consumerPartitionId);
                    }
                }
            }
        }, initialDelay, TimeUnit.SECONDS, false);
    }

    public void deregisterStats() {
        m_stats.deregister();
    }

    /**
     * Both the cluster id and the creation id must match, so a cluster recreated with the same id
     * but a new creation time is rejected.
     */
    boolean isExpectedProducerCluster(DRAgent.ClusterInfo producerClusterInfo) {
        return producerClusterInfo.getClusterId() == m_drProducerClusterId
                && producerClusterInfo.getCreationId() == m_expectedProducerClusterCreationId;
    }

    /**
     * Tries the configured hosts in order and returns the first client for the expected cluster
     * with protocol version 7 or above, or null. A wrong cluster, an old version or a
     * DRConsumerException moves on to the next host, because the version exception is caught by
     * the same handler. Any other exception stops the loop and is rethrown as a
     * DRConsumerException.
     */
    AbstractDRClient getClientToProducer() throws DRConsumerException {
        if (m_configuredProducerHosts.isEmpty()) {
            log.info("Unable to attach to DR producer cluster " + m_drProducerClusterId +
                    ". Unable to find cluster from Mesh Query or ConnectionSource.");
            return null;
        } else {
            log.info("Attempting to attach to DR producer cluster " + m_drProducerClusterId + ".");
        }

        AbstractDRClient client = null;
        for (HostAndPort producerHost : m_configuredProducerHosts) {
            log.info("Attempting to connect to Cluster " + m_drProducerClusterId + " at " + producerHost);
            try {
                client = createClient(producerHost);
                if (client == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("skipped host " + producerHost.getHost() + " during initial connection");
                    }
                    continue;
                }
                m_agreedProtocolVersion = client.getAgreedProtocolVersion();
                if (m_agreedProtocolVersion < 7) {
                    if (m_clusterStats != null) {
                        m_clusterStats.update(m_drProducerClusterId,
                                DRCtrlRespFailure.CONSUMER_PRE_VERSION7.errorCode());
                    }
                    client.close();
                    client = null;
                    throw new DRConsumerException("Producer cluster " + m_drProducerClusterId
                            + "'s protocol version is too old to establish replication", true);
                }
            } catch (DRConsumerException e) {
                log.warn("Failed to connect to Cluster " + m_drProducerClusterId + " at " + producerHost + ": " +
                                e.getMessage());
                continue;
            } catch (Exception e) {
                throw new DRConsumerException("Producer cluster " + m_drProducerClusterId +
                        " refused the connection attempt: " + e.getMessage(), true);
            }
            break;
        }

        return client;
    }

    /**
     * Returns true at once if a connection service already exists. Otherwise it builds a network
     * pool, connects, queries the producer and sets up partitions, limits, topology and the
     * connection service. Any false return or exception closes the pool in the finally block, and
     * InitializationTask then schedules a retry.
     */
    boolean attachToMaster(boolean resumeReplication) throws DRConsumerException {
        if (m_connectionService != null) {
            return true;
        }

        assert (m_network == null);
        m_network = m_factory.createNetworkPool();
        m_network.start();

        boolean success = false;
        try {
            AbstractDRClient client = getClientToProducer();
            if (client == null) {
                return false;
            }

            // The query client is closed right after the query. The query also supplies the
            // producer catalog commands through notifyOfRemoteSchema, which the asserts rely on.
            DRConsumerProtocol.QueryResponse query = (DRConsumerProtocol.QueryResponse) client.query().get();
            client.close();
            if (query == null) {
                return false;
            } else {
                assert (m_initialConsumerCatalogCommands != null);
                assert (m_initialProducerCatalogCommands != null);
            }
            int consumerPartitionCount = m_consumerAdapter.getPartitionCount();
            m_producerPartitionCount = query.getGlobalPartitionCount();
            if (query.hasHashinatorSignature()) {
                // A missing producer hashinator signature yields a check that passes for any local
                // signature.
                m_hashinatorConsistencyCheck = new HashinatorConsistency(query.getHashinatorSignature());
            } else {
                m_hashinatorConsistencyCheck = new HashinatorConsistency(null);
            }
            // On resume, the partition count recorded in the site trackers replaces the one from
            // the query. A failure to read it is unrecoverable and fails the attach.
            if (resumeReplication) {
                try {
                    m_producerPartitionCount = getProducerPartitionCountFromTrackers();
                } catch (Exception e) {
                    unrecoverable(e);
                    return false;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Recovered with " + m_producerPartitionCount + " partitions");
            }

            m_preAddProducerPartitionCount = m_producerPartitionCount;
            m_normalReceiver.setProducerPartitionCount(m_producerPartitionCount);

            // The buffer limit must be at least twice as large as the number of partitions
            if (CONSUMER_BUFFER_LIMIT < 2 * m_producerPartitionCount) {
                // With the default limit of 256, a producer with 129 or more partitions fails
                // here, because 2 × 129 = 258.
                throw new DRConsumerException("Configured consumer DR buffer limit is "
                        + CONSUMER_BUFFER_LIMIT + ". DR buffer limit must be at least twice the number of producer " +
                        "cluster " + m_drProducerClusterId + "'s partitions " + m_producerPartitionCount + ". Please " +
                        "configure a value >= " + (2 * m_producerPartitionCount));
            }

            log.info("Producer cluster " + m_drProducerClusterId + " has " + m_producerPartitionCount
                    + " partitions, this cluster has " + consumerPartitionCount + ". Both clusters use "
                    + (m_hashinatorConsistencyCheck.test(TheHashinator.getConfigurationSignature()) ? "the same" : "different")
                    + " hashinators.");

            StringBuilder sb = new StringBuilder();
            // On resume the catalog check is skipped and the cached commands are dropped.
            // Otherwise a schema mismatch aborts the attach with the diff errors as its message.
            if (resumeReplication) {
                clearInitialCatalogCommands();
            } else if (!checkCatalogCompatibility(m_initialConsumerCatalogCommands.commands,
                    m_initialProducerCatalogCommands.getSecond(), m_drProducerClusterId, sb)) {
                throw new DRConsumerException(sb.toString(), true);
            }

            // Track the producer partitions led by this node
            m_locallyLedProducerPartitions.addAll(getLedProducerPartitions(m_locallyLedConsumerPartitions,
                    m_producerPartitionCount, consumerPartitionCount));
            log.info("DR consumer for PC" + m_drProducerClusterId + " starting with locally led producer partitions: " +
                    Arrays.toString(m_locallyLedProducerPartitions.toArray()));
            if (log.isDebugEnabled()) {
                log.debug("Locally led producer partitions for PC" + m_drProducerClusterId + " are " +
                        Arrays.toString(m_locallyLedProducerPartitions.toArray()));
            }

            m_clusterTopology = m_factory.createClusterTopology(m_drProducerClusterId, m_locallyLedProducerPartitions);
            if (resumeReplication) {
                try {
                    // Trackers supplied through setClusterTrackers are used if present; otherwise
                    // they are collected synchronously from the sites, keyed by producer cluster
                    // id. They are consumed once and then cleared.
                    if (m_initialTrackers == null) {
                        m_initialTrackers =
                                m_dispatcherAdapter.collectPerPartitionTrackersSync(this, m_locallyLedProducerPartitions)
                                        .get((int)m_drProducerClusterId);
                    }
                    // resumeReplication is true here, so recovery only restores receivers and does
                    // not add partitions or resubscribe.
                    recoverPartitionBufferReceivers(m_initialTrackers, m_locallyLedProducerPartitions, resumeReplication);
                } catch (InterruptedException | ExecutionException e) {
                    unrecoverable(e);
                }
                m_initialTrackers = null;
            }
            // Runs after the led set is final, because the per-partition limit divides by its
            // size.
            calculatePartitionBufferLimits();

            // Clusters the producer reports at connection time need no start cursor, so matching
            // pending entries are dropped. If none remain, the waiting flag is cleared without a
            // resubscribe, since no connection service exists yet.
            client.getClustersAtConnectionTime().forEach(ci -> {
                m_clustersKnownByRemoteProducer.add(Pair.of((byte) ci.getClusterId(), ci.getCreationId()));
            });
            m_pendingStartCursorClusters.entrySet()
                    .removeIf(e -> m_clustersKnownByRemoteProducer.contains(
                            Pair.of(e.getKey(), e.getValue().getCreationId())));
            if (m_pendingStartCursorClusters.isEmpty()) {
                m_waitingForStartCursorToSucceed = false;
            }
            final DRConnectionService connectionService = m_factory.createConnectionService(m_clusterTopology);
            // The callback assigns the field itself before calling startup, because startup and
            // the state transitions use the connection service. A DRConsumerException from startup
            // is treated as unrecoverable.
            m_initialClusterDetectionFuture = connectionService.initialize(query, resumeReplication, new Runnable() {
                @Override
                public void run() {
                    m_connectionService = connectionService;
                    try {
                        startup(resumeReplication);
                    } catch (DRConsumerException e) {
                        unrecoverable(e);
                    }
                }
            });
            // Assigned right away as well, so a later InitializationTask sees an existing service
            // and returns true.
            m_connectionService = connectionService;

            log.info("Successfully connected to producer cluster " + m_drProducerClusterId + " at "
                    + client.getProducerClusterHost());

            success = true;
            return true;
        } finally {
            if (!success) {
                closeNetworkPool();
            }
        }
    }

    /**
     * Asks the sites with an empty partition set and reads the producer partition count from this
     * producer's entry. No trackers at all, or none for this producer, throw.
     */
    private int getProducerPartitionCountFromTrackers() throws DRConsumerException {
        Map<Integer, DRDispatcherAdapter.ClusterTrackerData> site0Trackers =
                m_dispatcherAdapter.collectPerPartitionTrackersSync(this, Collections.emptySet());
        if (site0Trackers.isEmpty()) throw new DRConsumerException("No site trackers found on this cluster");

        DRDispatcherAdapter.ClusterTrackerData clusterTrackers = site0Trackers.get((int)m_drProducerClusterId);
        if (clusterTrackers != null) {
            return clusterTrackers.getProducerPartitionCount();
        } else {
            throw new DRConsumerException("No site trackers were found for producer cluster " + m_drProducerClusterId);
        }
    }

    Future<?> recoverOne(int producerPartitionId, int producerClusterId,
                         DRDispatcherAdapter.PerProducerTrackerData perProducerTracker) {
        return m_normalReceiver.recoverPartitionBufferReceiver(producerPartitionId, producerClusterId, perProducerTracker);
    }

    /**
     * Starts recovery of one receiver per producer partition, then waits for every future in turn;
     * a null future is skipped, and a failure surfaces as an ExecutionException. When not
     * resuming, the partitions are added to the led set and to the receiver, limits are recomputed
     * and the connection service resubscribes, so a connection service must already exist.
     */
    void recoverPartitionBufferReceivers(Map<Integer, DRDispatcherAdapter.PerProducerTrackerData> trackers,
                                         Set<Integer> locallyLedProducerPartition, boolean resumeReplication)
            throws InterruptedException, ExecutionException {
        if (log.isDebugEnabled()) {
            log.debug("This node will recover partition buffer receiver "
                    + Arrays.toString(locallyLedProducerPartition.toArray()));
        }
        List<Future<?>> futList = new ArrayList<>();
        assert (trackers != null);
        // for each worker start buffer receiver recovery
        for (int producerPartition : locallyLedProducerPartition) {
            final int producerPartitionId = producerPartition;

            DRDispatcherAdapter.PerProducerTrackerData perProducerTracker = trackers.get(producerPartitionId);

            if (log.isDebugEnabled()) {
                log.debug("Starting Receiver for PC" + m_drProducerClusterId + "P" + producerPartitionId +
                        (perProducerTracker != null ?
                                " at " + perProducerTracker.m_tracker.toShortString() : " with no tracker"));
            }

            Future<?> fut = recoverOne(producerPartitionId, m_drProducerClusterId, perProducerTracker);
            futList.add(fut);
        }

        for (Future<?> fut : futList) {
            if (fut != null) {
                fut.get();
            }
        }

        //Add partition receivers and update buffer limits after recovery
        if (!resumeReplication) {
            m_locallyLedProducerPartitions.addAll(locallyLedProducerPartition);
            if (m_normalReceiver != null) {
                m_normalReceiver.addPartitionReceiversIfNeed(locallyLedProducerPartition, m_drProducerClusterId);
            }

            calculatePartitionBufferLimits();
            assert (m_connectionService != null);
            //Need to resubscribe
            m_connectionService.subscribe(false);
        }
    }

    /**
     * Sends every pending start cursor entry, trying clients one by one. SUCCESS stops the loop.
     * RESPONSE_UNAVAILABLE and FAILURE move on to the next client. Any other status is
     * unrecoverable but does not stop the loop. On success the entries count as known and are
     * cleared, and the resubscribe is sent. A false result leaves them pending for a retry.
     */
    private boolean startCursor() {
        // With nothing pending, this counts as success and still clears the waiting flag with a
        // resubscribe.
        if (m_pendingStartCursorClusters.isEmpty()) {
            resetPendingSendStartCursor();
            return true;
        }
        boolean success = false;
        for (AbstractDRClient client : getClients()) {
            AbstractDRClient.ResponseSummary resp = client.startCursor(new ArrayList<>(m_pendingStartCursorClusters.values()));
            switch (resp.m_status) {
                case SUCCESS:
                    success = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Successfully sent start cursor to PC" + m_drProducerClusterId);
                    }
                    break;
                case RESPONSE_UNAVAILABLE:
                    if (log.isDebugEnabled()) {
                        log.debug("Timeout on start cursor to PC" + m_drProducerClusterId);
                    }
                    break;
                case FAILURE:
                    if (log.isDebugEnabled()) {
                        log.debug("Failure on start cursor to PC" + m_drProducerClusterId + ": " + resp.m_failureCause);
                    }
                    break;
                default:
                    unrecoverable(new DRConsumerException("Unexpected failure on startCursor request to PC" +
                            m_drProducerClusterId + ": " + resp.m_failureCause));
                    break;
            }

            if (success) {
                break;
            }
        }

        if (success) {
            for (Map.Entry<Byte, DRAgent.ClusterInfo> e : m_pendingStartCursorClusters.entrySet()) {
                m_clustersKnownByRemoteProducer.add(Pair.of(e.getKey(), e.getValue().getCreationId()));
            }
            m_pendingStartCursorClusters.clear();
            resetPendingSendStartCursor(); //only reset if there is pending start cursor
        }
        return success;
    }

    /**
     * The task schedules itself again every 10 seconds while the state is not RECEIVE or the send
     * fails. The chain ends when scheduleTask's precondition check fails, for example after
     * DISABLE or an unrecoverable error.
     */
    private void scheduleToSendStartCursor() {
        submitTask(new DispatcherTask("Send StartCursor to cluster " + m_drProducerClusterId) {
            @Override
            protected void execute() {
                //Don't bother if it is not in ready state
                if (getState() != State.RECEIVE) {
                    //Retry later
                    scheduleTask(this, 10, TimeUnit.SECONDS, false);
                } else {
                    if (!startCursor()) {
                        scheduleTask(this, 10, TimeUnit.SECONDS, false);
                    }
                }
            }
        });
    }

    /**
     * Start replication after all preconditions are met, immediately become active if replication is
     * not from a sync snapshot.
     */
    void startup(boolean resumeReplication) throws DRConsumerException {
        // Cancel the initial cluster detection
        if (m_initialClusterDetectionFuture != null) {
            // cancel(false) does not interrupt detection that is already running; it only stops it
            // from being scheduled.
            m_initialClusterDetectionFuture.cancel(false);
            m_initialClusterDetectionFuture = null; // Release some memory
        }

        // SYNC is chosen only when a snapshot is requested, replication is not resuming and the
        // coordinator reports that the snapshot is not complete. In every other case the
        // dispatcher goes straight to RECEIVE. A resume, or a finished snapshot, still calls
        // onSyncSnapshotCompletion first. The transition runs on the calling thread rather than
        // being queued.
        if (m_requestSnapshot && !resumeReplication && !m_coordinator.checkSnapshotCompletion()) {
            transition(State.SYNC, true);
        } else {
            if (!m_requestSnapshot && !resumeReplication) {
                log.info("Consumer to Cluster " + m_drProducerClusterId +
                        " starting replication. Ready to accept normal buffers");
            } else {
                log.info("Consumer to Cluster " + m_drProducerClusterId +
                        " continuing replication. Ready to accept normal buffers");

                // skip the sync state and go directly into the "RECEIVE" state.
                m_consumerAdapter.onSyncSnapshotCompletion();
            }
            transition(State.RECEIVE, true);
        }
    }

    /**
     * The returned future is kept so that the DISABLE transition can cancel a pending retry.
     */
    void scheduleRetryInitialization(InitializationTask task) {
        log.warn("Failed to connect to configured producer cluster " + m_drProducerClusterId +
                " for replication. Retrying in " + m_initializationRetryMillis / 1000 + " seconds...");
        m_retryTask = scheduleTask(task, m_initializationRetryMillis, TimeUnit.MILLISECONDS, false);
    }

    /**
     * Ends a sync snapshot. The node leading producer partition 0 writes the merged trackers to
     * the sites, and a status other than SUCCESS is unrecoverable. A count-one ZK latch then holds
     * every other node until that write is done. After that it resumes readers in active-active
     * mode, runs the completion task and marks the whole topology dirty. In active-active mode it
     * also hands dispatcher startup for the other mesh members to the gateway.
     */
    private void transitionToNormalBuffers(Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers) {
        log.info("Snapshot sync finished from cluster " + m_drProducerClusterId
                + ". Switching back to regular invocation stream");
        m_consumerAdapter.onSyncSnapshotCompletion();

        //Write sync snapshot trackers to ZK from one leader
        boolean doSetSiteTracker = m_locallyLedProducerPartitions.contains(0);
        if (doSetSiteTracker) {
            try {
                Future<ClientResponse> fut = m_dispatcherAdapter.setSiteTrackers(this, snapshotTrackers);
                ClientResponse response = fut.get();
                if (response.getStatus() != ClientResponse.SUCCESS) {
                    unrecoverable(new DRConsumerException("PC" + m_drProducerClusterId
                            + ": Failed to set merged tracker information on sites after sync snapshot"));
                }
            } catch (IOException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
                unrecoverable(e);
            }
        }

        try {
            ZooKeeper zk = m_consumerAdapter.getZK();
            // The latch lives at a fixed ZK path shared by every node, so the single countDown
            // from the tracker writer releases all waiters.
            ZKCountdownLatch latch = new ZKCountdownLatch(zk, "/db/dr_replica_site_trackers_barrier", 1);
            if (doSetSiteTracker) {
                latch.countDown(true);
            } else {
                latch.await();
            }
        } catch (KeeperException | InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unexpected error waiting on ZK latch for site trackers", e);
            }
            unrecoverable(e);
        }
        if (m_consumerAdapter.isActiveActive()) {
            GaldeVo.instance().getNodeDRGateway().resumeAllReadersAsync();
        }

        if (m_syncSnapshotCompletionTask != null) {
            m_syncSnapshotCompletionTask.run();
        }

        // Marking everything dirty makes the next subscribe cover every replica again, now for
        // normal buffers.
        m_clusterTopology.markEverythingDirty();

        // Start dispatchers for the other mesh members
        if (m_consumerAdapter.isActiveActive()) {
            m_consumerGateway.submitTask(new Runnable() {
                @Override
                public void run() {
                    startMeshDispatchers(snapshotTrackers);
                }
            });
        }
    }

    /**
     * Creates and resumes a dispatcher for every other mesh member. Trackers come from the
     * snapshot when it has any, or otherwise from the sites, and empty site trackers are
     * unrecoverable. Each new dispatcher receives the trackers and a start cursor describing the
     * local cluster before initialize(true), so its first RECEIVE transition sends that cursor.
     */
    private void startMeshDispatchers(Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers) {
        Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> trackers = null;

        // Use the snapshot trackers if there are any, otherwise get the trackers from the sites
        if (snapshotTrackers != null && !snapshotTrackers.isEmpty()) {
            trackers = rawTrackersToTrackerData(snapshotTrackers, getConsumerPartitionCount());
        } else {
            if (log.isDebugEnabled()) {
                log.debug("PC" + m_drProducerClusterId + ": No trackers after snapshot completion. Getting from sites");
            }
            try {
                trackers = m_consumerGateway.getTrackersFromSites();
                if (trackers.isEmpty()) {
                    throw new DRConsumerException("Got empty site trackers");
                }
            } catch (DRConsumerException e) {
                log.error("PC" + m_drProducerClusterId
                        + ": Error trying to get trackers from sites - " + e.getMessage());
                unrecoverable(e);
            }
        }

        // Describes the local cluster with its creation time, partition count and its single DR
        // interface and port, for the start cursor the other producers need.
        ProducerDRGateway.MeshMemberInfo ourCluster = new ProducerDRGateway.MeshMemberInfo((byte)m_drConsumerClusterId,
                m_consumerAdapter.getClusterCreateTime(),
                m_consumerAdapter.getPartitionCount(),
                8,
                new ArrayList<>(Arrays.asList(
                        HostAndPort.fromParts(m_consumerAdapter.getDRInterface(), m_consumerAdapter.getDRPort()))));

        if (log.isDebugEnabled()) {
            log.debug("PC" + m_drProducerClusterId + ": Trackers used to initialize other dispatchers - " + trackers);
        }

        //Initialize the dispatchers
        for (ProducerDRGateway.MeshMemberInfo clusterInfo : m_initialClusters) {
            if (clusterInfo.m_clusterId == m_drProducerClusterId) {
                //Skip this producer. Its initialized separately.
                continue;
            }

            DRConsumerDispatcher newDispatcher = m_consumerGateway.createConsumerDispatcher(clusterInfo, false);
            assert (newDispatcher != null);
            newDispatcher.setClusterTrackers(trackers);
            newDispatcher.sendStartCursor(ourCluster);
            newDispatcher.initialize(true);
        }
    }

    /**
     * Turns raw snapshot trackers, keyed by producer cluster and then producer partition, into
     * tracker data. For every consumer partition, each entry's last sent log id is set to the
     * tracker's last received log id; with 3 consumer partitions, keys 0, 1 and 2 all get that
     * value.
     */
    private static Map<Integer,Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> rawTrackersToTrackerData(
            Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers, int consumerPartitionCount) {
        Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> trackers = new HashMap<>();
        for (Map.Entry<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> e : snapshotTrackers.entrySet()) {
            HashMap<Integer, DRDispatcherAdapter.PerProducerTrackerData> producerTrackers = new HashMap<>();
            trackers.put(e.getKey(), producerTrackers);
            for (Map.Entry<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> partitionSiteTrackers : e.getValue().entrySet()) {
                DRDispatcherAdapter.PerProducerTrackerData trackerData =
                        new DRDispatcherAdapter.PerProducerTrackerData(partitionSiteTrackers.getValue());
                producerTrackers.put(partitionSiteTrackers.getKey(), trackerData);
                //Fill in the last sent log id for every consumer partition
                for (int consumerPid = 0; consumerPid < consumerPartitionCount; consumerPid++) {
                    trackerData.m_lastSentLogIds.put(consumerPid, partitionSiteTrackers.getValue()
                            .getLastReceivedLogId());
                }
            }
        }
        return trackers;
    }

    /**
     * Transition to DISABLE state, and cleanup all resources.
     */
    private void finish() {
        // Counting down first releases a task blocked on the barrier, which would otherwise hold
        // the queued DISABLE transition behind it.
        m_initializationBarrier.countDown(); // Make sure that clients are not blocked
        try {
            transition(State.DISABLE, false);
        } catch (RejectedExecutionException e) {
            // Another thread killed the executor while we are finishing
        }
    }

    @Override
    public void transition(State destination, boolean executeDirect) {
        StateTransitionTask task = new StateTransitionTask(destination);
        if (executeDirect) {
            task.run();
        } else {
            submitTask(task);
        }
    }


    /**
     * SYNC and RECEIVE count as ACTIVE, DISABLE as STOPPED and INITIALIZE as PENDING; any other
     * value reports DISABLED.
     */
    DRRoleStats.State getStateForRoleStats() {
        switch (getState()) {
        case SYNC:
        case RECEIVE:
            return DRRoleStats.State.ACTIVE;
        case DISABLE:
            return DRRoleStats.State.STOPPED;
        case INITIALIZE:
            return DRRoleStats.State.PENDING;
        default:
            return DRRoleStats.State.DISABLED;
        }
    }

    /**
     * ZK watcher set on the leader migration blocker node. Any event it receives queues
     * finalizePromotePartition again, unless m_stop was set because the node was already gone when
     * it was registered.
     */
    private class BlockerWatcher implements Watcher {
        final int m_partitionId;
        boolean m_stop;

        public BlockerWatcher(int partitionId) {
            m_partitionId = partitionId;
        }

        @Override
        public void process(WatchedEvent event) {
            if (!m_stop) {
                finalizePromotePartition(m_partitionId);

            }
        }
    }

    /**
     * Ignored once in DISABLE. The flag is set first so that queued tasks get discarded. In
     * RECEIVE, or in any state when active-active, it logs the error, reports local failures to
     * the coordinator and disables the dispatcher. In every other case it calls
     * GaldeVo.crashGlobalGaldeVo.
     */
    void unrecoverable(Throwable t, boolean localFailure) {
        //Already in disable state.
        if (m_dispatcherState.getState() == State.DISABLE) {
            return;
        }
        m_encounteredUnrecoverable = true;

        String msg = "Terminating replication" + (t != null ? ": " + t.getMessage() : "");
        if (m_dispatcherState.getState() == State.RECEIVE ||
                m_consumerAdapter.isActiveActive()) {
            // Terminate DR with an error log if we've already started receiving data.
            log.error(msg, t);
            if (localFailure) {
                m_coordinator.reportUnrecoverable(t, m_drProducerClusterId);
            }
            finish();
        } else { // Fail the cluster immediately
            GaldeVo.crashGlobalGaldeVo("Replication failed before DR startup completed.", true, t);
        }
    }

    /**
     * Swaps in the producer's new host list on the executor and resubmits an InitializationTask
     * that was parked for lack of hosts.
     */
    public void producerTopologyUpdated(ProducerDRGateway.MeshMemberInfo existingCluster) {
        submitTask(new DispatcherTask("Updating topology information from Producer Connect for Cluster "
                + existingCluster.m_clusterId) {
            @Override
            public void execute() {
                assert (!existingCluster.m_nodes.isEmpty());
                assert (existingCluster.m_clusterId == m_drProducerClusterId);
                m_configuredProducerHosts = existingCluster.m_nodes;
                if (m_waitForHostsTask != null) {
                    submitTask(m_waitForHostsTask);
                    m_waitForHostsTask = null;
                }
            }
        });
    }

    /**
     * Handle case where available producer hostnames change. Shuts down the consumer if it is not disabled.
     *
     * @param newConnectionSource
     * @throws InterruptedException
     */
    private void handleHostnameChange(String newConnectionSource) throws InterruptedException {
        // Use new hostnames to connect from now on
        m_configuredProducerHosts = DRConsumerClusterAdapter.DRConsumerClusterAdapterImpl.getProducerHostsList(newConnectionSource);

        // Shutdown and attempt to restart using new hostnames
        if (getState() != State.DISABLE) {
            shutdown(true);
        }
    }

    /**
     * Handle catalog updates for the consumer's cluster.
     *
     * @param localCatalogCommands
     * @param catalogVersion
     * @param newConnectionSource
     */
    public void updateCatalog(String localCatalogCommands, int catalogVersion, String newConnectionSource) {
        try {
            // CountDownLatch.await with a timeout of zero or less returns at once, true only if
            // the count is already zero. So a catalog update that arrives before the barrier opens
            // is dropped, unless the dispatcher is DISABLE.
            if ((getState() != State.DISABLE && !m_initializationBarrier.await(-1, TimeUnit.SECONDS))) {
                return; // The initialization barrier has not been released
            }
            if ((getState() == State.DISABLE) && !m_consumerAdapter.isConsumerConnectionEnabled()) {
                return;
            }

            if (m_consumerAdapter.isConsumerConnectionEnabled()) {
                // Hosts are replaced only while still in INITIALIZE and not active-active.
                if (newConnectionSource != null && getState() == State.INITIALIZE
                        && !m_consumerAdapter.isActiveActive()) {
                    handleHostnameChange(newConnectionSource);
                }

                final SslContext clientSslContext = m_consumerAdapter.getConfiguredSslContext();
                // With no executor, after shutdown, the SSL context is set directly; otherwise the
                // change is queued so it is ordered with connection work.
                if (getExecutorService() == null) {
                    // No executor, directly update the context
                    m_factory.configureClientSslContext(clientSslContext);
                } else {
                    submitTask(new DispatcherTask("Update DR client SSL context") {
                        @Override
                        protected void execute() {
                            m_factory.configureClientSslContext(clientSslContext);
                        }
                    });
                }

                // Re-initializing after a hostname change or a shutdown recreates the executors,
                // using the remembered resume flag.
                initialize(m_cachedResumeReplicationFlag);

                m_normalReceiver.updateLocalCatalog(localCatalogCommands, catalogVersion);
            } else {
                shutdown(true);
            }

        } catch (InterruptedException e) {
            log.warn("Unexpected interrupted exception fails catalog update callback", e);
            return;
        }
    }

    void swapTables(Set<Pair<String, Long>> swappedTables) {
        try {
            // Uses the same non-blocking barrier check as updateCatalog, and the swap is recorded
            // only while connected and not DISABLE.
            if (m_initializationBarrier.await(-1, TimeUnit.SECONDS) && getState() != State.DISABLE
                    && m_consumerAdapter.isConsumerConnectionEnabled()) {
                m_lastLocalSwappedTables = swappedTables;
                m_normalReceiver.swapLocalTables(swappedTables);
            }
        } catch (InterruptedException e) {
            log.warn("Unexpected interrupted exception fails table swap callback", e);
        }
        return;
    }

    /**
     * Returns true when the blocker node for this producer and partition no longer exists. If it
     * still exists, the watcher registered by exists re-queues promotion once the node changes. ZK
     * errors are unrecoverable and return false.
     */
    private boolean oldReceiversHaveShutdown(int partitionId) {
        String blockerpath = ZKUtil.joinZKPath("/db/dr_consumer_partition_migration",
                ConsumerDRGatewayImpl.getLeaderMigrationBlockerName(m_drProducerClusterId, partitionId));
        BlockerWatcher watcher = new BlockerWatcher(partitionId);
        boolean deleted;
        try {
            deleted = m_consumerAdapter.getZK().exists(blockerpath, watcher) == null;
            if (deleted) {
                // The node is already gone, so the watcher is silenced and cannot start a second
                // promotion later.
                watcher.m_stop = true;
            }
            log.debug("ZK blocker deleted=" + deleted);
            return deleted;
        } catch (InterruptedException | KeeperException e) {
            unrecoverable(e);
            return false;
        }

    }

    /**
     * In RECEIVE, once the old receivers' blocker is gone, it finds the producer partitions that
     * the promoted consumer partition maps to. For each one it drains the MP coordinator and then
     * collects trackers asynchronously, and finally records the consumer partition as led. A
     * promotion during SYNC is unrecoverable, and nothing happens before attach has set the
     * partition count.
     */
    public void finalizePromotePartition(int partitionId) {
        DispatcherTask promoteTask = new DispatcherTask("Finalizing promoting partition " + partitionId) {
            @Override
            public void execute() {
                if (m_producerPartitionCount > 0) {
                    State state = getState();
                    if (state == State.RECEIVE) {
                        if (!oldReceiversHaveShutdown(partitionId)) {
                            return;
                        }

                        // Find all producer partitions that we need to accept replicated data for.
                        Set<Integer> newLocallyLedConsumerPartitions = new HashSet<Integer>();
                        newLocallyLedConsumerPartitions.add(partitionId);
                        Set<Integer> newLocallyLedProducerPartitions = getLedProducerPartitions(
                                newLocallyLedConsumerPartitions, m_producerPartitionCount,
                                getConsumerPartitionCount());
                        if (newLocallyLedProducerPartitions.isEmpty()) {
                            log.info("No new partition will be covered for Cluster " + m_drProducerClusterId
                                    + " after promoting consumer partition " + partitionId);
                            return;
                        }

                        log.info("This node receives DR data from cluster " + m_drProducerClusterId + "'s partition "
                                + Arrays.toString(m_locallyLedProducerPartitions.toArray()) + ", producer partition "
                                + Arrays.toString(newLocallyLedProducerPartitions.toArray()) + " will be covered");

                        //Now let's enable them on this node
                        for (int producerPartition : newLocallyLedProducerPartitions) {
                            final int producerPID = producerPartition;

                            final DispatcherTask postDrainWork = new DispatcherTask("Collect Tracker for P"
                                    + producerPID) {
                                @Override
                                public void execute() {
                                    try {
                                        m_dispatcherAdapter.collectPerPartitionTrackersASync(
                                                DRConsumerDispatcher.this,
                                                getConsumerPartitionCount(), producerPID);
                                    } catch (DRConsumerException | InterruptedException e) {
                                        unrecoverable(e);
                                    }
                                }
                            };
                            // Drain MP and then collect tracker
                            drainMPForProducerPartition(producerPID, postDrainWork);

                            // Same drop-local handling as migration: the handler of producer
                            // partition 0 asks the producer to release its latches.
                            if (m_consumerGateway.isDropLocal()) {
                                if (producerPID == 0) {
                                    /*
                                     * Trigger the producer to remove any latches.
                                     */
                                    m_connectionService.checkDropBarrier(true);
                                }
                            }
                        }
                        m_locallyLedConsumerPartitions.add(partitionId);
                    } else  if (state == State.SYNC) {
                        unrecoverable(new DRConsumerException("Failed to promote consumer to cluster "
                                + m_drProducerClusterId + " for partition " + partitionId + " during sync snapshot."));
                    }
                }
            }
        };
        submitTask(promoteTask);
    }

    /**
     * Send a reneg message for the producer partition and submit the given work once it completes.
     *
     * @param producerPID
     * @param postRenegWork
     */
    private void renegMPForProducerPartition(int producerPID, final DispatcherTask postRenegWork) {
        // The post-reneg task is queued on the primary executor from the coordinator's callback,
        // so it runs in sequence with the other dispatcher work.
        m_mpCoordinator.sendRenegMessage(m_drProducerClusterId, producerPID, () -> submitTask(postRenegWork));
    }

    private void drainMPForProducerPartition(int producerPID, final DispatcherTask postDrainWork) {
        m_mpCoordinator.sendDrainMessage(m_drProducerClusterId, producerPID, () -> submitTask(postDrainWork));
    }

    DRConsumerStats getStatsContext() {
        return m_stats;
    }

    DRConsumerStats.DRConsumerClusterStats getClusterStats() {
        return m_clusterStats;
    }

    /**
     * Opens a client to one producer host, identified by the local cluster id, creation time,
     * instance timestamp and DR endpoint. If the host belongs to a different cluster or creation,
     * the collision is recorded in stats, the client is closed and null is returned. While the
     * debug flag is set, it throws instead of connecting.
     */
    public AbstractDRClient createClient(final HostAndPort producer) throws DRConsumerException {
        assert (m_network != null);
        if (m_debugClientsDisabled) {
            throw new DRConsumerException("Debug Clients Disabled prevents connection to " + producer.getHost());
        }
        AbstractDRClient client = m_factory.createClient(m_network,
                producer.getHost(),
                producer.getPort(),
                m_drConsumerClusterId,
                m_consumerAdapter.getClusterCreateTime(),
                m_consumerAdapter.getInstanceId().getTimestamp(),
                m_consumerAdapter.getDRInterface(),
                m_consumerAdapter.getDRPort(),
                m_clusterStats);
        if (!isExpectedProducerCluster(client.getActualProducerClusterInfo())) {
            log.warn("Host " + producer.getHost() + " is a member of cluster "
                    + client.getActualProducerClusterInfo().getClusterId() + "/"
                    + client.getActualProducerClusterInfo().getCreationId()
                    + " instead of the expected cluster " + m_drProducerClusterId
                    + "/" + m_expectedProducerClusterCreationId);
            if (m_clusterStats != null) {
                m_clusterStats.update(m_drProducerClusterId,
                        DRCtrlRespFailure.CONSUMER_CONVERSATION_COLLISION.errorCode());
            }
            client.close();
            client = null;
        }
        return client;
    }

    /**
     * Both client accessors require a live connection service and throw IllegalStateException
     * otherwise.
     */
    public AbstractDRClient getClient(String host) {
        Preconditions.checkState(m_connectionService != null);
        return m_connectionService.getClient(host);
    }

    public List<AbstractDRClient> getClients() {
        Preconditions.checkState(m_connectionService != null);
        return m_connectionService.getClients();
    }

    public byte getProducerClusterId() {
        return m_drProducerClusterId;
    }

    public long getProducerClusterCreationId() {
        return m_expectedProducerClusterCreationId;
    }

    @Override
    public void connectionLost(String host, Long source) {
        if (m_connectionService != null) {
            m_connectionService.connectionLost(host, source);
        }
    }

    public void acceptPromotion() {
        submitTask(new DispatcherTask("Promote to global leader") {
            @Override
            public void execute() {
            }
        });
    }

    @Override
    public void notifyOfRemoteSchema(Pair<Long, String> serializedCatalogCommands) {
        // Only the pair's String part, the producer catalog commands, is used, by the
        // compatibility check in attachToMaster.
        m_initialProducerCatalogCommands = serializedCatalogCommands;
    }

    /**
     * Applies only to active-active, and at most once per dispatcher: it pauses and checks for an
     * empty database and keeps the Runnable that ends the sync snapshot.
     */
    void syncSnapshotPreconditions() throws DRConsumerException {
        if (m_consumerAdapter.isActiveActive()) {
            if (m_hasCheckedSnapshotPreconditions == true)
                return;
            m_syncSnapshotCompletionTask = m_dispatcherAdapter.pauseAndCheckForEmptyDatabase(this);
            m_hasCheckedSnapshotPreconditions = true;
        }
    }

    // report gap to connection service thread
    void reportBufferStreamGap(int partitionId, long expectedDRId) {
        // Must be called in RECEIVE. The StateTask is bound to the current state, so it is dropped
        // if the state changes before it runs. When it runs, it re-detects the cluster and
        // resubscribes.
        Preconditions.checkState(m_dispatcherState.m_state == State.RECEIVE);
        submitTask(new StateTask(m_dispatcherState, "Sequence number gap detected for P" + partitionId +
                " expected drId " + DRLogSegmentId.getDebugStringFromDRId(expectedDRId)) {
            @Override
            public void execute() {
                m_connectionService.detectCluster(true);
                m_connectionService.subscribe(false);
            }
        });
    }

    /**
     * Differing partition counts, for example 8 producer against 6 consumer partitions, already
     * make the upstream heterogeneous. Otherwise the hashinator signature decides, and after any
     * elastic change it always reports heterogeneous.
     */
    boolean isUpstreamHeterogeneous() {
        if (m_producerPartitionCount != m_consumerAdapter.getPartitionCount()) {
            return true;
        }

        return !m_hashinatorConsistencyCheck.test(TheHashinator.getConfigurationSignature());
    }

    public int getConsumerPartitionCount() {
        return m_consumerAdapter.getPartitionCount();
    }

    public ClientInterface getClientInterface() {
        return m_clientInterface;
    }

    public DRConsumerMpCoordinatorImpl getMpCoordinator() {
        return m_mpCoordinator;
    }

    public void initializeBufferReceiver() {
        m_normalReceiver = m_factory.createNormalReceiver();
    }

    public Map<Integer, byte[]> getPartitionKeys() {
        return m_partitionKeys;
    }

    Set<Integer> getLocallyLedPartitions() {
        return m_locallyLedProducerPartitions;
    }

    ClusterTopology getClusterTopology() {
        return m_clusterTopology;
    }

    /**
     * Assigns producer partitions round-robin: consumer partition c leads c, c+N, c+2N, and so on,
     * below the producer count, where N is the consumer count. With consumers {1}, 8 producer and
     * 3 consumer partitions, this gives {1,4,7}. The MP partition is added only if it is among the
     * consumer partitions.
     */
    static Set<Integer> getLedProducerPartitions(Set<Integer> consumerPartitions, int producerPartitionCount,
            int consumerPartitionCount) {
        Set<Integer> ledProducerPartitions = new HashSet<Integer>();
        for (int consumerPartitionId : consumerPartitions) {
            for (int producerPartitionId = consumerPartitionId; producerPartitionId < producerPartitionCount; producerPartitionId += consumerPartitionCount) {
                ledProducerPartitions.add(producerPartitionId);
            }
        }
        // Handle MP partition leader
        if (consumerPartitions.contains(MpInitiator.MP_INIT_PID)) {
            ledProducerPartitions.add(MpInitiator.MP_INIT_PID);
        }
        return ledProducerPartitions;
    }

    static boolean checkCatalogCompatibility(String localCatalogCommands, String remoteCatalogCommands,
            byte remoteClusterId, StringBuilder sb) {
        assert (localCatalogCommands != null);
        assert (remoteCatalogCommands != null);

        // The local catalog is deserialized unguarded, while a failure on the remote catalog is
        // caught and reported in sb with a false result.
        Catalog localCatalog = DRCatalogDiffEngine.deserializeCatalogCommandsForDr(localCatalogCommands);
        Catalog remoteCatalog;
        try {
            remoteCatalog = DRCatalogDiffEngine.deserializeCatalogCommandsForDr(remoteCatalogCommands);
        } catch (Exception e) {
            sb.append("Local cluster is unable to interpret the remote cluster's catalog and replication will break:\n");
            sb.append(e.getMessage());
            return false;
        }

        return doCatalogDiff(localCatalog, remoteCatalog, remoteClusterId, sb);
    }

    /**
     * Returns false with the diff errors and a summary in sb when the DR diff is not supported.
     */
    static boolean doCatalogDiff(Catalog localCatalog, Catalog remoteCatalog, byte remoteClusterId, StringBuilder sb) {
        DRCatalogDiffEngine diffEngine = new DRCatalogDiffEngine(localCatalog, remoteCatalog, remoteClusterId);
        if (!diffEngine.supported()) {
            sb.append(diffEngine.errors());
            sb.append("Inconsistent DR table schemas across clusters prevents replication of those tables.");
            return false;
        } else {
            return true;
        }
    }

    String getLocalCatalogCommands() {
        return m_consumerAdapter.getLocalCatalogCommands().commands;
    }

    void clearInitialCatalogCommands() {
        m_initialProducerCatalogCommands = null;
        m_initialConsumerCatalogCommands = null;
    }

    public int getPerPartitionDRBufferLimit() {
        // Pausing stops intake by reporting a limit of 0 without touching the computed value, so
        // resume restores it at once.
        return (m_pause ? 0 : m_perPartitionDRBufferLimit);
    }

    public int getPartitionResubscribeThreshold() {
        return m_partitionResubscribeThreshold;
    }

    /**
     * Keeps every mesh member except the local cluster; the list may be set only once.
     */
    public void setInitialClusters(List<ProducerDRGateway.MeshMemberInfo> initialClusters) {
        assert(m_initialClusters ==  null);
        List<ProducerDRGateway.MeshMemberInfo> filteredList = new ArrayList<>();
        for (ProducerDRGateway.MeshMemberInfo info : initialClusters) {
            if (info.m_clusterId != m_drConsumerClusterId) {
                filteredList.add(info);
            }
        }
        m_initialClusters = filteredList;
    }

    public void setClusterTrackers(Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> clusterTrackers) {
        assert(m_initialClusters == null);
        // Keeps only this producer's entry of the per-cluster tracker map, for attachToMaster to
        // use on resume.
        m_initialTrackers = clusterTrackers.get((int)m_drProducerClusterId);
    }

    /**
     * Splits the overall limit across the led producer partitions, using the whole limit when none
     * are led. For example, 256 over 4 partitions gives 64 per partition. With the default
     * threshold of 0 this yields 32. A configured 40 is above 32 and becomes 32, while a
     * configured 20 is kept.
     */
    public void calculatePartitionBufferLimits() {
        if (m_locallyLedProducerPartitions.size() == 0) {
            m_perPartitionDRBufferLimit = CONSUMER_BUFFER_LIMIT;
        } else {
            m_perPartitionDRBufferLimit = CONSUMER_BUFFER_LIMIT / m_locallyLedProducerPartitions.size();
        }

        if (CONFIGURED_RESUBSCRIBE_THRESHOLD <= 0 ||
                CONFIGURED_RESUBSCRIBE_THRESHOLD > m_perPartitionDRBufferLimit / 2) {
            log.info("Overriding " + DR_RESUBSCRIBE_THRESHOLD_PROP + " value to " +
                    m_perPartitionDRBufferLimit / 2);
            m_partitionResubscribeThreshold = m_perPartitionDRBufferLimit / 2;
        } else {
            m_partitionResubscribeThreshold = CONFIGURED_RESUBSCRIBE_THRESHOLD;
        }
    }

    public DRNormalBufferReceiver getDRNormalBufferReceiver() {
        return m_normalReceiver;
    }

    /**
     * Blocks until the queued task runs; interrupts and execution failures are ignored. Enabling
     * the flag makes createClient throw and drops every current connection through connectionLost.
     */
    public void detachableForTest(final boolean detachNow) {
        Future<?> clientsDisabled = submitTask(new DispatcherTask("Debug Set Clients Disabled to " + detachNow +
                " for producer cluster " + m_drProducerClusterId) {
            @Override
            protected void execute() {
                m_debugClientsDisabled = detachNow;
                if (detachNow && m_connectionService != null) {
                    List<AbstractDRClient> clients = m_connectionService.getClients();
                    for (AbstractDRClient client : clients) {
                        m_connectionService.connectionLost(client.m_host, client.m_instance);
                    }
                }
            }
        });
        try {
            clientsDisabled.get();
        } catch (InterruptedException | ExecutionException e1) {
        }
    }

    public void pause() {
        if (log.isDebugEnabled()) {
            log.debug("Paused the ConsumerDispatcher for ProducerCluster " + m_drProducerClusterId);
        }
        m_pause = true;
    }

    public void resume() {
        if (log.isDebugEnabled()) {
            log.debug("Resumed the ConsumerDispatcher for ProducerCluster " + m_drProducerClusterId);
        }
        m_pause = false;
    }

    Set<Pair<String, Long>> getLastLocalSwappedTables() {
        return m_lastLocalSwappedTables;
    }

    void resetLastLocalSwappedTables() {
        m_lastLocalSwappedTables = null;
    }

    /**
     * Queued so it is ordered with sendStartCursor's queued insert for the same cluster.
     */
    void removePendingStartCursor(byte clusterId) {
        submitTask(new DispatcherTask("Remove pending start cursor for cluster "
                + clusterId) {
            @Override
            public void execute() {
                m_pendingStartCursorClusters.remove(clusterId);
            }
        });
    }

    /**
     * Only acts during SYNC; in other states the removal is ignored.
     */
    void removeStaleInitialCluster(byte clusterId) {
        submitTask(new DispatcherTask("Remove reset cluster from initial clusters list") {

            @Override
            public void execute() {
                if (m_dispatcherState.m_state == State.SYNC) {
                    //ignore reset when it happens in different states
                    assert(m_initialClusters != null);
                    m_initialClusters.removeIf(meshMemberInfo -> meshMemberInfo.getClusterId() == clusterId);
                }
            }
        });
    }

    /**
     * Only acts for a local drop after checkDropBarrier has recorded a latch. It optionally counts
     * down, and once the latch reaches zero it asks the gateway to deactivate this dispatcher. ZK
     * errors are only logged at debug level.
     */
    void deactivateForDropLocal(boolean countDown) {
        if (m_consumerGateway.isDropLocal() && m_dropBarrier != null) {
            try {
                if (countDown) {
                    m_dropBarrier.countDown(false);
                }
                if (m_dropBarrier.isCountedDown()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Deactivate Dispatcher " + m_drProducerClusterId + " for drop cluster");
                    }
                    m_consumerGateway.deactivateConsumerDispatcher(m_drProducerClusterId);
                }
            } catch (KeeperException | InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unexpected error count down ZK latch for drop current cluster", e);
                }
            }
        }
    }

    /**
     * Adopts a new producer partition count and recomputes the led producer partitions. For
     * consumers {1} with 3 consumer partitions, going from 4 to 8 producer partitions changes {1}
     * into {1,4,7}: receivers are added and subscriptions sent. Going back to 4 removes 4 and 7
     * and shuts their receivers down. If the count of led partitions is the same, the set is left
     * as it is.
     */
    void handleProducerClusterElasticChange(int newProducerPartitionCount) {
        submitTask(new DispatcherTask("Handle producer cluster elastic change") {
            @Override
            protected void execute() {
                if (m_producerPartitionCount > newProducerPartitionCount) {
                    m_preAddProducerPartitionCount = newProducerPartitionCount;
                }
                m_producerPartitionCount = newProducerPartitionCount;
                m_normalReceiver.setProducerPartitionCount(m_producerPartitionCount);
                // After any elastic change the hashinators are treated as different, so
                // isUpstreamHeterogeneous returns true from then on.
                m_hashinatorConsistencyCheck = p -> false;

                Set<Integer> newLocallyLedProducerPartitions =
                        getLedProducerPartitions(m_locallyLedConsumerPartitions, newProducerPartitionCount,
                                getConsumerPartitionCount());
                if (newLocallyLedProducerPartitions.size() > m_locallyLedProducerPartitions.size()) {
                    m_locallyLedProducerPartitions.addAll(newLocallyLedProducerPartitions);
                    m_normalReceiver.addPartitionReceiversIfNeed(m_locallyLedProducerPartitions,
                            m_drProducerClusterId);
                    subscribe();
                } else if (newLocallyLedProducerPartitions.size() < m_locallyLedProducerPartitions.size()) {
                    Set<Integer> removedPartitions = new HashSet<>(m_locallyLedProducerPartitions);
                    removedPartitions.removeAll(newLocallyLedProducerPartitions);
                    m_locallyLedProducerPartitions.removeAll(removedPartitions);
                    m_normalReceiver.startPartitionReceiverShutdown(removedPartitions);
                    log.info("Shutting down partition receivers for PC " + m_drProducerClusterId + " partitions "
                            + removedPartitions + " because of Elastic Shrink");

                    for (Integer removedPartition : removedPartitions) {
                        int pid = removedPartition;
                        m_normalReceiver.shutdownOnePartition(pid);
                    }
                }
            }
        });
    }

    /**
     * Moves the dispatcher to a destination state and does nothing if it is already there. Each
     * branch installs the new state object before cleaning up the old one.
     */
    class StateTransitionTask extends DispatcherTask {

        final State m_destination;

        StateTransitionTask(State destination) {
            super("Transition to state " + destination);
            m_destination = destination;
        }

        @Override
        public void execute() {
            State source = m_dispatcherState.getState();
            DRConsumerState sourceState = m_dispatcherState;
            if (source == m_destination) {
                if (log.isDebugEnabled()) {
                    log.debug("Remaining in state " + m_destination);
                }
                return;
            }

            switch (m_destination) {
            case SYNC:
                // SYNC may only be entered from INITIALIZE or DISABLE; any other source throws
                // IllegalStateException.
                Preconditions.checkState(source == State.INITIALIZE || source == State.DISABLE);
                m_connectionService.setSyncing(true);
                try {
                    m_dispatcherState = m_factory.createSyncState(m_clusterTopology, m_coordinator,
                            m_locallyLedProducerPartitions, m_initialClusters);
                } catch (DRConsumerException e) {
                    // If the sync state cannot be built, the old state stays installed and is not
                    // cleaned up.
                    unrecoverable(e);
                    return;
                }
                if (m_clusterStats != null) {
                    m_clusterStats.update(getProducerClusterId(), DRCtrlRespFailure.NONE.errorCode());
                }
                sourceState.cleanup();
                m_connectionService.subscribe(true);
                break;
            case RECEIVE:
                // Coming from SYNC, the snapshot's trackers are applied first. Coming from
                // INITIALIZE without a snapshot request, empty trackers are created when needed.
                // Partition receivers are created only on a fresh start.
                if (source == State.SYNC) { // Previous state was SYNC
                    DRConsumerSyncState syncState = (DRConsumerSyncState) sourceState;
                    transitionToNormalBuffers(syncState.getSnapshotTrackerInfo());
                } else if (source == State.INITIALIZE && !m_requestSnapshot) {//Initialize => Receive
                    m_consumerGateway.populateEmptyTrackersIfNeeded(
                            m_drProducerClusterId,
                            m_producerPartitionCount);
                }
                if (!m_cachedResumeReplicationFlag) {
                    m_normalReceiver.initPartitionReceivers(m_locallyLedProducerPartitions,
                                                      m_drProducerClusterId);
                }
                m_connectionService.setSyncing(false);
                m_dispatcherState = m_factory.createReceiveState(m_normalReceiver, m_clusterTopology);
                if (m_clusterStats != null) {
                    m_clusterStats.update(getProducerClusterId(), DRCtrlRespFailure.NONE.errorCode());
                }
                m_cachedResumeReplicationFlag = true;
                sourceState.cleanup();
                m_connectionService.ready();
                // A pending start cursor takes the place of the plain subscribe, because
                // startCursor resubscribes once it succeeds.
                if (m_waitingForStartCursorToSucceed) {
                    startCursor();
                } else {
                    m_connectionService.subscribe(false);
                }
                break;
            case DISABLE:
                // Disable only does cleanup of existing consumer state
                closeNetworkPool();
                if (m_retryTask != null) {
                    m_retryTask.cancel(false);
                    m_retryTask = null;
                }
                if (m_connectionService != null) {
                    m_connectionService.shutdown();
                    m_connectionService = null;
                }
                m_pendingStartCursorClusters.clear();
                m_waitingForStartCursorToSucceed = false;
                m_dispatcherState = m_factory.createDRDisableState();
                if (m_clusterStats != null) {
                    m_clusterStats.update(getProducerClusterId(), DRCtrlRespFailure.NONE.errorCode());
                }
                sourceState.cleanup();
                m_clusterTopology = null;
                shutdownExecutors();
                break;
            default:
                throw new IllegalArgumentException("Should not transition to state " + m_destination);
            }

            if (log.isDebugEnabled()) {
                log.debug("ProducerCluster " + m_drProducerClusterId +
                        " Transitioned from state " + source + " to " + m_destination);
            }
        }

        @Override
        public boolean preconditions() {
            // DISABLE skips the unrecoverable check in the base preconditions, so unrecoverable
            // can still disable the dispatcher after setting the flag; it is rejected only when
            // already DISABLE.
            if (m_destination == State.DISABLE) {
                // Check if disable has already been called, since we may transition to disable from multiple states
                return getState() != State.DISABLE;
            }
            return super.preconditions();
        }

    }

    /**
     * Attempts attachToMaster. With no known hosts, the task parks itself for
     * producerTopologyUpdated. Any failure, returned or thrown, schedules the same task again
     * after the retry delay.
     */
    class InitializationTask extends DispatcherTask {

        boolean m_resumeReplication;

        InitializationTask(boolean resumeReplication) {
            super("Initialize DR, resume=" + resumeReplication);
            m_resumeReplication = resumeReplication;
        }

        @Override
        public void execute() {
            if (m_configuredProducerHosts.isEmpty()) {
                log.warn("Failed to connect to configured producer cluster " + m_drProducerClusterId +
                        " for replication. Waiting for other cluster to connect to this cluster's producer");
                m_waitForHostsTask = this;
                return;
            }
            boolean success = false;
            try {
                // The retry future that led to this run is forgotten, so DISABLE only cancels a
                // retry that is still pending.
                m_retryTask = null;
                success = attachToMaster(m_resumeReplication);
            } catch (DRConsumerException e) {
                log.warn(e.getMessage() + " Unable to replicate from cluster " + m_drProducerClusterId +
                        "; DR will be unavailable without updating the deployment file to a compatible master or " +
                        "restarting the master cluster", e);
            }
            if (!success) {
                scheduleRetryInitialization(this);
            }
        }
    }

    /**
     * Wraps a task so that at most one instance of it is enqueued at a time
     */
    class DispatcherTaskIdentityWrapper extends DispatcherTask {
        private final DispatcherTask delegate;
        private boolean enqueued = false;

        public DispatcherTaskIdentityWrapper(DispatcherTask delegate) {
            super(delegate.debugString);
            this.delegate = delegate;
        }

        /**
         * Does nothing while a copy is already queued. enqueuePreconditions is a hook that always
         * allows the enqueue here.
         */
        public void enqueue() {
            if (enqueued || ! enqueuePreconditions()) {
                return;
            }
            submitTask(this);
            enqueued = true;
        }

        @Override
        public void execute() {
            delegate.execute();
        }

        @Override
        boolean preconditions() {
            // The task is leaving the queue, either to execute or to be
            // discarded, so it is time to let another enqueue.
            enqueued = false;
            return delegate.preconditions();
        }

        @Override
        void discard() {
            delegate.discard();
        }

        boolean enqueuePreconditions() {
            return true;
        }

    }

    /**
     * A task that is discarded if the dispatcher state has changed since it was created. This check is done in
     * preconditions after the checks from super.
     */
    abstract class StateTask extends DispatcherTask {

        final DRConsumerState state;

        public StateTask(DRConsumerState state, String debugString) {
            super(debugString);
            this.state = state;
        }

        @Override
        boolean preconditions() {
            if (!super.preconditions()) {
                return false;
            }
            // Compares object identity, so even a fresh state object of the same kind causes the
            // task to be discarded.
            if (state != m_dispatcherState) {
                if (log.isDebugEnabled()) {
                    log.debug("PC" + m_drProducerClusterId + " State changed from " + state.getState() + " to "
                            + getState() + "; discarding task: " + debugString);
                }
                return false;
            }

            return true;
        }

    }

    /**
     * All executions of <code>DispatcherTask</code> will be checked to ensure that the instance isn't disabled and has
     * not encountered an unrecoverable error before executing.
     */
    abstract class DispatcherTask implements AbstractDRClient.DRClientResponseTask, Runnable {

        final String debugString;

        public DispatcherTask(String debugString) {
            this.debugString = debugString;
        }

        /**
         * Every run checks the preconditions and, when they fail, calls discard instead of
         * execute.
         */
        @Override
        public final void run() {
            if (!checkPreconditions()) {
                return;
            }
            if (log.isTraceEnabled()) {
                log.trace("ProducerCluster " + m_drProducerClusterId + " Executing: " + debugString);
            }
            execute();
        }

        /**
         * Attempt to perform an operation with the consumer
         */
        protected abstract void execute();

        final boolean checkPreconditions() {
            if (!preconditions()) {
                discard();
                return false;
            }
            return true;
        }

        boolean preconditions() {
            // Tasks are skipped once the dispatcher is DISABLE or has hit an unrecoverable error.
            return getState() != State.DISABLE && ! m_encounteredUnrecoverable;
        }

        void discard() {
            // Overridden by subclasses that need to act on discard
        }

        @Override
        public String getTaskName() {
            return debugString;
        }

    }

    /**
     * Predicate on the local hashinator signature. When the producer supplied no signature, every
     * local signature passes; otherwise the two must be equal.
     */
    private static class HashinatorConsistency implements Predicate<Long> {

        private final Long m_producerHashinatorSignature;

        private HashinatorConsistency(Long producerHashinatorSignature) {
            m_producerHashinatorSignature = producerHashinatorSignature;
        }

        @Override
        public boolean test(Long localHashinatorSignature) {
            if (m_producerHashinatorSignature != null) {
                return Objects.equals(m_producerHashinatorSignature, localHashinatorSignature);
            }
            return true;
        }

    }

}
