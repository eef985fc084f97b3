/*
 * Tracks the hosts of the cluster through ZooKeeper and answers Kafka METADATA and
 * FIND_COORDINATOR requests from a cached snapshot. start creates a persistent root node, then an
 * ephemeral sequential child that carries this host's id, host and port, then lists the root's
 * children with a watch; each child's data is then fetched and merged into the cache. Every
 * ZooKeeper callback moves onto m_executorService through execute. Each update step replaces the
 * volatile m_cache with a new immutable MetadataCache, so request handlers read a consistent
 * snapshot without locking. Partition replica lists come from TopicPartitionInfo at each listing;
 * leaders and out-of-sync replicas come from a TopicStatsProvider, which must be set before
 * metadata requests arrive.
 */
package org.galdevo.e3.topics;

import com.google.common.primitives.Shorts;
import com.google_voltpatches.common.base.Charsets;
import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSortedMap;
import com.google_voltpatches.common.net.HostAndPort;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.ListeningExecutorService;
import com.google_voltpatches.common.util.concurrent.MoreExecutors;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.message.FindCoordinatorRequestData;
import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.FindCoordinatorRequest;
import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;
import org.voltcore.utils.CoreUtils;
import org.voltcore.zk.ZKUtil;
import org.galdevo.AuthSystem;
import org.galdevo.ClientInterface;
import org.galdevo.e3.topics.message.FindCoordinatorResponse;
import org.galdevo.e3.topics.message.MetadataResponse;
import org.galdevo.utils.BlockingSupplier;

class ClusterTracker implements Component
{
    private static final String s_zooKeeperDir = "/db/kcluster";

    private final ZooKeeper m_zooKeeper;
    private final int m_hostId;
    private final TopicPartitionInfo m_topicPartitionInfo;
    private final HostAndPort m_initialHostAndPort;
    /**
     * Starts as the constructor's address and is re-derived in start with the configured port as
     * default; it is the address this host's ZooKeeper node advertises.
     */
    private volatile HostAndPort m_currentHostAndPort;
    /**
     * Null before start and after shutdown; execute treats null as a signal to drop the task.
     */
    private volatile ListeningExecutorService m_executorService;
    /**
     * Holds the constructor value unless start finds a non-blank configured cluster id.
     */
    private volatile String m_clusterId;
    private volatile TopicStatsProvider m_topicStatsProvider;
    /**
     * Replaced whole and never mutated; it starts empty, so requests before the first listing see
     * no brokers and no partitions.
     */
    private volatile MetadataCache m_cache = new MetadataCache(
            ImmutableSortedMap.of(),
            ImmutableMap.of()
            );

    /**
     * Full path of this host's ephemeral node once it has been created; shutdown deletes it.
     */
    private String m_zookeeperNode;

    ClusterTracker(String clusterId, ZooKeeper zooKeeper, int hostId,
                HostAndPort hostAndPort, TopicPartitionInfo info) {
        m_clusterId = clusterId;
        m_zooKeeper = zooKeeper;
        m_hostId = hostId;

        m_initialHostAndPort = hostAndPort;
        m_currentHostAndPort = m_initialHostAndPort;

        m_topicPartitionInfo = info;
    }

    @Override
    public void registerMessageHandlers(MessageRegistry registry) {
        // Metadata uses an error factory that returns null for every error, while FIND_COORDINATOR
        // builds a FindCoordinatorResponse.
        registry.register(ApiKeys.METADATA,
                MetadataRequestData::new,
                this::handleMetadataRequest,
                (e,m) -> null
                );
        registry.register(ApiKeys.FIND_COORDINATOR,
                FindCoordinatorRequestData::new,
                this::handleFindCoordinator,
                FindCoordinatorResponse::new);
    }

    @Override
    public CompletableFuture<?> start(TopicsConfiguration configuration) {
        // start must not run while a node from an earlier start is still registered.
        assert m_zookeeperNode == null;

        // The executor must exist before the first ZooKeeper call, because execute drops callbacks
        // while it is null.
        m_executorService = CoreUtils.getListeningExecutorService(ClusterTracker.class.getName(), 1);
        // The configured port applies only when the given address has none; for example, a host
        // with no port and a configured port of 9092 yields host:9092.
        m_currentHostAndPort = m_initialHostAndPort.withDefaultPort(
                configuration.getConfigValue(TopicsConfiguration.Entry.PORT).intValue());

        String clusterId = configuration.getConfigValue(TopicsConfiguration.Entry.CLUSTER_ID);
        if (StringUtils.isNotBlank(clusterId)) {
            m_clusterId = clusterId;
        }

        // The future travels as the ZooKeeper context through both creations. handleChildCreation
        // completes it once this host's node exists, and it completes exceptionally if either
        // creation fails.
        CompletableFuture<?> future = new CompletableFuture<>();
        m_zooKeeper.create(s_zooKeeperDir,
                null,
                ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT,
                this::handleRootCreation,
                future
                );

        return future;
    }

    @Override
    public void shutdown() {
        ExecutorService es = m_executorService;

        // The field is cleared first so that callbacks arriving during shutdown are dropped by
        // execute instead of being submitted.
        m_executorService = null;

        if (es != null) {
            es.shutdown();

            // Version -1 deletes whatever version exists, and with no callback the result is not
            // observed; the node is ephemeral, so the session ending would also remove it.
            if (m_zookeeperNode != null) {
                m_zooKeeper.delete(m_zookeeperNode, -1, null, null);
                m_zookeeperNode = null;
            }

            try {
                // Waits up to one hour for queued callbacks to finish; an interrupt ends the wait
                // with only a debug log.
                es.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                TopicsGateway.LOG.debug("Interrupted during shutdown", e);
            }
        }
    }

    @Override
    public void startListeners(ClientInterface cif, int myHostId) {
        // Replaces any provider set earlier; each metadata request uses whichever provider is
        // current.
        setTopicStatsProvider(new VoltTopicStatsProvider(cif));
    }

    void setTopicStatsProvider(TopicStatsProvider tsp) {
        m_topicStatsProvider = tsp;
    }

    private void handleRootCreation(int rc, String path, Object ctx, String name) {
        execute(() -> {
            // A root that already exists counts as success, so a root left by an earlier start or
            // by another host is reused.
            if (rc != KeeperException.Code.OK.intValue() && rc != KeeperException.Code.NODEEXISTS.intValue()) {

                KeeperException.Code code = KeeperException.Code.get(rc);
                TopicsGateway.LOG.error("Failed to create zookeeper root " + path
                        + ": " + code);
                ((CompletableFuture<?>)ctx).completeExceptionally(KeeperException.create(code, path));
                return;
            }

            if (rc == KeeperException.Code.OK.intValue() && TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Successfully created root directory: " + path);
            }

            // The advertised address reads m_currentHostAndPort, which start has already completed
            // with the default port before issuing the create.
            HostInfo info = new HostInfo(m_hostId,
                    m_currentHostAndPort.getHost(),
                    m_currentHostAndPort.getPort()
                    );

            // EPHEMERAL_SEQUENTIAL makes ZooKeeper append an increasing counter to the name and
            // remove the node when the session ends; handleRootChildren parses that counter as the
            // map key.
            m_zooKeeper.create(
                    ZKUtil.joinZKPath(s_zooKeeperDir, ""),
                    info.serialize(),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.EPHEMERAL_SEQUENTIAL,
                    this::handleChildCreation,
                    ctx
                    );
        });
    }

    private void handleChildCreation(int rc, String path, Object ctx, String name) {
        execute(() -> {

            @SuppressWarnings("unchecked")
            CompletableFuture<Object> future = (CompletableFuture<Object>)ctx;

            if (rc != KeeperException.Code.OK.intValue()) {
                KeeperException.Code code = KeeperException.Code.get(rc);

                TopicsGateway.LOG.error(
                        "Unable to create zookeeper node for this host: "
                                + code
                        );

                future.completeExceptionally(KeeperException.create(code, path));
                return;
            }

            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Successfully created child node: " + name);
            }

            // name is the path ZooKeeper actually created, including the sequence suffix, and it
            // is the path shutdown deletes.
            m_zookeeperNode = name;
            // The first listing is only requested here and its result arrives later, so the cache
            // may still be empty right after the start future completes.
            requestChildren();
            future.complete(null);
        });
    }

    private void handleRootChildren(int rc, String path, Object ctx, List<String> children) {
        execute(() -> {
            if (rc != KeeperException.Code.OK.intValue()) {
                TopicsGateway.LOG.error("Unable to list children in " + path + ": "
                        + KeeperException.Code.get(rc));
                return;
            }

            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Successfully received list of children: " + children);
            }

            // A null map means no partition information is available this time.
            Map<Integer, BlockingSupplier<List<Integer>, KeeperException>> partitions =
                    m_topicPartitionInfo.getReplicaPartitions();

            ImmutableSortedMap.Builder<Integer, HostInfo> hostsBuilder
                = ImmutableSortedMap.naturalOrder();

            // Each child name must parse as an integer. A non-numeric name throws, which abandons
            // the whole update; execute's listener logs the error.
            for (String child : children) {
                Integer key = Integer.valueOf(child);
                // Data is fetched asynchronously with the parsed key as context, and
                // handleChildData fills in the real HostInfo later.
                m_zooKeeper.getData(ZKUtil.joinZKPath(path, child),
                        false,
                        this::handleChildData,
                        key
                        );

                // Known hosts keep their previous info. New ones start as DUMMY, which responses
                // skip until their data arrives, and hosts missing from this listing are dropped.
                hostsBuilder.put(key, m_cache.m_hosts.getOrDefault(key,HostInfo.DUMMY));
            }

            Map<Integer, List<Integer>> partitionCache;

            if (partitions == null) {
                // If partitions is null, we just use our last known partition list.
                partitionCache = m_cache.m_partitions;
            }
            else {
                ImmutableMap.Builder<Integer, List<Integer>> partitionsBuilder =
                        ImmutableMap.builder();

                for (Map.Entry<Integer, BlockingSupplier<List<Integer>, KeeperException>>
                                   entry : partitions.entrySet())
                {

                    try {
                        // get can throw InterruptedException or KeeperException, and each catch
                        // below decides whether the partition keeps its last known replicas.
                        partitionsBuilder.put(entry.getKey(), ImmutableList.copyOf(entry.getValue().get()));
                    } catch (InterruptedException e) {
                        TopicsGateway.LOG.info("Thread interrupted while waiting for partition replicas");
                        // Keep the last known replicas for this partition
                        List<Integer> cached = m_cache.m_partitions.get(entry.getKey());
                        if (cached != null) {
                            partitionsBuilder.put(entry.getKey(), cached);
                        }
                    } catch (KeeperException.NoNodeException e) {
                        // A missing node drops the partition from the new cache instead of keeping
                        // a stale list.
                        TopicsGateway.LOG.debug("Could not list get replicas for partition " + entry.getKey());
                    } catch (KeeperException e) {
                        // Other ZooKeeper errors keep the cached list; a partition with no cached
                        // list is left out.
                        TopicsGateway.LOG.warn("Error encountered retrieving replicas for partition "
                                + entry.getKey(),
                                e
                                );
                        List<Integer> cached = m_cache.m_partitions.get(entry.getKey());
                        if (cached != null) {
                            partitionsBuilder.put(entry.getKey(), cached);
                        }
                    }
                }

                partitionCache = partitionsBuilder.build();
            }

            // Published in one write; handleChildData patches whichever snapshot is current when
            // it runs.
            m_cache = new MetadataCache(hostsBuilder.build(), partitionCache);
        });
    }

    private void handleChildData(int rc, String path, Object ctx, byte[] data, Stat stat) {
        execute(() -> {

            if (rc != KeeperException.Code.OK.intValue()) {
                // NONODE means the node vanished between the listing and the read, so it gets only
                // a debug message while other codes warn. In both cases the entry stays as it was.
                if (rc != KeeperException.Code.NONODE.intValue()) {
                    TopicsGateway.LOG.warn("Unalbe to retrieve data for path " + path + ": "
                            + KeeperException.Code.get(rc));
                }
                else if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debug("Path was removed from zookeeper before it could be retrieved: "
                            + path);
                }

                return;
            }

            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Successfully retrieved host information from "
                        + path + " of " + new HostInfo(data));
            }

            ImmutableSortedMap.Builder<Integer, HostInfo> builder =
                    ImmutableSortedMap.naturalOrder();

            Integer hostId = (Integer)ctx;
            // Only keys already present in the current cache are updated, so data for a key
            // dropped by a newer listing is discarded; every other entry is copied unchanged.
            for (Map.Entry<Integer, HostInfo> entry : m_cache.m_hosts.entrySet()) {
                if (hostId.equals(entry.getKey())) {
                    // For example, data read for key 3 replaces the DUMMY placeholder at key 3.
                    builder.put(hostId, new HostInfo(data));
                }
                else {
                    builder.put(entry);
                }
            }

            m_cache = new MetadataCache(builder.build(), m_cache.m_partitions);
        });
    }

    /**
     * ZooKeeper watches fire once, so each NodeChildrenChanged event re-lists the children, which
     * also sets a fresh watch.
     */
    private void handleChildrenChanged(WatchedEvent event) {
        execute(() -> {
            // Need to re-request listing of children
            if (event.getType() == Watcher.Event.EventType.NodeChildrenChanged) {
                requestChildren();
            }
            else {
                TopicsGateway.LOG.warn("Unexpected event occurred " + event);
            }
        });
    }

    private void requestChildren() {
        // The watcher reacts to later changes, while the callback delivers this listing to
        // handleRootChildren.
        m_zooKeeper.getChildren(
                s_zooKeeperDir,
                this::handleChildrenChanged,
                this::handleRootChildren,
                null
                );

    }

    /**
     * Fetches the stats digest asynchronously and finishes the request in the callback;
     * startListeners or setTopicStatsProvider must have set m_topicStatsProvider first.
     */
    private void handleMetadataRequest(RequestContext<MetadataRequestData> context) {
        m_topicStatsProvider.getStatsDigest(
                (tsd,e) -> handleMetadataRequest(context, tsd, e)
                );
    }

    @SuppressWarnings("deprecation")
    private void handleMetadataRequest(RequestContext<MetadataRequestData> context,
            TopicStatsDigest topicStats, Errors err)
    {

        // A stats error fails the whole request with that error code.
        if (err != null) {
            context.respond(err);
            return;
        }

        assert topicStats != null;

        MetadataRequestData request = context.getRequest();

        try {
            // Read once so that brokers and partitions in one response come from the same
            // snapshot.
            MetadataCache cache = m_cache;

            MetadataResponse response = new MetadataResponse();

            response.setClusterId(m_clusterId);

            // Fill in all of the brokers
            MetadataResponseData.MetadataResponseBrokerCollection brokers = response.brokers();
            // m_hosts is sorted by sequence key, so brokers appear in node-creation order, and
            // DUMMY placeholders are skipped.
            for (HostInfo info : cache.m_hosts.values()) {
                if (info == HostInfo.DUMMY) {
                    continue;
                }

                // The first real host becomes controller; for example, hosts at keys 2 and 5 with
                // ids 7 and 1 give controller 7.
                if (response.controllerId() < 0) {
                    response.setControllerId(info.m_hostId);
                }

                brokers.add(new MetadataResponseData.MetadataResponseBroker()
                        .setNodeId(info.m_hostId)
                        .setHost(info.m_host)
                        .setPort(info.m_port)
                        );
            }

            MetadataResponseData.MetadataResponseTopicCollection topics = response.topics();

            AuthSystem.AuthUser authUser = context.getAuthenticatedUser();

            List<MetadataRequestData.MetadataRequestTopic> requestTopics = request.topics();
            // && binds tighter than ||, so a null list always means all topics, while an empty
            // list means all topics only for version 0.
            if (requestTopics == null || context.getRequestHeader().requestApiVersion() == 0 &&
                    requestTopics.isEmpty())
            {
                // If null or v0 and list is empty, we fill in all topics
                for (String topic : m_topicPartitionInfo.getAllowedTopics(authUser)) {
                    // This branch lists only the topics getAllowedTopics returns and does not call
                    // checkAllowedTopic.
                    topics.add(fillInPartitionInfo(topicStats, cache,
                            new MetadataResponseData.MetadataResponseTopic()
                            .setName(topic)));
                }
            }
            else {
                for (MetadataRequestData.MetadataRequestTopic topic : requestTopics) {
                    String topicName = topic.name();
                    MetadataResponseData.MetadataResponseTopic responseTopic =
                            new MetadataResponseData.MetadataResponseTopic()
                            .setName(topicName);
                    // Every requested topic appears in the response, either with partitions or
                    // with only an error code.
                    topics.add(responseTopic);

                    Errors e = m_topicPartitionInfo.checkAllowedTopic(authUser,
                            topicName, request.allowAutoTopicCreation());

                    // Any result other than NONE leaves the topic with no partitions.
                    if (e == Errors.NONE) {
                        fillInPartitionInfo(topicStats, cache, responseTopic);
                    }
                    else {
                        responseTopic.setErrorCode(e.code());
                    }
                }
            }

            context.respond(response);
        }
        catch (Throwable t) {
            // Any failure aborts the request instead of sending a partial response.
            context.abort();
            TopicsGateway.LOG.error("Encountered unexpected exception while processing request: "
                    + context.getRequest(), t);
        }
    }

    private MetadataResponseData.MetadataResponseTopic fillInPartitionInfo(TopicStatsDigest stats,
            MetadataCache cache, MetadataResponseData.MetadataResponseTopic responseTopic)
    {
        List<MetadataResponseData.MetadataResponsePartition> partitions
            = responseTopic.partitions();

        // Every topic gets the same partition set from the cache, filtered by the stats digest;
        // replica lists are not kept per topic.
        for (Map.Entry<Integer, List<Integer>> entry : cache.m_partitions.entrySet()) {
            int partition = entry.getKey();

            if (!stats.isValidPartition(partition)) {
                continue;
            }

            int leaderHost = stats.getLeader(responseTopic.name(), partition);

            List<Integer> replicas = entry.getValue();
            List<Integer> oos = stats.getOutOfSyncHostIds(responseTopic.name(), partition);

            // ISR keeps the replica order minus out-of-sync hosts; for example, replicas [1, 2, 3]
            // with out-of-sync [2] give ISR [1, 3].
            List<Integer> isr = replicas.stream()
                    .filter(h -> !oos.contains(h))
                    .collect(Collectors.toList());

            partitions.add(new MetadataResponseData.MetadataResponsePartition()
                    .setPartitionIndex(partition)
                    .setLeaderId(leaderHost)
                    .setReplicaNodes(replicas)
                    .setIsrNodes(isr)
                    );
        }

        return responseTopic;
    }

    private void handleFindCoordinator(RequestContext<FindCoordinatorRequestData> context) {
        try {
            FindCoordinatorRequestData request = context.getRequest();

            // Only versions 1 and above have their key type checked; any type other than GROUP is
            // refused.
            if (context.getRequestHeader().requestApiVersion() >= 1) {
                if (request.keyType() != FindCoordinatorRequest.CoordinatorType.GROUP.id()) {
                    context.respond(Errors.COORDINATOR_NOT_AVAILABLE);
                    return;
                }
            }

            String groupName = request.key();
            // A null key is refused with INVALID_GROUP_ID, while an empty key passes through.
            if (groupName == null) {
                context.respond(Errors.INVALID_GROUP_ID);
                return;
            }

            // The coordinator is the leader host of the partition that TopicPartitionInfo assigns
            // to this group id.
            int partitionId = m_topicPartitionInfo.getPartitionForGroupId(groupName);
            int hostId = m_topicPartitionInfo.getLeaderHostForPartition(partitionId);

            // The lookup is by host id in m_hostsById, not by sequence key, so a leader that has
            // no published node yields COORDINATOR_NOT_AVAILABLE.
            HostInfo info = m_cache.m_hostsById.get(hostId);
            if (info == null || info == HostInfo.DUMMY) {
                context.respond(Errors.COORDINATOR_NOT_AVAILABLE);
                return;
            }

            FindCoordinatorResponse response = new FindCoordinatorResponse();

            response.setNodeId(info.m_hostId).setHost(info.m_host).setPort(info.m_port);

            context.respond(response);
        } catch (Throwable t) {
            // An error response goes out before the rethrow, so the client still gets a reply and
            // the caller still sees the failure.
            context.respond(Errors.UNKNOWN_SERVER_ERROR);
            throw t;
        }
    }

    private void execute(Runnable runnable) {
        // Read once, because shutdown may null the field concurrently.
        ListeningExecutorService executorService = m_executorService;

        // Before start or after shutdown, the task is silently dropped.
        if (executorService == null) {
            return;
        }

        try {

            ListenableFuture<?> future = executorService.submit(runnable);

            // A submitted task's exception stays inside its future; this listener runs directly on
            // completion and logs it.
            future.addListener(
                    () -> {
                        // log any failure of the task
                        try {
                            future.get();

                        } catch (ExecutionException | InterruptedException e) {
                            TopicsGateway.LOG.error("Unhandled error encountered in executor",
                                    e);
                        }
                    },
                    MoreExecutors.directExecutor()
                    );
        }
        catch (RejectedExecutionException e) {
            // Rejection can happen when the service shuts down between the read above and submit,
            // and it is only logged at debug level.
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Rejected execution of " + runnable);
            }
        }
    }

    /**
     * Host record stored as the data of each ZooKeeper child node; DUMMY marks a listed node whose
     * data has not arrived yet.
     */
    private static final class HostInfo {
        static HostInfo DUMMY = new HostInfo(-1, "", -1);

        final int m_hostId;
        final String m_host;
        final int m_port;

        /**
         * Reads the layout that serialize writes: a 4-byte id, a 2-byte length, the UTF-8 host
         * bytes, then a 4-byte port.
         */
        HostInfo(byte[] data) {
            ByteBuf buf = Unpooled.wrappedBuffer(data);
            m_hostId = buf.readInt();
            m_host = buf.readCharSequence(buf.readShort(), Charsets.UTF_8).toString();
            m_port = buf.readInt();
        }

        HostInfo(int hostId, String host, int port) {
            m_hostId = hostId;
            m_host = host;
            m_port = port;
        }

        /**
         * For example, id 3, host db1 and port 9092 encode as 4 + 2 + 3 + 4 = 13 bytes.
         */
        byte[] serialize() {
            ByteBuf buf = Unpooled.buffer();
            buf.writeInt(m_hostId);
            // reserve two bytes for the host length, filled in after the host is written
            int index = buf.writerIndex();
            buf.writerIndex(2 + index);
            // writeCharSequence returns the number of bytes written, not chars, and checkedCast
            // throws if the host needs more than 32767 bytes.
            short len = Shorts.checkedCast(buf.writeCharSequence(m_host, Charsets.UTF_8));
            buf.setShort(index, len);
            buf.writeInt(m_port);

            return buf.array();
        }

        @Override
        public String toString() {
            return "HostInfo [hostId=" + m_hostId + ", host=" + m_host + ", port=" + m_port + "]";
        }
    }

    /**
     * Cached state from various sources (zookeeper, internal components)
     */
    static final class MetadataCache {

        /**
         * Map from zookeeper node sequence number to host info
         */
        final NavigableMap<Integer, HostInfo> m_hosts;

        /**
         * Map from partition ID to host IDs to host the partition
         */
        final Map<Integer, List<Integer>> m_partitions;

        /**
         * Built from m_hosts, keyed by host id, with DUMMY entries skipped; FIND_COORDINATOR looks
         * up hosts here.
         */
        final Map<Integer, HostInfo> m_hostsById;

        MetadataCache(NavigableMap<Integer, HostInfo> hosts,
                Map<Integer, List<Integer>> partitions)
        {
            m_hosts = hosts;
            m_partitions = partitions;

            ImmutableMap.Builder<Integer, HostInfo> bldr = ImmutableMap.builder();
            for (HostInfo i : m_hosts.values()) {
                if (i == HostInfo.DUMMY) {
                    continue;
                }

                // ImmutableMap.Builder.build throws on duplicate keys, so two nodes carrying the
                // same host id make this constructor fail.
                bldr.put(i.m_hostId, i);
            }
            m_hostsById = bldr.build();
        }
    }
}
