/*
 * Tracks subscriber fetch sessions and serves Kafka-protocol FETCH and LIST_OFFSETS requests
 * against the topic partitions local to this host. An immutable map of sources is swapped whole on
 * each update and read by the request handlers, stats and topic control. Catalog updates set the
 * shared Avro serializer and the executor that sessions run on. Fetches create, look up or replace
 * sessions in a concurrent id map, and each session is bound to the connections that used it, so
 * closing a connection disconnects its sessions and shuts down those left with none. Polling is
 * switched for all sessions together, and new sessions take the current polling state under a lock
 * shared with disablePolling.
 */
package org.galdevo.e3.topics;

import static org.galdevo.e3.topics.SubscriberSession.replyFetchFailure;
import static org.galdevo.e3.topics.TopicsGateway.LOG;

import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.Maps;
import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.ListOffsetRequestData;
import org.apache.kafka.common.message.ListOffsetRequestData.ListOffsetPartition;
import org.apache.kafka.common.message.ListOffsetRequestData.ListOffsetTopic;
import org.apache.kafka.common.message.ListOffsetResponseData.ListOffsetPartitionResponse;
import org.apache.kafka.common.message.ListOffsetResponseData.ListOffsetTopicResponse;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.hsqldb_voltpatches.lib.StringUtil;
import org.galdevo.AuthSystem;
import org.galdevo.AuthSystem.AuthUser;
import org.galdevo.CatalogContext;
import org.galdevo.StatsSelector;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.AvroType;
import org.galdevo.compiler.deploymentfile.TopicProfileType;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3ExportManager;
import org.galdevo.e3.E3SubscriberManager;
import org.galdevo.e3.E3ThreadPoolRegistry;
import org.galdevo.e3.consumer.PollCallback;
import org.galdevo.e3.consumer.PollResult;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.e3.topics.TopicsConfiguration.Entry;
import org.galdevo.e3.topics.message.FetchResponse;
import org.galdevo.e3.topics.message.ListOffsetResponse;
import org.galdevo.export.ExportAvroSerializer;
import org.galdevo.export.ExportManagerInterface;
import org.galdevo.export.StreamControlOperation;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.CompoundErrors;
import org.galdevo.utils.PersistentBinaryDeque;

/*
 * The tracking of sessions associated with connections can be accessed by multiple threads:
 * create requests from initiators, disconnects of connections, invocation on shutdown,
 * therefore some locking must happen.
 */
class SubscriberSessionManager implements Component, E3SubscriberManager {
    /**
     * A fetch with session id 0 asks for a new session; real ids start at 1 because the counter is
     * incremented before its value is used.
     */
    static final int NULL_SESSION_ID = 0;  // session id 0 ==> no session established yet
    static final int NULL_EPOCH = 0;
    /**
     * Epoch -1 together with session id 0 marks a one-shot fetch: handleFetchRequest then creates
     * a transient session that is removed as soon as its poll completes.
     */
    static final int FULL_FETCH_EPOCH = -1;

    /**
     * Volatile so fetch threads see enable and disable without locking; it is read without the
     * lock to reject fetches early, and under m_pollingLock when a session registers.
     */
    private volatile boolean m_isPollingEnabled;
    // Orders session registration against the polling-disable snapshot.
    private final Object m_pollingLock = new Object();
    /**
     * A null or empty name selects the default pool; updateCatalog compares against it so sessions
     * are only moved when the configured name changes.
     */
    private volatile String m_thPoolName = null;
    private final AtomicInteger m_sessionId = new AtomicInteger(0);
    /**
     * The executor handed to new sessions, set either by start or by updateCatalog, whichever runs
     * first.
     */
    private final AtomicReference<ThreadPoolExecutor> m_thPool = new AtomicReference<>();
    /**
     * Replaced whole rather than mutated, so any reader that took a snapshot with get() keeps a
     * consistent view while an update runs.
     */
    private final AtomicReference<ImmutableMap<TopicPartition, E3ExportDataSource>> m_sources
                                                        = new AtomicReference<>(ImmutableMap.of());
    /**
     * Keyed by session id; concurrent because fetch threads, close callbacks and polling control
     * read and change it without holding the instance lock.
     */
    private final Map<Integer, SubscriberSession> m_subscribers = new ConcurrentHashMap<>();

    // connection id -> sessions used on that connection
    private final Map<String, Map<Integer, SubscriberSession>> m_connections = new HashMap<>();

    /**
     * Created by the first updateCatalog and reconfigured by later ones; every new session
     * receives it, and updateSources uses it to drop cached state for removed topics.
     */
    private ExportAvroSerializer m_avroSerializer;

    public SubscriberSessionManager() {
        // Registration happens at construction, so getTopicStats may be called as soon as the
        // object exists.
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.TOPIC, 0L, new TopicStatsSource(this));
    }

    @Override
    public String toString() {
        return "(subs:" + m_subscribers.size() + ", conns:" + m_connections.size() + ")";
    }

    @Override
    public void enablePolling() {
        // The flag is set before iterating, so a session registering concurrently either is
        // visited here or sees the flag in createSubscriberSession and enables itself.
        m_isPollingEnabled = true;
        if (m_subscribers.isEmpty()) {
            if(LOG.isDebugEnabled()) {
                LOG.debug(this + " no subscribers to enable ");
            }
        } else {
            LOG.info(this + " enabling polling ...");
        }
        for(SubscriberSession s : m_subscribers.values()) {
            s.enablePolling();
        }
    }

    @Override
    public CountDownLatch disablePolling() {
        // Cleared first so new fetches are rejected and sessions created from now on are not
        // enabled.
        m_isPollingEnabled = false;
        List<SubscriberSession> sessions;
        if (m_subscribers.isEmpty()) {
            if(LOG.isDebugEnabled()) {
                LOG.debug(this + " no subscribers to disable");
            }
        } else {
            LOG.info(this + " disabling polling ...");
        }

        // Snapshot and latch are built under the lock that createSubscriberSession also takes, so
        // every session is either in this snapshot or registers later and sees polling off. The
        // latch has one count per snapshotted session; with no sessions it is returned already at
        // zero.
        synchronized (m_pollingLock) {
            sessions = new ArrayList<>(m_subscribers.values());
            CountDownLatch latch = new CountDownLatch(sessions.size());
            for(SubscriberSession s : sessions) {
                s.disablePolling(latch);
            }
            return latch;
        }
    }

    @Override
    public void update(CatalogContext catalogContext, Map<TopicPartition, E3ExportDataSource> sources) {
        // Polling must already be disabled. Sources are replaced before the catalog is applied
        // because updateCatalog applies topic profiles to the sources in m_sources.
        assert !m_isPollingEnabled;
        assert sources != null;
        updateSources(sources);
        updateCatalog(catalogContext);
    }

    private void updateSources(Map<TopicPartition, E3ExportDataSource> sources) {
        // Only sources that are topics on a local partition are kept; for example three sources of
        // which one is not a topic give a two-entry map.
        ImmutableMap<TopicPartition, E3ExportDataSource> newSources = ImmutableMap.copyOf(
                Maps.filterValues(sources, eds -> eds.isTopic() && eds.isLocalPartition()));
        ImmutableMap<TopicPartition, E3ExportDataSource> oldSources = m_sources.getAndSet(newSources);
        if (LOG.isDebugEnabled()) {
            LOG.debug(this + " new topic sources: " + m_sources.get());
        }

        // compute any removed topics
        Set<TopicPartition> removed = new HashSet<>();
        // A removed entry is one in the old snapshot but absent from the new one. dropTopic runs
        // once per removed partition, and it needs the serializer that an earlier updateCatalog
        // created.
        for(TopicPartition t : oldSources.keySet()) {
            if (!newSources.containsKey(t)) {
                removed.add(t);
                // clean the caches
                m_avroSerializer.dropTopic(t.topic());
            }
        }

        // TODO: handle the ones caught in a race w/buffered data or returned data ...
        for(SubscriberSession s : m_subscribers.values()) {
            // Each session's failure is logged on its own so that one failing session does not
            // stop the rest from being unassigned.
            try {
                s.unassign(removed);
            } catch(Exception ex) {
                LOG.error(this + " failed to unassign topics " + removed + " from " + s, ex);
            }
        }
    }

    @Override
    public void updateCatalog(CatalogContext catalogContext) {
        // get all deployed topics
        CompoundErrors errors = new CompoundErrors();
        // Errors collected while reading profiles are only checked by the assertion, which is
        // active only when assertions are enabled.
        Map<String, TopicProfileType> profiles = CatalogUtil.getDeployedTopicProfiles(catalogContext.getDeployment(), errors);
        assert !errors.hasErrors() : "Catalog update has errors: " + errors.getErrorMessage();

        CatalogMap<Table> tables = catalogContext.getDatabase().getTables();
        // Profiles are applied to the current snapshot, which update has just replaced.
        for(E3ExportDataSource source : m_sources.get().values()) {
            source.applyTopicProfile(tables.get(source.getTableName()), profiles);
        }
        AvroType avro = catalogContext.getDeployment().getAvro();

        if (m_avroSerializer == null) {
            m_avroSerializer = new ExportAvroSerializer(avro);
        } else {
            m_avroSerializer.updateConfig(avro);
        }

        TopicsType topicsType = catalogContext.getDeployment().getTopics();
        if (topicsType == null) {
            return;
        }

        String thPoolName = topicsType.getThreadpool();
        // The same name as before, including null on both sides, returns early and leaves the pool
        // and the sessions untouched; a deployment without a topics section also keeps the
        // previous pool.
        if (Objects.equals(m_thPoolName, thPoolName)) {
            return;
        }

        // reset the threadpool
        if (!StringUtils.isEmpty(thPoolName)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(this + " set threadpool to " + thPoolName);
            }
            ThreadPoolExecutor thPool = E3ThreadPoolRegistry.instance().getThreadPool(thPoolName);
            if (thPool == null) {
                // For a pool not yet registered, its size is read from the catalog's thread pool
                // entry of that name before the pool is added to the registry.
                int threadPoolSize = CatalogUtil.getThreadPools(catalogContext).get(thPoolName).getSize();
                thPool = E3ThreadPoolRegistry.instance().addThreadPool(thPoolName, threadPoolSize);
            }
            m_thPool.set(thPool);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(this + " set threadpool to default threadpool");
            }
            m_thPool.set(E3ThreadPoolRegistry.instance().getDefaultThreadPool());
        }
        m_thPoolName = thPoolName;

        // Existing sessions are moved to the new executor here, while sessions created later take
        // it from m_thPool.
        ThreadPoolExecutor thPool = m_thPool.get();
        // switch the active sessions to the new threadpool
        for(SubscriberSession s : m_subscribers.values()) {
            s.setExecutor(thPool);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(this + " updated threadpool of active sessions");
        }
    }

    @Override
    public Errors checkAllowedTopic(AuthUser authUser, String topic, boolean autoCreate) {
        // The name is trimmed and matched case-insensitively against table names, and the first
        // matching source decides the result.
        topic = topic.trim();
        for(E3ExportDataSource s : m_sources.get().values()) {
            if (s.getTableName().equalsIgnoreCase(topic)) {
                return s.checkAllowedTopic(authUser);
            }
        }

        // An unknown topic is reported as an authorization failure when auto-create was asked for,
        // and as unknown topic or partition otherwise.
        return autoCreate ? Errors.TOPIC_AUTHORIZATION_FAILED : Errors.UNKNOWN_TOPIC_OR_PARTITION;
    }

    /**
     * Find all topics for which <tt>checkAllowedTopic</tt> succeeds for the given user.
     */
    @Override
    public Collection<String> getAllowedTopics(AuthSystem.AuthUser authUser) {
        Set<String> checked = new HashSet<>();
        List<String> result = new ArrayList<>();

        for(E3ExportDataSource s : m_sources.get().values()) {
            String topic = s.getTableName();
            // Each partition has its own source, so the set makes sure each table name is checked
            // once; for example a topic with four partitions is checked and added a single time.
            if (checked.add(topic)) {
                if (s.checkAllowedTopic(authUser) == Errors.NONE) {
                    result.add(topic);
                }
            }
        }
        return result;
    }

    @Override
    public void registerMessageHandlers(MessageRegistry registry) {
        // A failed FETCH is answered with a FetchResponse carrying the error, while the
        // LIST_OFFSETS error factory returns null.
        registry.register(ApiKeys.FETCH, FetchRequestData::new, this::handleFetchRequest,
                          (e, m) -> new FetchResponse(e));
        registry.register(ApiKeys.LIST_OFFSETS, ListOffsetRequestData::new, this::handleListOffsets, (e, m) -> null);
    }

    @Override
    public CompletableFuture<?> start(TopicsConfiguration configuration) {
        ExportManagerInterface em = GaldeVo.getExportManager();
        assert em instanceof E3ExportManager;

        // The retention thread count is read from the topics configuration.
        PersistentBinaryDeque.setupRetentionPolicyMgr(
                configuration.getConfigValue(Entry.RETENTION_POLICY_THREADS).intValue());

        E3ExportManager e3em = (E3ExportManager)em;
        // Registers this manager with the export manager so it receives source and catalog updates
        // through update.
        e3em.setSubscribers(this);

        // A pool set by an earlier updateCatalog is kept; otherwise the default pool is used. The
        // returned future is already complete.
        if (m_thPool.get() == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(this + " initialized threadpool to default threadpool");
            }
            m_thPool.set(E3ThreadPoolRegistry.instance().getDefaultThreadPool());
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Each source supplies its row as a future; allAsList waits for all of them, and if any fails
     * the error is logged and an empty list is returned. With no sources nothing is awaited.
     */
    public List<TopicStatsSource.StatsRow> getTopicStats() {
        Map<TopicPartition, E3ExportDataSource> sources = m_sources.get();
        List<ListenableFuture<TopicStatsSource.StatsRow>> tasks = new ArrayList<>(sources.size());
        for(E3ExportDataSource source : sources.values()) {
            tasks.add(source.getTopicStatsRow());
        }

        try {
            if (!tasks.isEmpty()) {
                return Futures.allAsList(tasks).get();
            }
        } catch(Exception e) {
            LOG.error("Unexpected exception retrieving topic stats.", e);
        }
        return ImmutableList.of();
    }

    @Override
    public void shutdown() {
        for(SubscriberSession s : m_subscribers.values()) {
            s.shutdown();
        }
    }

    /**
     * Operate on topics that are on this host, and the leader should be in the list of leaderOfPartitions
     */
    @Override
    public void processTopicControl(String topic, StreamControlOperation operation,
            Set<Integer> leaderOfPartitions, VoltTable results) {
        // A null or empty topic selects all topics.
        boolean allTopics = StringUtil.isEmpty(topic);
        LOG.info("Topic " + operation + " on: " + (allTopics ? "all topics": topic));
        // Forward the control operation to each matching source.
        List<E3ExportDataSource> sources = m_sources.get().values().stream()
                .filter(s -> ((allTopics || s.getTableName().equalsIgnoreCase(topic))
                              && leaderOfPartitions.contains(s.getPartitionId())))
                .collect(Collectors.toList());
        // Sources are kept when their table name matches case-insensitively and this host leads
        // their partition. A named topic with no match gives one FAILED row with partition -1;
        // with all topics and no match no row is added.
        if (sources.isEmpty() && !allTopics) {
            results.addRow(topic, -1, "FAILED", topic + " is not a topic");
            return;
        }
        if (LOG.isDebugEnabled()) {
            List<String> topicsAffected = sources.stream()
                    .map(s -> s.getTableName() + ":" + s.getPartitionId())
                    .collect(Collectors.toList());
            LOG.debug("Topic " + operation + " on:" + topicsAffected);
        }

        // Every operation is started before any result is awaited, so they run side by side; each
        // entry is keyed by table name and partition.
        Map<TopicPartition, CompletableFuture<Boolean>> controls = new HashMap<>();
        sources.forEach(s -> controls.put(new TopicPartition(s.getTableName(), s.getPartitionId()),
                                        s.processTopicControl(operation)));

        // Only successful operations and failures are reported
        for(Map.Entry<TopicPartition, CompletableFuture<Boolean>> entry : controls.entrySet()) {
            try {
                // get blocks until that operation finishes; a false result adds no row, and an
                // exception adds a FAILED row carrying its message.
                if (Boolean.TRUE.equals(entry.getValue().get())) {
                    results.addRow(entry.getKey().topic(), entry.getKey().partition(), "SUCCESS", "");
                }
            } catch(Exception ex) {
                results.addRow(entry.getKey().topic(), entry.getKey().partition(), "FAILED", ex.getMessage());
            }
        }
    }

    private void handleListOffsets(RequestContext<ListOffsetRequestData> context) {
        try {
            // One snapshot of the sources answers the whole request, even if an update swaps the
            // map meanwhile.
            handleListOffsetsImpl(context, m_sources.get());
        } catch(Throwable t) {
            // Abort the connection on unexpected errors.
            context.abort();
            LOG.error(this + " got an unexpected exception while processing request from: "
                      + context.getRequest(), t);
        }
    }

    private void handleListOffsetsImpl(RequestContext<ListOffsetRequestData> context,
            ImmutableMap<TopicPartition, E3ExportDataSource> sources)
            throws IOException {
        assert sources != null;
        // TODO:
        // 1. figure out the other options from V1
        // 2. handle the timestamp
        ListOffsetRequestData req = context.getRequest();
        if (LOG.isTraceEnabled()) {
            LOG.trace(this + ", from: " + context.getRequesterInfo() + ", handling: " + req);
        }

        // Replies are grouped by topic name, then by partition index, so a partition listed twice
        // for the same name shares one reply entry.
        Map<String, Map<Integer, ListOffsetPartitionResponse>> topicResponses = new HashMap<>();
        for(ListOffsetTopic lot : req.topics()) {
            for(ListOffsetPartition lop : lot.partitions()) {
                Map<Integer, ListOffsetPartitionResponse> partResponses = topicResponses.get(lot.name());
                if (partResponses == null) {
                    partResponses = new HashMap<>();
                    topicResponses.put(lot.name(), partResponses);
                }

                ListOffsetPartitionResponse lopr = partResponses.get(lop.partitionIndex());
                if (lopr == null) {
                    lopr = new ListOffsetPartitionResponse()
                              .setPartitionIndex(lop.partitionIndex());
                    partResponses.put(lop.partitionIndex(), lopr);
                }

                // The lookup upper-cases the requested name but the reply keeps the name as sent,
                // so "t" and "T" in one request find the same source yet give two topic entries.
                TopicPartition topicP = new TopicPartition(lot.name().toUpperCase(), lop.partitionIndex());
                E3ExportDataSource source = sources.get(topicP);
                if (source == null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(this + ", from: " + context.getRequesterInfo()
                                  + ", querying offset of unknown topic: " + topicP);
                    }
                    lopr.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
                    continue;
                }

                // The offset reported is the coordinator's start sequence number, whatever
                // timestamp the request carried.
                lopr.setOffset(source.getCoordinator().getStartSeqNo());
            }
        }

        // Topics and partitions are listed in HashMap order, not in the order of the request.
        List<ListOffsetTopicResponse> llotr = new ArrayList<>(topicResponses.size());
        for(Map.Entry<String, Map<Integer, ListOffsetPartitionResponse>> e : topicResponses.entrySet()) {
            List<ListOffsetPartitionResponse> llopr = new ArrayList<>(e.getValue().size());
            for(ListOffsetPartitionResponse lopr : e.getValue().values()) {
                llopr.add(lopr);
            }

            ListOffsetTopicResponse lotr = new ListOffsetTopicResponse()
                    .setName(e.getKey())
                    .setPartitions(llopr);
            llotr.add(lotr);
        }

        ListOffsetResponse resp = new ListOffsetResponse();
        resp.setTopics(llotr);
        if (LOG.isTraceEnabled()) {
            LOG.trace(this + ", to: " + context.getRequesterInfo() + ", replying: " + resp);
        }
        context.respond(resp);
    }

    private void handleFetchRequest(RequestContext<FetchRequestData> context) {
        try {
            String ccnId = context.getRequesterInfo();
            SubscriberSession subs = null;
            int sessionId = context.getRequest().sessionId();
            int epoch = context.getRequest().epoch();
            boolean isTransient = false;
            String clientId = context.getRequestHeader().clientId();

            // this check is racy
            if (!m_isPollingEnabled) {
                // While polling is disabled every fetch is answered with BROKER_NOT_AVAILABLE
                // before any session is created or looked up.
                replyFetchFailure(context, Errors.BROKER_NOT_AVAILABLE);
                return;
            }

            // Id 0 with epoch -1 makes a transient session, id 0 with any other epoch makes a
            // lasting one, and a non-zero id looks up an existing session, with
            // FETCH_SESSION_ID_NOT_FOUND when it is absent.
            if (sessionId == NULL_SESSION_ID && epoch == FULL_FETCH_EPOCH) {
                isTransient = true;
                subs = createSubscriberSession(clientId, isTransient);
            } else if (sessionId == NULL_SESSION_ID) {
                subs = createSubscriberSession(clientId);
            } else {
                subs = m_subscribers.get(sessionId);
                if (subs == null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(this + ", from: " + context.getRequesterInfo()
                                  + ", attempted a fetch on an unknown session: " + sessionId);
                    }
                    replyFetchFailure(context, Errors.FETCH_SESSION_ID_NOT_FOUND);
                    return;
                }

                // EPOCH 0 replaces the existing session with a new one
                if (epoch == 0) {
                    // The old session is removed and shut down before the new one is created, and
                    // the replacement gets a fresh id rather than the old one.
                    removeSubscriberSession(subs);
                    subs = createSubscriberSession(clientId);
                }
            }

            // The session is bound to this connection before the fetch is handed off, so the
            // connection's close callback covers it.
            trackConnection(ccnId, context, subs);

            // There could be multiple threads working off with this session already.
            subs.handleFetchRequest(context, m_sources.get(),
                                    isTransient ? getTransientFetchCallback(subs) : null);
        } catch(Throwable t) {
            // Abort the connection on unexpected errors.
            context.abort();
            LOG.error(this + ", from: " + context.getRequesterInfo() + " got an unexpected exception while processing request", t);
        }
    }

    /**
     * The callback ignores both arguments and removes the transient session whether the poll
     * succeeded or failed.
     */
    private PollCallback getTransientFetchCallback(SubscriberSession subs) {
        return new PollCallback() {
            @Override
            public void onPollCompleted(PollResult result, Throwable t) {
                assert subs.isTransient() : subs + " must be a transient session";
                removeSubscriberSession(subs);
            }
        };
    }

    private SubscriberSession createSubscriberSession(String clientId) {
        return createSubscriberSession(clientId, false);
    }

    private SubscriberSession createSubscriberSession(String clientId, boolean isTransient) {
        // Ids come from the counter in order 1, 2, 3 and so on, one per created session.
        int sessionId = m_sessionId.incrementAndGet();
        SubscriberSession subs = new SubscriberSession(clientId, sessionId, isTransient, m_avroSerializer,
                                                       m_thPool.get());
        // Insert and polling check happen together under the lock, pairing with the snapshot in
        // disablePolling: a session either joins that snapshot and its latch or finds polling off.
        synchronized (m_pollingLock) {
            SubscriberSession prev = m_subscribers.putIfAbsent(sessionId, subs);
            assert prev == null : "Subscriber already exists " + prev;
            if (m_isPollingEnabled) {
                subs.enablePolling();
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(this + " added subscriber session: " + subs);
        }
        return subs;
    }

    private void removeSubscriberSession(SubscriberSession subs) {
        // Removal from the id map comes first so further fetches with this id get
        // FETCH_SESSION_ID_NOT_FOUND; each connection map is then edited under the instance lock
        // because m_connections is a plain HashMap guarded by it.
        m_subscribers.remove(subs.getSessionId());
        for(String ccnId : subs.getConnections()) {
            synchronized(this) {
                Map<Integer, SubscriberSession> sessMap = m_connections.get(ccnId);
                if (sessMap == null) {
                    LOG.info(this + " removed from unknown connection " + ccnId);
                } else {
                    sessMap.remove(subs.getSessionId());
                }
            }
        }
        subs.shutdown();

        if (LOG.isDebugEnabled()) {
            LOG.debug(this + " removed subscriber session: " + subs);
        }
    }

    /**
     * Synchronized on the instance, which guards m_connections. The first request on a connection
     * creates its map and registers a single close callback; later requests reuse both, and
     * putting the same session again just replaces its entry.
     */
    private synchronized void trackConnection(String ccnId, RequestContext<?> context, final SubscriberSession subs) {
        Map<Integer, SubscriberSession> sessMap = m_connections.get(ccnId);
        if (sessMap == null) {
            LOG.info(this + " added new connection: " + ccnId);
            // Register the call back
            sessMap = new HashMap<>();
            m_connections.put(ccnId, sessMap);
            context.registerOnCloseCallback(new Runnable() {
                @Override
                public void run() {
                    onDisconnect(ccnId);
                }} );
        }

        sessMap.put(subs.getSessionId(), subs);
        subs.connect(ccnId);
    }

    /**
     * The connection's entry is removed, then each of its sessions is disconnected inside
     * computeIfPresent, which drops the mapping atomically when disconnect returns 0. A session
     * already gone from m_subscribers also yields null and is collected as orphaned. For example,
     * a session on connections A and B stays after A closes and is shut down when B closes.
     */
    private synchronized void onDisconnect(String ccnId) {
        try {
            if (!m_connections.containsKey(ccnId)) {
                LOG.info(this + " disconnected unknown connection: " + ccnId);
                return;
            }

            Map<Integer, SubscriberSession> subscriberMap = m_connections.remove(ccnId);
            if (LOG.isDebugEnabled()) {
                LOG.debug(this + " disconnected connection: " + ccnId);
            }

            ArrayList<SubscriberSession> orphaned = new ArrayList<>();
            for(SubscriberSession subs : subscriberMap.values()) {
                if (null == m_subscribers.computeIfPresent(subs.getSessionId(), (k, v) -> {
                    return v.disconnect(ccnId) == 0 ? null : v;
                })) {
                    orphaned.add(subs);
                }
            }

            // Orphans are shut down after the map pass, outside computeIfPresent.
            for(SubscriberSession subs : orphaned) {
                if (subs.getConnections().size() > 0) {
                }

                subs.shutdown();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(this + " removed subscriber session: " + subs + " on disconnect connection: " + ccnId);
                }
            }
        } catch (Exception ex) {
            // The error is logged and not rethrown, because this runs from the connection's close
            // callback.
            LOG.error(this + " failed to disconnect connection: " + ccnId, ex);
        }
    }
}
