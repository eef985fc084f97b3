/*
 * Keeps one client per producer DR host, learns the producer's hosts and partitions from query
 * responses, and subscribes each partition to a host, moving subscriptions when hosts fail or
 * streams end. Query responses pass through checkQueryResponse into the shared ClusterTopology,
 * which yields replica deltas that sendSubscriptions or ensureSubscribed turn into subscribe
 * requests. Most work runs as DispatcherTasks on the dispatcher, reading and writing
 * m_hostClientMapping and the topology, and the synchronous paths block on response futures.
 * initialize must run first: finishInitialization then starts the periodic detect-cluster cycle
 * and the client timeout reaper, and shutdown cancels those tasks and closes every client.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.net.HostAndPort;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.galdevo.DRLogSegmentId;
import org.galdevo.dr2.AbstractDRClient.ResponseSummary;
import org.galdevo.dr2.DRConsumerDispatcher.DispatcherTask;
import org.galdevo.dr2.DRConsumerDispatcher.DispatcherTaskIdentityWrapper;
import org.galdevo.dr2.DRConsumerProtocol.QueryResponse;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.dr2.DRConsumerProtocol.SubscribeResponse;
import org.galdevo.dr2.ReplicaSetInfo.ReplicaDelta;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.pmsg.DRAgent.NodeInfo;
import org.galdevo.pmsg.DRAgent.PartitionInfo;

/**
 * Maintains the client connections to the hosts of a DR producer cluster, discovers its topology
 * and subscribes to its partitions.
 */
public class DRConnectionService {

    private static final VoltLogger consoleLog = new VoltLogger("CONSOLE");
    private static final VoltLogger log = new VoltLogger("DRAGENT");

    /**
     * Seconds between detect-cluster runs, read from the DR_QUERY_INTERVAL system property when
     * the instance is built, default 30.
     */
    private final int QUERY_INTERVAL;
    /**
     * Seconds before a drop-barrier check runs, default 5, used as the delay in checkDropBarrier.
     */
    static final int QUERY_INTERVAL_DROP = Integer.getInteger("DR_QUERY_INTERVAL_DROP", 5);
    /**
     * How long every topology host must stay down before detectCluster also queries the configured
     * producer endpoint; a property value of 60 seconds becomes 60,000,000,000 ns here.
     */
    static final long CONN_SOURCE_FALLBACK_TIME_NS = TimeUnit.SECONDS.toNanos(
            Integer.getInteger("DR_CONN_SOURCE_FALLBACK_TIME_SECONDS", 60));
    /**
     * Period of the stuck-consumer check started in initialize.
     */
    static final int DETECT_DR_STUCK_INTERVAL = Integer.getInteger("DETECT_DR_STUCK_INTERVAL", 90); // 90 seconds

    private final ClusterTopology m_clusterTopology;
    private final DRConsumerDispatcher m_dispatcher;
    /**
     * Read once from the dispatcher and used in log messages and in the ack id built for
     * partitions beyond the known partition count.
     */
    private final byte m_producerClusterId;

    // Once ready for data, query responses trigger a subscription
    private boolean m_readyForData = false;

    // Whether a sync is running; losing a covering host during it is unrecoverable
    private boolean m_syncing = false;

    // Detect cluster task is scheduled periodically once initialization is completed.
    // It makes sure there is always a connection available.
    private ScheduledFuture<?> m_detectClusterTask = null;
    // For each detect cluster task, record which partitions were not covered before in cluster to send the consoleLog on corresponding partitions
    private Set<Integer> m_uncoveredPartitionsBeforeDetectCluster;
    // Used for reaping timed out clients
    private ScheduledFuture<?> m_clientTimeoutTask = null;
    /**
     * Pending drop-barrier task; checkDropBarrier cancels it before scheduling a new one, so only
     * the latest request runs.
     */
    private ScheduledFuture<?> m_checkDropBarrier = null;
    // Subscribe task is scheduled only when subscription needs to happen asynchronously.
    private final DispatcherTaskIdentityWrapper m_subscribeTask;
    /**
     * Picks the replica that sendSubscriptions starts from.
     */
    private Random m_random = new Random();
    /**
     * Stays -1 until detectCluster sees the switch from some hosts up to all hosts down.
     */
    private long m_allHostsDownStartTime = -1; // nanoTime representing when all hosts were down.
    /**
     * Result of allHostsDown from the previous detectCluster call, so the start time is taken only
     * on the switch into the all-down state.
     */
    private boolean m_allHostsDown;

    // Clients by host, accessed in coordination of dispatcher.
    private final Map<String, AbstractDRClient> m_hostClientMapping = new HashMap<String, AbstractDRClient>();

    // Last acked DR id per partition and whether a stuck consumer was already logged for it
    private final Map<Integer, Pair<Long, Boolean>> m_PBRLastAckDRIdMapping = new HashMap<Integer, Pair<Long, Boolean>>();

    /**
     * The subscribe task is built once here and reused: subscribe(false) only enqueues this
     * wrapper, and the dispatcher's precondition check keeps it from running while the start
     * cursor is pending.
     */
    public DRConnectionService(ClusterTopology clusterTopology, DRConsumerDispatcher dispatcher) {
        QUERY_INTERVAL = Integer.getInteger("DR_QUERY_INTERVAL", 30);

        m_clusterTopology = clusterTopology;
        m_dispatcher = dispatcher;
        m_producerClusterId = m_dispatcher.getProducerClusterId();
        m_uncoveredPartitionsBeforeDetectCluster = Sets.newHashSet();

        // Subscribe task, held back while waiting for the start cursor to succeed.
        DispatcherTask subscribe = m_dispatcher.new DispatcherTask("Subscribe to partitions") {
            @Override
            boolean preconditions() {
                // Adds the start-cursor condition on top of the dispatcher's own preconditions
                // instead of replacing them.
                return super.preconditions() &&
                        !m_dispatcher.m_waitingForStartCursorToSucceed;
            }

            @Override
            public void execute() {
                sendSubscriptions();
            }
        };
        m_subscribeTask = m_dispatcher.new DispatcherTaskIdentityWrapper(subscribe);
    }

    /**
     * Checks for a fatal loss during sync before the topology is changed, so the check sees the
     * host's current covering role, then marks the host down and closes its client. The host stays
     * in the topology and can be queried again by a later detectCluster.
     */
    private void reportDownHost(String host) {
        if (m_clusterTopology.isHostPotentiallyGone(host)) {
            log.warn("Host " + host + " appears to have left producer cluster " + m_producerClusterId);
        } else {
            log.warn("Host " + host + " has disconnected");
        }
        checkIfHostFailureKillsReplication(host);
        if (m_clusterTopology != null) {
            m_clusterTopology.markHostAsDown(host);
        }
        disconnectClient(host);
    }

    // If maybe, only flag the host as possibly gone; otherwise remove it from the topology.
    private void reportGoneHost(String host, boolean maybe) {
        // The gone-host path changes the topology, so a topology is required here.
        Preconditions.checkState(m_clusterTopology != null);

        if (maybe) {
            // A possibly gone host keeps its topology entry and only has its client closed;
            // client() clears this flag after the next successful connection.
            m_clusterTopology.setHostPotentiallyGone(host, true);
        } else {
            log.warn("Host " + host + " appears to have left producer cluster " + m_producerClusterId);
            checkIfHostFailureKillsReplication(host);
            m_clusterTopology.removeHost(host);
        }
        disconnectClient(host);
        // Checked after the removal or flagging, so the warning lists only partitions that no
        // remaining host covers.
        Set<Integer> uncoveredPartitions = m_clusterTopology.partitionsWithNoCoveringHost();
        if (!uncoveredPartitions.isEmpty()) {
            log.warn("Host " + host + " was the last available host for covering partitions " +
                    Arrays.toString(uncoveredPartitions.toArray()) + ". Replication for these partitions will " +
                    "continue when the Producer host with these partitions is Recovered or Rejoined.");
        }
    }

    // Losing a covering host during sync can't be recovered from, so fail replication.
    private void checkIfHostFailureKillsReplication(String host) {
        // Outside a sync, or for a host that covers nothing, losing the host is left to normal
        // rediscovery and resubscription.
        if (m_syncing && m_clusterTopology.isCoveringHost(host)) {
            m_dispatcher.unrecoverable(new DRConsumerException("Lost connection to host " + host +
                    ". This host was involved in sending snapshot data; replication cannot proceed."));
        }
    }

    /**
     * Queries every host in the topology: synchronously when initialization retries it, or
     * asynchronously from the scheduled task, where each response handler reschedules the next
     * run. If all hosts stay down past the fallback time, the configured endpoint is queried first
     * so new hosts can be found.
     */
    void detectCluster(boolean synchronous) {
        boolean alreadyDown = m_allHostsDown;
        m_allHostsDown = m_clusterTopology.allHostsDown();

        // Only the switch into the all-down state starts the timer, so repeated all-down runs keep
        // measuring from the first one.
        if (!alreadyDown && m_allHostsDown) {
            m_allHostsDownStartTime = System.nanoTime();
        }
        // Example with the defaults of 30 seconds between runs and a 60-second fallback: a run 30
        // s after the outage begins does nothing here, and the run after that (past 60 s) tries
        // the configured endpoint.
        if (m_allHostsDown &&
                System.nanoTime() - m_allHostsDownStartTime > CONN_SOURCE_FALLBACK_TIME_NS) {
            try {
                log.info("All producer hosts have been down for over " +
                        TimeUnit.NANOSECONDS.toSeconds(CONN_SOURCE_FALLBACK_TIME_NS) +
                        " seconds, falling back to host list specified in deployment file");
                AbstractDRClient client = m_dispatcher.getClientToProducer();
                if (client != null) {
                    // Blocks on the query future; any failure, including a failed cast or get,
                    // falls into the catch below and the loop over topology hosts still runs.
                    QueryResponse query = (QueryResponse) client.query().get();
                    discover(query, synchronous);
                    // even if we don't talk to anything, prevent spamming the configured endpoint.
                    m_allHostsDownStartTime = System.nanoTime();
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not establish connection to producer cluster " + m_producerClusterId +
                            " using configured hosts. Falling back to hosts in cluster topology.");
                }
            }
        }
        // Runs even after a fallback query, so hosts already in the topology are also queried.
        for (String host : m_clusterTopology.getClusterHosts()) {
            discoverHost(host, synchronous);
        }
    }

    /**
     * Gets or creates the host's client and sends a query. If no client is available in the
     * asynchronous case, detect-cluster is rescheduled so the periodic cycle does not stop.
     */
    private void discoverHost(String host, boolean synchronous) {
        AbstractDRClient client = client(host);
        if (client == null) {
            if (!synchronous) {
                scheduleDetectCluster();
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Querying producer node " + host);
        }
        AbstractDRClient.ResponseFuture respFuture = client.query();
        if (synchronous) {
            // Synchronous callers block until the response arrives, so the topology is updated
            // before this method returns.
            checkQueryResponse((QueryResponse) respFuture.get(), host, true, client);
        } else {
            // The handler runs as a dispatcher task, so the topology and client map are changed on
            // the dispatcher rather than on the thread completing the future.
            respFuture.addListener(m_dispatcher.new DispatcherTask("Handle query response") {
                @Override
                public void execute() {
                    QueryResponse resp = (QueryResponse) respFuture.get();
                    checkQueryResponse(resp, host, false, client);

                    // Check if we need to subscribe
                    if (m_readyForData) {
                        // Subscribing only after ready() keeps query responses during setup from
                        // starting data streams.
                        subscribe(false);
                    }
                    // Rescheduling after each response keeps the cycle going;
                    // scheduleDetectCluster does nothing while a run is already pending, so
                    // several responses still produce one next run.
                    scheduleDetectCluster();
                }
            });
        }
    }

    /**
     * Drop-time version of detectCluster: there is no all-down fallback, and each host is queried
     * synchronously.
     */
    void detectClusterForDrop() {
        for (String host : m_clusterTopology.getClusterHosts()) {
            discoverHostForDrop(host);
        }
    }

    /**
     * Unlike discoverHost, this never schedules detect-cluster, so the cycle that checkDropBarrier
     * cancelled is not restarted from here.
     */
    private void discoverHostForDrop(String host) {
        AbstractDRClient client = client(host);
        if (client == null) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Querying producer node " + host);
        }
        AbstractDRClient.ResponseFuture respFuture = client.query();
        checkQueryResponse((QueryResponse) respFuture.get(), host, true, client);

        // Check if we need to subscribe
        if (m_readyForData) {
            subscribe(false);
        }
    }

    // Process node query response: register the host's partitions and discover reported hosts.
    private void checkQueryResponse(QueryResponse resp, String host, boolean synchronous, AbstractDRClient client) {
        // Builds the status from the raw response and records stats in the dispatcher's stats
        // context.
        AbstractDRClient.ResponseSummary querySummary = AbstractDRClient.summaryForResponse(
                resp, host, client, m_dispatcher.getStatsContext(), m_dispatcher.getClusterStats());

        if (querySummary.m_status == ResponseStatus.SUCCESS) {
            registerHostPartitions(host, resp);
            // Interested to know if there are new hosts being reported
            discover(resp, synchronous);
        } else if (querySummary.m_status == ResponseStatus.RESPONSE_UNAVAILABLE) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to receive query response from " + host + " in PC" +
                        m_producerClusterId + "; marked host: " + host + " as down");
            }
            m_clusterTopology.markHostAsDown(host);
        }
        else {
            // Should never happen.
            assert(false);
        }
    }

    // Migrate the node info into the cluster topology and check for cluster members we didn't hear about
    private void discover(QueryResponse resp, boolean synchronous) {

        Set<String> reportedHosts = Sets.newHashSet();
        for (NodeInfo reportedNode : resp.getNodeInfo()) {
            // Hosts are keyed as hostname:drport, the same form client() parses with HostAndPort.
            String host = reportedNode.getHostname() + ":" + reportedNode.getDrport();
            reportedHosts.add(host);
            if (m_clusterTopology.getClusterHosts().contains(host)) {
                continue;
            }

            if (log.isDebugEnabled()) {
                log.debug(String.format("Discovered node %s in query response from PC%d.",
                        host, m_producerClusterId));
            }
            discoverHost(host, synchronous);
        }

        Set<String> knownHosts = m_clusterTopology.getClusterHosts();
        // A response with no node info flags no host; otherwise every known host would be treated
        // as missing.
        if (!reportedHosts.isEmpty()) {
            // Example: known {a:1, b:1, c:1}, reported {a:1, b:1} gives {c:1}, whose client is
            // closed and which is flagged possibly gone rather than removed.
            Set<String> missingHosts = Sets.difference(knownHosts, reportedHosts);
            for (String missingHost : missingHosts) {
                reportGoneHost(missingHost, true);
            }
        }
    }

    /**
     * Adds each reported partition of the host to the topology with the next unique id and the DR
     * id that the host is expected to continue from. Partition ids at or beyond the known producer
     * partition count are not added; they are sent a one-off subscribe instead.
     */
    private void registerHostPartitions(String host, QueryResponse resp) {
        // The PartitionInfo contains which partitions they're leading, grabs them and register to cluster topology for later usage
        for (PartitionInfo partition : resp.getPartitionInfo()) {
            int partitionId = partition.getPartitionId();
            // The MP partition id is excluded from the partition count check and always goes
            // through the normal path.
            if (partitionId != MpInitiator.MP_INIT_PID && partitionId >= m_dispatcher.m_producerPartitionCount) {
                // Producer likely performed cluster shrink. Subscribe with the maximum DR id
                // so we stop the stream from that partition.
                long ackDrId = DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, 36028797018963967L);
                if (log.isDebugEnabled()) {
                    log.debug("Received partition " + partitionId +
                            " larger than locally known producer partition count " +
                            m_dispatcher.m_producerPartitionCount + ". This is possibly as a result of a " +
                            "cluster shrink on the producer. Sending subscribe with " +
                            DRLogSegmentId.getDebugStringFromDRId(ackDrId) + " for PC" +
                            m_producerClusterId + "P" + partitionId + " to " + host);
                }
                // Called from a successful query on this host, so normally the client already
                // exists in the map; no response handler is attached to this subscribe.
                AbstractDRClient client = client(host);
                client.subscribe(partitionId, false, ackDrId, false);
                continue;
            }

            long lastSeen = m_dispatcher.getLastSeenDRId(partitionId);
            long expectedNextDRId = -1L;
            // The first logical segment id is used for a partition with no history that was added
            // after the pre-add partition count, or for a partition whose last seen id is the
            // empty id.
            if ((lastSeen == -1 && partitionId != MpInitiator.MP_INIT_PID &&
                    partitionId >= m_dispatcher.m_preAddProducerPartitionCount) ||
                    DRLogSegmentId.isEmptyDRId(lastSeen)) {
                // Ignore the contents of the nextDRId and use the first logical segment Id.
                expectedNextDRId = DRLogSegmentId.makeDRIdFromComponents(
                        m_dispatcher.m_drProducerClusterId, 0L);
            } else if (lastSeen != -1 || m_dispatcher.shouldRequestSnapshot()) {
                // Example: last seen 100 gives 101. When nothing was seen (-1) but a snapshot is
                // requested, the expected id is 0.
                expectedNextDRId = lastSeen + 1;
            } // otherwise, will not set up a cursor for this partition.

            // expectedNextDRId stays -1 when neither branch applies.
            m_clusterTopology.addNewReplicaToSet(host, partitionId,
                    partition.getNextUniqueId(), expectedNextDRId);
        }
    }

    /**
     * Returns the cached client if it is still open, or else tries to create one. On failure it
     * returns null after handling the host: a null from createClient removes the host from the
     * topology, and a DRConsumerException marks it down.
     */
    private AbstractDRClient client(String host) {
        AbstractDRClient client = m_hostClientMapping.get(host);
        if (client == null || client.isClosed()) {
            client = null;
            // A host string without a port gets 5555 as its port.
            HostAndPort producer = HostAndPort.fromString(host).withDefaultPort(5555);
            try {
                // create the client to the host using the drprotocol client
                if ((client = m_dispatcher.createClient(producer)) != null) {
                    // A new connection clears the possibly-gone flag that discover may have set.
                    m_clusterTopology.setHostPotentiallyGone(host, false);
                    m_hostClientMapping.put(host, client);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("marked host: " + host + " as down");
                    }
                    reportGoneHost(host, false);
                }
            } catch (DRConsumerException e) {
                log.warn("Failed to establish client connection to DR producer host " + host + " in cluster " +
                        m_producerClusterId + ": " + e.getMessage());
                reportDownHost(host);
            }
        }
        return client;
    }

    /**
     * Removes the map entry even when the client is already closed, so client() will create a new
     * client for the host later.
     */
    private void disconnectClient(String host) {
        AbstractDRClient client = m_hostClientMapping.remove(host);
        if (client != null && !client.isClosed()) {
            client.close();
        }
    }

    /**
     * Sends asynchronous subscribes for the topology's replica deltas, stopping early when a
     * covering host has no client, because that path already restarted this pass on the changed
     * topology.
     */
    void sendSubscriptions() {
        List<ReplicaDelta> replicaDeltas = m_clusterTopology.getReplicaDeltas();
        if (replicaDeltas != null && replicaDeltas.size() != 0) {
            // Start at a random replica and go through all of them.
            int index = m_random.nextInt(replicaDeltas.size());
            for (int i = 0; i < replicaDeltas.size(); i++) {
                ReplicaDelta replica = replicaDeltas.get((i + index) % replicaDeltas.size());
                if (!subscribeToReplica(replica)) {
                    return;
                }
            }
        }
    }

    // Do a pass through all of the replica deltas
    // Returns true if nothing could be done
    private boolean ensureSubscribed() {
        // Blocks on each subscribe in turn. It returns true only when the topology lists no
        // deltas, which is the exit condition for the loop in subscribe(true).
        List<ReplicaDelta> replicaDeltas = m_clusterTopology.getReplicaDeltas();
        boolean didWork = false;
        for (ReplicaDelta replica : replicaDeltas) {
            didWork = true;
            AbstractDRClient client = m_hostClientMapping.get(replica.m_hostname);
            if (client == null) {
                // A replica without a client has its host marked down; the delta list is read
                // again on the next pass.
                reportDownHost(replica.m_hostname);
                // And then continue on in case other replicas that need subscribing
                continue;
            }

            // The subscribe carries the last acked id for the partition, so the producer resumes
            // after what was already applied.
            long drId = m_dispatcher.getLastAckedDRId(replica.m_partition);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Sending synchronous subscribe for partition PC%dP%d to %s: " +
                        "isCovering %s, drId %d, syncing %s", m_producerClusterId, replica.m_partition,
                        replica.m_hostname, replica.m_isCovering, drId, m_syncing));
            }
            AbstractDRClient.ResponseFuture fut = client.subscribe(
                    replica.m_partition, replica.m_isCovering, drId, m_syncing);
            SubscribeResponse resp = (SubscribeResponse) fut.get();
            ResponseSummary status = AbstractDRClient.summaryForResponse(
                    resp, client.m_host, client, m_dispatcher.getStatsContext(), m_dispatcher.getClusterStats());

            if (status.m_status != ResponseStatus.SUCCESS) {
                // A failed synchronous subscribe is only logged; the replica is not marked clean,
                // so the caller's next pass retries it.
                log.debug(String.format("Failed to subscribe to PC%dP%d at %s",
                        m_producerClusterId, replica.m_partition, replica.m_hostname));
            } else {
                if (resp.isEndOfStream()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Subscribe marked PC" + m_producerClusterId + "P" + replica.m_partition +
                                " ended at host: " + replica.m_hostname);
                    }
                    // Schedule the resubscribe task again because this partition may not have covered yet
                    if (m_clusterTopology.removeReplicaFromPartition(replica.m_hostname, replica.m_partition)) {
                        sendSubscriptions();
                    }
                } else {
                    // Marking clean drops this replica from later deltas, which is how the retry
                    // loop ends.
                    m_clusterTopology.markReplicaAsClean(replica.m_hostname, replica.m_partition);
                }
            }
        }
        // Return true if there's nothing to do.
        return !didWork;
    }

    /**
     * Sends one asynchronous subscribe and handles its response on the dispatcher. Returns false
     * only when a covering replica's host has no client, after reporting the host down and
     * starting a new pass; a non-covering replica without a client is skipped.
     */
    private boolean subscribeToReplica(final ReplicaDelta replica) {
        AbstractDRClient client = m_hostClientMapping.get(replica.m_hostname);
        if (client == null) {
            if (replica.m_isCovering) {
                reportDownHost(replica.m_hostname);
                // Retry the subscriptions without this host
                sendSubscriptions();
                return false;
            }
            return true;
        }

        long drId = m_dispatcher.getLastAckedDRId(replica.m_partition);
        if (log.isDebugEnabled()) {
            log.debug(String.format("Subscribing to PC%dP%d at %s: isCovering %s, next drId %s, " +
                            "last acked drId %s, syncing %s", m_producerClusterId, replica.m_partition,
                    replica.m_hostname, replica.m_isCovering, DRLogSegmentId.getDebugStringFromDRId(replica.m_nextDRId),
                    DRLogSegmentId.getDebugStringFromDRId(drId), m_syncing));
        }
        // Marked clean before sending so that another pass does not send a second subscribe while
        // this one is pending; a failed response marks it dirty again.
        m_clusterTopology.markReplicaAsClean(replica.m_hostname, replica.m_partition);
        AbstractDRClient.ResponseFuture respFuture = client.subscribe(replica.m_partition,
                replica.m_isCovering, drId, m_syncing);
        respFuture.addListener(m_dispatcher.new DispatcherTask("Handle subscribe response") {
            @Override
            public void execute() {
                SubscribeResponse resp = (SubscribeResponse) respFuture.get();
                ResponseSummary status = AbstractDRClient.summaryForResponse(
                        resp, client.m_host, client, m_dispatcher.getStatsContext(), m_dispatcher.getClusterStats());
                if (status.m_status != ResponseStatus.SUCCESS) {
                    // Dirty puts the replica back among the deltas for the next subscription pass.
                    m_clusterTopology.markReplicaAsDirty(replica.m_hostname, replica.m_partition);
                    StringBuilder err = new StringBuilder();
                    err.append("Failed to subscribe to data for partition ")
                            .append(replica.m_partition);
                    err.append(" in cluster ")
                            .append(m_producerClusterId);
                    err.append(" at host ")
                            .append(replica.m_hostname);
                    err.append(": ").append(status.m_failureCause);
                    log.warn(err.toString());

                    // Only a covering replica triggers failover, since its partition's data
                    // depends on this host.
                    if (replica.m_isCovering && status.m_status == ResponseStatus.RESPONSE_UNAVAILABLE) {
                        // Something prevented us from receiving our response, revert this host to DOWN, and
                        // find a new covering partition.
                        reportDownHost(replica.m_hostname);
                        sendSubscriptions();
                    }
                    // An explicit FAILURE removes the host from the topology and drops the local
                    // side through the dispatcher.
                    if (status.m_status == ResponseStatus.FAILURE) {
                        reportGoneHost(replica.m_hostname, false);
                        m_dispatcher.deactivateForDropLocal(true);
                    }
                } else {
                    if (resp.isEndOfStream()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Subscribe marked PC" + m_producerClusterId + "P" + replica.m_partition +
                                    " ended at host: " + replica.m_hostname);
                        }
                        // Schedule the resubscribe task again because this partition may not have covered yet
                        if (m_clusterTopology.removeReplicaFromPartition(replica.m_hostname, replica.m_partition)) {
                            sendSubscriptions();
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * Reports the host down unless the hangup comes from an earlier client instance. A null
     * source, or no client in the map, is always treated as a real disconnect.
     */
    void connectionLost(String host, Long source) {
        // if this is a stale client, then we don't care that it disconnected.
        if (source != null) {
            AbstractDRClient activeClient = m_hostClientMapping.get(host);
            // presume host is down if no active client.
            if (activeClient != null && !activeClient.checkInstance(source)) {
                log.debug("Received hangup from stale client for DR producer host " +
                        host + " in PC" + m_producerClusterId);
                return;
            }
        }
        reportDownHost(host);
    }

    AbstractDRClient getClient(String host) {
        return m_hostClientMapping.get(host);
    }

    List<AbstractDRClient> getClients() {
        // Returns a copy, so callers can iterate while the dispatcher changes the map.
        return ImmutableList.copyOf(m_hostClientMapping.values());
    }

    /**
     * Without force, the shared subscribe task is enqueued and runs later on the dispatcher. With
     * force, the calling thread repeats synchronous passes until the topology has no deltas left.
     */
    void subscribe(boolean force) {
        if (!force) {
            m_subscribeTask.enqueue();
        } else {
            long lastWarningTime = System.currentTimeMillis();
            while (!ensureSubscribed()) {
                long currentTime = System.currentTimeMillis();
                // Warns at most once per second while the loop waits, though passes repeat every 2
                // ms.
                if (currentTime - lastWarningTime >= 1000) {
                    log.warn("Cluster " + m_producerClusterId +
                            " awaiting subscriptions to all partitions to complete state transition.");
                    lastWarningTime = currentTime;
                }
                try {
                    // An interrupt is ignored and the loop keeps running until ensureSubscribed
                    // reports nothing left to do.
                    Thread.sleep(2);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    void ready() {
        m_readyForData = true;
    }

    /**
     * The flag is sent with each subscribe, and while it is set, losing a covering host stops
     * replication as unrecoverable.
     */
    void setSyncing(boolean syncing) {
        m_syncing = syncing;
    }

    /**
     * Discovers the reported hosts synchronously, then either finishes at once or schedules a
     * retry task that runs until all partitions are covered. The return value is that retry
     * future, or null when initialization finished immediately.
     */
    ScheduledFuture<?> initialize(final QueryResponse query, boolean resumeReplication, final Runnable completionCallback)
            throws DRConsumerException {
        log.info("Detecting topology of DR producer cluster " + m_producerClusterId + ". The following member nodes were reported:");
        for (NodeInfo ni : query.getNodeInfo()) {
            log.info(ni.getHostname() + ":" + ni.getDrport());
        }
        // The stuck-consumer check starts here, before coverage is known, and runs from then on.
        detectDRConsumerStuck();
        discover(query, true);

        ScheduledFuture<?> initializationRetryFuture = null;
        // A resumed replication finishes right away even when coverage is incomplete; later
        // coverage changes come through detect-cluster.
        if (!resumeReplication && !m_clusterTopology.allPartitionsCovered()) {
            log.warn("Failed to establish a covering set of partitions for replication in cluster "
                    + m_producerClusterId + ". Retrying in "
                    + m_dispatcher.m_initializationRetryMillis / 1000 + " seconds...");
            initializationRetryFuture = m_dispatcher.scheduleTask(m_dispatcher.new DispatcherTask("Initial connection") {
                @Override
                public void execute() {
                    // An empty topology means no reported host was reachable, so the original
                    // query's host list is tried again; otherwise the known hosts are queried.
                    if (m_clusterTopology.isEmpty()) {
                        discover(query, true);
                    } else {
                        detectCluster(true);
                    }

                    if (m_clusterTopology.allPartitionsCovered()) {
                        finishInitialization(completionCallback);
                    } else {
                        log.warn("Failed to establish a covering set of partitions for replication in cluster "
                                + m_producerClusterId + ". Retrying in "
                                + m_dispatcher.m_initializationRetryMillis / 1000 + " seconds...");
                    }
                }
            }, m_dispatcher.m_initializationRetryMillis, TimeUnit.MILLISECONDS, true);
        } else {
            finishInitialization(completionCallback);
        }

        return initializationRetryFuture;
    }

    /**
     * Runs the caller's completion callback, then starts the detect-cluster cycle and the client
     * timeout reaper. The assert shows the reaper may be started only once per instance.
     */
    private void finishInitialization(Runnable completionCallback) {
        completionCallback.run();
        scheduleDetectCluster();

        // Reap timed out clients
        assert m_clientTimeoutTask == null;
        m_clientTimeoutTask = m_dispatcher.scheduleTask(m_dispatcher.new DispatcherTask("Client timeout reaper") {
            @Override
            public void execute() {
                final long currentTimeMillis = System.currentTimeMillis();
                Iterator<AbstractDRClient> iter = m_hostClientMapping.values().iterator();
                while (iter.hasNext()) {
                    final AbstractDRClient client = iter.next();
                    // Removal goes through the iterator so the map can change during iteration;
                    // the dispatcher is told about the lost connection after the entry is gone,
                    // using the client's host and instance.
                    if (client.checkForTimeout(currentTimeMillis)) {
                        iter.remove();
                        m_dispatcher.connectionLost(client.m_host, client.m_instance);
                    }
                }
            }
        }, 1, TimeUnit.SECONDS, true);
    }

    /**
     * Logs coverage changes since the previous call and schedules one detect-cluster run after
     * QUERY_INTERVAL seconds. Nothing happens while a run is pending, and the task clears the
     * field before it runs so it can schedule the next one.
     */
    private void scheduleDetectCluster() {
        if (m_detectClusterTask == null) {
            Set<Integer> uncoveredPartitionsAfterDetectCluster = m_clusterTopology.partitionsWithNoCoveringHost();
            // Example: before {1, 2} and after {2, 3} gives newly covered {1} and newly uncovered
            // {3}.
            Set<Integer> newCoveredPartitions = Sets.difference(m_uncoveredPartitionsBeforeDetectCluster, uncoveredPartitionsAfterDetectCluster);
            Set<Integer> newUncoveredPartitions = Sets.difference(uncoveredPartitionsAfterDetectCluster, m_uncoveredPartitionsBeforeDetectCluster);
            // Only partitions that just lost coverage are warned about.
            for (int newUncoveredPartition : newUncoveredPartitions) {
                log.warn("DR producer cluster " + m_producerClusterId + " does not have the next binary log " +
                        "in the sequence for partition " + newUncoveredPartition + ". Partition " + newUncoveredPartition + " is no longer covered.");
            }
            int i=0;
            int coveredCount = newCoveredPartitions.size();
            for (int newCoveredPartition : newCoveredPartitions) {
                consoleLog.info("DR producer cluster " + m_producerClusterId + " is online and partition " +
                        newCoveredPartition + " is now covered." +
                        ((i == coveredCount-1 && uncoveredPartitionsAfterDetectCluster.isEmpty()) ?
                                " All partitions are now covered." : ""));
                i++;
            }
            // The saved set becomes the baseline for the next comparison, so each change is logged
            // once.
            m_uncoveredPartitionsBeforeDetectCluster = uncoveredPartitionsAfterDetectCluster;

            m_detectClusterTask = m_dispatcher.scheduleTask(m_dispatcher.new DispatcherTask("Detect cluster") {
                @Override
                public void execute() {
                    m_detectClusterTask = null;
                    detectCluster(false);
                }
            }, QUERY_INTERVAL, TimeUnit.SECONDS, false);
        }
    }

    void cancelDetectCluster() {
        if (m_detectClusterTask != null && !m_detectClusterTask.isCancelled()) {
            // Cancels without interrupting a run in progress.
            m_detectClusterTask.cancel(false);
        }
    }

    /**
     * Cancels any pending barrier check and schedules a new one QUERY_INTERVAL_DROP seconds later.
     * When detectClusterForDrop is set, the normal detect cycle is stopped, and the task instead
     * queries every host synchronously after the drop-local call.
     */
    void checkDropBarrier(final boolean detectClusterForDrop) {
        if (detectClusterForDrop) {
            cancelDetectCluster();
        }
        if (m_checkDropBarrier != null) {
            // The earlier barrier task is cancelled with interrupt, so only the latest request
            // runs.
            m_checkDropBarrier.cancel(true);
        }
        m_checkDropBarrier = m_dispatcher.scheduleTask(m_dispatcher.new DispatcherTask("Check drop cluster barrier") {
            @Override
            public void execute() {
                m_dispatcher.deactivateForDropLocal(false);
                if (detectClusterForDrop) {
                    detectClusterForDrop();
                }
            }
        }, QUERY_INTERVAL_DROP, TimeUnit.SECONDS, true);
    }

    /**
     * Cancels the three stored periodic tasks, then closes every client and empties the map so
     * later lookups find no client.
     */
    void shutdown() {
        if (m_detectClusterTask != null) {
            m_detectClusterTask.cancel(false);
            m_detectClusterTask = null;
        }
        if (m_checkDropBarrier != null) {
            m_checkDropBarrier.cancel(false);
            m_checkDropBarrier = null;
        }
        if (m_clientTimeoutTask != null) {
            m_clientTimeoutTask.cancel(false);
            m_clientTimeoutTask = null;
        }

        for (final AbstractDRClient client : m_hostClientMapping.values()) {
            client.close();
        }
        m_hostClientMapping.clear();
    }

    /**
     * Checks each locally led partition every DETECT_DR_STUCK_INTERVAL seconds and logs it once
     * when its last acked id has not moved since the previous check while its buffer receiver
     * still holds buffers. The first check of a partition only records its id.
     */
    private void detectDRConsumerStuck() {
        m_dispatcher.scheduleTask(
                m_dispatcher.new DispatcherTask("Detect DR consumer stuck") {

                    @Override
                    protected void execute() {
                        boolean hasNewStuck = false;
                        for (int partitionId : m_dispatcher.getLocallyLedPartitions()) {
                            Pair<Long, Boolean> pair = m_PBRLastAckDRIdMapping.get(partitionId);
                            if (pair != null) {
                                long lastAckDRid = pair.getFirst();
                                boolean hasLogged = pair.getSecond();
                                DRNormalPartitionBufferReceiver dRNormalPartitionBufferReceiver =
                                        m_dispatcher.getDRNormalBufferReceiver().getPartitionReceiver(partitionId);
                                // Example: one check records ack 500. If the next check still sees
                                // 500 with 3 buffers used, the partition is logged and its flag is
                                // set. Further checks at 500 are skipped, and an ack of 520 resets
                                // the entry to (520, false).
                                if (lastAckDRid == m_dispatcher.getLastAckedDRId(partitionId)
                                        && dRNormalPartitionBufferReceiver != null
                                        && dRNormalPartitionBufferReceiver.getNumBuffersUsed() > 0) {
                                    if (hasLogged) {
                                        continue;
                                    }
                                    dRNormalPartitionBufferReceiver.stuckLog();
                                    m_PBRLastAckDRIdMapping.put(partitionId, Pair.of(lastAckDRid, true));
                                    hasNewStuck = true;
                                    continue;
                                }
                            }
                            // Runs when the partition is new, its id moved, or no buffers are
                            // held, so a partition is logged again only after it recovers and
                            // stalls again.
                            m_PBRLastAckDRIdMapping.put(partitionId, Pair.of(m_dispatcher.getLastAckedDRId(partitionId), false));
                        }
                        if (hasNewStuck) {
                            // The MP coordinator is logged once per check, and only if some
                            // partition newly stalled.
                            m_dispatcher.getMpCoordinator().stuckLog(m_dispatcher.getProducerClusterId());
                        }
                    }
                }, DETECT_DR_STUCK_INTERVAL, TimeUnit.SECONDS, true);
    }
}
