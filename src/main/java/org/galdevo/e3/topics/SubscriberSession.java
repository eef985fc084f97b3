package org.galdevo.e3.topics;

import static org.galdevo.e3.topics.TopicsGateway.LOG;

import com.google_voltpatches.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.MemoryRecordsBuilder;
import org.apache.kafka.common.record.TimestampType;
import org.galdevo.GaldeVo;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.consumer.ConsumerProxy;
import org.galdevo.e3.consumer.PollBlock;
import org.galdevo.e3.consumer.PollCallback;
import org.galdevo.e3.consumer.PollPartitionRequest;
import org.galdevo.e3.consumer.PollPartitionResult;
import org.galdevo.e3.consumer.PollRequest;
import org.galdevo.e3.consumer.PollResult;
import org.galdevo.e3.consumer.PollStatus;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.e3.topics.message.FetchResponse;
import org.galdevo.export.ExportAvroSerializer;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.exportclient.ExportDecoderBase;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.exportclient.decode.CSVStringDecoder;
import org.galdevo.serdes.EncodeFormat;

/**
 * An E3 subscriber session.
 */
class SubscriberSession
{
    /**
     * Lifecycle: STOPPED -> READY via enablePolling, READY -> RUNNING per fetch, RUNNING -> READY
     * or STOPPING -> STOPPED in exitPoll, RUNNING -> STOPPING via disablePolling. Any state can
     * move to SHUTDOWN.
     */
    private enum State {
        READY,      /** ready for polling */
        RUNNING,    /** running an export query */
        STOPPING,   /** stopping an export query */
        STOPPED,    /** the query is stopped, can assign or unassign topics */
        SHUTDOWN    /** session is permanently shutdown */
    }

    private State m_state;
    private boolean isReady() {return m_state == State.READY;}
    private boolean isRunning() {return m_state == State.RUNNING;}
    private boolean isStopping() {return m_state == State.STOPPING;}
    private boolean isStopped() {return m_state == State.STOPPED;}
    private boolean isShutdown() {return m_state == State.SHUTDOWN;}

    /** Keep track of the connections **/
    private final Set<String> m_connections = ConcurrentHashMap.newKeySet();

    /** A set of topic partitions and their associated schema **/
    private final Map<TopicPartition, ExportRowSchema> m_schemas = new HashMap<>();

    private final String m_clientId;
    private final int m_sessionId;
    private final boolean m_isTransient;
    private final String m_name;
    private final ConsumerProxy m_proxy;
    private final CSVStringDecoder m_csvValDecoder;
    private final CSVStringDecoder m_csvKeyDecoder;
    private final ExportAvroSerializer m_avroSerializer;

    private volatile int m_epoch;
    private volatile CountDownLatch m_stopLatch = null;
    private volatile PollCallback m_cb;

    /** a map of lower case topic names to original topic names */
    private final TreeMap<String, String> m_topicNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** The current poll request, will be updated incrementally */
    private volatile PollRequest m_pollRequest = new PollRequest();
    /** the partition indexes seen in fetch requests */
    private final Set<Integer> m_partitions = new HashSet<>();
    /** A map of forgotten partitions and for how many requested remain on it */
    private final Map<TopicPartition, Integer> m_forgotten = new HashMap<>();

    /** Keep track of fetch sequence numbers from the export clients for debugging */
    private volatile Map<TopicPartition, Deque<ExportSequenceNumberTracker>> m_fetchSequences;

    /**
     * Create a session polling on the provided default executor, see {@link #setExecutor}.
     */
    SubscriberSession(String clientId, int sessionId, boolean isTransient,
            ExportAvroSerializer avroSerializer, ThreadPoolExecutor thPool)
    {
        m_clientId = clientId;
        m_sessionId = sessionId;
        m_isTransient = isTransient;
        m_name = "Subscriber:" + m_sessionId;
        // Sessions start STOPPED, so fetches are rejected until enablePolling is called.
        m_state = State.STOPPED;
        m_epoch = 0;

        CSVStringDecoder.Builder builder = CSVStringDecoder.builder();
        builder.dateFormatter("yyyy-MM-dd HH:mm:ss.SSS").timeZone(GaldeVo.REAL_DEFAULT_TIMEZONE)
            .binaryEncoding(ExportDecoderBase.BinaryEncoding.HEX).skipInternalFields(true);
        // Key and value each get their own decoder instance, built with the same settings.
        m_csvValDecoder = builder.build();
        m_csvKeyDecoder = builder.build();

        m_avroSerializer = avroSerializer;

        m_proxy = new ConsumerProxy(m_name, thPool, true);
        m_proxy.enable();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(m_name).append(":")
                .append(m_clientId).append(":")
                .append(m_state);
        if (m_isTransient) {
            sb.append(":transient");
        }
        return sb.toString();
    }

    int getSessionId() { return m_sessionId; }
    boolean isTransient() {return m_isTransient;}

    void setExecutor(ThreadPoolExecutor es) {m_proxy.setExecutor(es);}

    void connect(String ccnId) {
        if (isShutdown()) {
            return;
        }
        m_connections.add(ccnId);
    }

    int disconnect(String ccnId) {
        if (isShutdown()) {
            return m_connections.size();
        }
        m_connections.remove(ccnId);
        return m_connections.size();
    }

    /**
     * This returns the live concurrent set, so callers see later connects and disconnects.
     */
    Set<String> getConnections() {
        return m_connections;
    }

    synchronized void enablePolling() {
        if (isShutdown()) {
            return;
        }
        assert m_state != State.STOPPING : this + " cannot be started while stopping";
        if (m_state == State.STOPPED) {
            m_state = State.READY;
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(this + " already enabled for polling...");
        }
    }

    /**
     * The latch may be null. It is counted down at once if there is no poll in flight. Otherwise
     * it is counted down by exitPoll after the cancelled poll completes.
     */
    synchronized void disablePolling(CountDownLatch latch) {

        if (isShutdown() || isStopped()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(this + " polling alreadry disabled");
            }
            if (latch != null) {
                latch.countDown();
            }
            return;
        }

        assert !isStopping() : this + " is already stopping";
        // The latch is stored before branching, so a RUNNING session can count it down later in
        // exitPoll.
        m_stopLatch = latch;

        if (isReady()) {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("No need to stop polling " + this);
            }

            if (latch != null) {
                latch.countDown();
            }
            m_stopLatch = null;
            m_state = State.STOPPED;
        } else if (isRunning()) {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(this + " is stopping...");
            }
            m_state = State.STOPPING;
            // The poll in flight still completes through handlePollCallback, whose exitPoll moves
            // STOPPING to STOPPED.
            m_proxy.cancelPoll();
        } else {
            assert false : this + " cannot stop";
        }
    }

    /**
     * Shutdown the transient session
     */
    synchronized void shutdown() {
        if (LOG.isDebugEnabled()){
            LOG.debug(this + " shutting down ");
        }

        // The trackers are dumped before the state changes, and only when trace logging is
        // enabled.
        dumpFetchSequences();

        m_state = State.SHUTDOWN;
        m_proxy.shutdown();
    }

    /**
     * Indicate we are done handling a poll.
     */
    private void exitPoll() {

        PollCallback cb = null;
        synchronized (this) {
            cb = m_cb;
            m_cb = null;

            if (isShutdown()) {
                return;
            }

            if (isRunning()) {
                m_state = State.READY;
                if (LOG.isDebugEnabled()) {
                    LOG.debug(this + " finished handling a poll");
                }
            } else if (isStopping()) {
                // The latch stored by disablePolling is counted down here, once the in-flight poll
                // has finished.
                assert m_stopLatch != null : this + " has no stopLatch on exitPoll";
                m_state = State.STOPPED;
                if (m_stopLatch != null) {
                    m_stopLatch.countDown();
                }
                m_stopLatch = null;
            } else {
                assert false : this + " cannot exit poll";
            }
        }

        try {
            if (cb != null) {
                cb.onPollCompleted(null, null);
            }
        } catch (Exception ex) {
            LOG.error(this + " failed executing polling callback", ex);
        }
    }

    synchronized void unassign(Set<TopicPartition> removed) throws IOException {
        // Only allowed when STOPPED. The partition leaves both the proxy and the incremental poll
        // request.
        assert isStopped() : this + " cannot unassign topics";
        for (TopicPartition t : removed) {
            m_proxy.unassign(t);
            m_pollRequest.removePartition(t);
        }
    }

    /**
     * State helper class to build fetch responses
     */
    private class FetchResponseHelper {

        private static final int DEFAULT_BUF_SIZE = 1024*1024;

        private final ImmutableMap<TopicPartition, E3ExportDataSource> m_sources;
        private final Map<String, Map<Integer, FetchResponseData.FetchablePartitionResponse>> m_resp = new HashMap<>();
        private final Map<TopicPartition, MemoryRecordsBuilder> m_records = new HashMap<>();
        private final Map<TopicPartition, Integer> m_fetchedBytes = new HashMap<>();

        @Override
        public String toString() {
            return SubscriberSession.this.toString();
        }

        FetchResponseHelper(ImmutableMap<TopicPartition, E3ExportDataSource> sources) {
            m_sources = sources;
        }

        /**
         * @return a {@link FetchablePartitionResponse} for the provided topic/partition
         * If a response already exists it is provided instead of creating a new one.
         */
        FetchResponseData.FetchablePartitionResponse getPartitionResponse(TopicPartition topicP) {
            Map<Integer, FetchResponseData.FetchablePartitionResponse> partitions = m_resp.get(topicP.topic());
            if (partitions == null) {
                partitions = new HashMap<>();
                m_resp.put(topicP.topic(), partitions);
            }

            FetchResponseData.FetchablePartitionResponse fpr = partitions.get(topicP.partition());
            if (fpr == null) {

                // This subclass only overrides toString, so logs show the record size instead of
                // the raw bytes.
                fpr = new FetchResponseData.FetchablePartitionResponse() {
                    @Override
                    public String toString() {
                        return new StringBuilder("FetchablePartitionResponse(").
                            append("partitionIndex=").append(partitionIndex()).
                            append(", errorCode=").append(errorCode()).
                            append(", highWatermark=").append(highWatermark()).
                            append(", lastStableOffset=").append(lastStableOffset()).
                            append(", logStartOffset=").append(logStartOffset()).
                            append(", aborted=").append(aborted() == null ? 0 : aborted().size()).
                            append(", preferredReadReplica=").append(preferredReadReplica()).
                            append(", records=").append(records().length).append(" bytes").
                            append(")").toString();
                    }
                };

                if (LOG.isTraceEnabled()) {
                    LOG.trace(this + " creating new FetchablePartitionResponse for " + topicP);
                }
                // A high watermark of -1 stays in the response for partitions that never receive a
                // block.
                fpr.setPartitionIndex(topicP.partition())
                    .setHighWatermark(-1L)
                    .setPreferredReadReplica(-1);
                partitions.put(topicP.partition(), fpr);
            }

            return fpr;
        }

        void addRecord(TopicPartition topicP, byte[] key, byte[] value, long baseOffset, long timestamp) {
            MemoryRecordsBuilder records = m_records.get(topicP);
            if (records == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(this + " creating new MemoryRecordsBuilder for " + topicP);
                }
                // There is one builder per partition per response, with magic 0 and no
                // compression. Offsets are assigned sequentially from the base offset of the first
                // block appended. For example, first block start 100 and three rows give offsets
                // 100, 101 and 102. Base offsets passed later are ignored.
                ByteBuffer buf = ByteBuffer.allocate(DEFAULT_BUF_SIZE);
                records = new MemoryRecordsBuilder(buf, (byte)0, CompressionType.NONE, TimestampType.NO_TIMESTAMP_TYPE,
                        baseOffset, 0L, -1, (short)-1, -1, false, false, -1, buf.limit());
                m_records.put(topicP, records);
            }

            records.append(timestamp, key, value);
        }

        /**
         * Keys of m_resp are upper-cased names. The case-insensitive map turns them back into the
         * client's spelling. Partitions without records are sent with only their error code and
         * offsets.
         */
        List<FetchResponseData.FetchableTopicResponse> toFetchableTopicList(TreeMap<String, String> topicNames) {

            List<FetchResponseData.FetchableTopicResponse> list = new LinkedList<>();
            for (String name : m_resp.keySet()) {
                String topicName = topicNames.get(name);
                assert topicName != null : this + " missing original topic name for " + name;

                FetchResponseData.FetchableTopicResponse ftr = new FetchResponseData.FetchableTopicResponse().setName(topicName);

                Map<Integer, FetchResponseData.FetchablePartitionResponse> partitions = m_resp.get(name);
                List<FetchResponseData.FetchablePartitionResponse> fprs = new ArrayList<>(partitions.values().size());
                for (FetchResponseData.FetchablePartitionResponse fpr : partitions.values()) {
                    TopicPartition topicP = new TopicPartition(name, fpr.partitionIndex());
                    MemoryRecordsBuilder records = m_records.get(topicP);
                    if  (records == null) {
                        fprs.add(fpr);
                        continue;
                    }
                    MemoryRecords memRec = records.build();
                    int bufSize = memRec.sizeInBytes();
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(this + " writing " + bufSize + " bytes in " + topicP + " response");
                    }
                    // Byte counts are recorded here and applied to the sources by
                    // updateFetchedBytes after the reply is sent.
                    m_fetchedBytes.put(topicP, bufSize);
                    byte[] buf = new byte[bufSize];
                    memRec.buffer().get(buf);
                    fpr.setRecords(buf);
                    fprs.add(fpr);
                }
                ftr.setPartitions(fprs);
                list.add(ftr);
            }
            return list;
        }

        void updateFetchedBytes() {
            for (Map.Entry<TopicPartition, Integer> e : m_fetchedBytes.entrySet()) {
                E3ExportDataSource source = m_sources.get(e.getKey());
                assert source != null : this + " missing source for " + e.getKey();
                source.updateTopicBytesFetched(e.getValue());
            }
        }
    }

    /**
     * Handle a fetch request, throwing an IOException in case of problems when
     * we must terminate the client session.
     * Note that fetch errors are reported in the fetch response. Throwing an
     * IOException does not result in the client being notified of an error.
     * @param context
     * @param sources
     * @throws IOException this will break the connection and there is no need to
     * reply to the client.
     */
    void handleFetchRequest(RequestContext<FetchRequestData> context,
            ImmutableMap<TopicPartition, E3ExportDataSource> sources) throws IOException
    {
        handleFetchRequest(context, sources, null);
    }

    /**
     * Handle a fetch request, throwing an IOException in case of problems when
     * we must terminate the client session.
     * Note that fetch errors are reported in the fetch response. Throwing an
     * IOException does not result in the client being notified of an error.
     * @param context
     * @param sources
     * @param cb an optional callback, notified when the handling of the poll completes
     * @throws IOException this will break the connection and there is no need to
     * reply to the client.
     */
    void handleFetchRequest(RequestContext<FetchRequestData> context,
            ImmutableMap<TopicPartition, E3ExportDataSource> sources, PollCallback cb) throws IOException
    {
        assert sources != null;

        // The check and the start of handling happen under one lock, so the state cannot change
        // between them. The failure reply and the callback run outside the lock. The callback is
        // invoked here because no poll will reach exitPoll.
        Errors error = Errors.NONE;
        synchronized (this) {
            error = checkFetchRequest(context);
            if (error == Errors.NONE) {
                handleFetchRequestImpl(context, sources, cb);
            }
        }

        if (error != Errors.NONE) {
            replyFetchFailure(context, error);
            if (cb != null) {
                cb.onPollCompleted(null, null);
            }
        }
    }

    private synchronized Errors checkFetchRequest(RequestContext<FetchRequestData> context) {
        FetchRequestData req = context.getRequest();
        if (!isReady()) {
            LOG.info(this + " cannot handle a fetch request");
            return Errors.BROKER_NOT_AVAILABLE;
        }

        // Only non-transient sessions check the epoch. m_epoch starts at 0 and is bumped by
        // replyFetch, so a client that missed a reply gets INVALID_FETCH_SESSION_EPOCH. Failed
        // fetches leave the epoch unchanged.
        if (!m_isTransient && req.epoch() != m_epoch) {
            LOG.error(this + " got unexpected epoch: " + req.epoch() + ", expected: " + m_epoch);
            return Errors.INVALID_FETCH_SESSION_EPOCH;
        }

        return Errors.NONE;
    }

    /**
     * This method handles the request asynchronously, it should exit fast.
     */
    private synchronized void handleFetchRequestImpl(RequestContext<FetchRequestData> context,
            ImmutableMap<TopicPartition, E3ExportDataSource> sources, PollCallback cb) throws IOException
    {
        // RUNNING is set first because every path that follows, whether an empty poll or a poll
        // callback, ends in exitPoll, which expects RUNNING or STOPPING.
        m_state = State.RUNNING;
        m_cb = cb;
        assert !m_isTransient || m_cb != null : this + "is a transient sessions and needs a callback";

        FetchRequestData req = context.getRequest();
        if (LOG.isTraceEnabled()) {
            LOG.trace(this + " handling " + req);
        }

        // A value of -1 keeps the previous setting. m_pollRequest is reused across fetches, so
        // timeouts and byte limits carry over from earlier requests.
        if (req.maxWait() != -1) {
            m_pollRequest.setPollTimeout(req.maxWait());
        }

        if (req.minBytes() != -1) {
            m_pollRequest.setMinBytes(req.minBytes());
        }

        if (req.maxBytes() != -1) {
            m_pollRequest.setMaxBytes(req.maxBytes());
        }

        Map<String, Errors> allowedTopics = new HashMap<>();
        FetchResponseHelper helper = new FetchResponseHelper(sources);

        for (FetchRequestData.FetchableTopic reqTopic : req.topics()) {
            for (FetchRequestData.FetchPartition reqPart : reqTopic.fetchPartitions()) {

                String curName = m_topicNames.get(reqTopic.name());
                if (LOG.isDebugEnabled() && curName != null && !curName.equals(reqTopic.name())) {
                    LOG.debug(this + " updates topic name from " + curName + " to " + reqTopic.name());
                }
                m_topicNames.put(reqTopic.name(), reqTopic.name());

                // Topic names are upper-cased for lookups in sources, the proxy and the helper.
                // m_topicNames maps them back to the client's spelling, and the latest spelling
                // wins.
                TopicPartition topicP = new TopicPartition(reqTopic.name().toUpperCase(), reqPart.partitionIndex());
                // Every requested partition gets a response entry, even unknown ones, so each one
                // is answered with data or an error code.
                FetchResponseData.FetchablePartitionResponse fpr = helper.getPartitionResponse(topicP);

                E3ExportDataSource source = sources.get(topicP);

                if (source == null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(this + " fetching unknown topic " + topicP);
                    }
                    fpr.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
                    continue;
                }

                // This counts distinct partition indexes across all topics. The count is the
                // threshold used for forgotten partitions.
                m_partitions.add(reqPart.partitionIndex());
                m_forgotten.remove(topicP);

                // topic authorization has precedence over topic master
                if (!source.getCoordinator().isMaster()) {

                    if (m_proxy.isAssigned(topicP)) {
                        m_proxy.unassign(topicP);
                    }
                    m_pollRequest.removePartition(topicP);

                    if (LOG.isDebugEnabled()) {
                        int masterHostId = source.getCoordinator().getMasterHostId();
                        if (masterHostId == -1) {
                            LOG.debug(this + " fetching topic " + topicP + " but no topic master is available");
                        } else {
                            LOG.debug(this + " fetching topic " + topicP + " but host " + masterHostId + " is topic master");
                        }
                    }

                    // let the client try again on the master
                    fpr.setErrorCode(Errors.NOT_LEADER_FOR_PARTITION.code());
                }
                // the topic is allowed, unless explicitly rejected
                Errors allowed = allowedTopics.get(topicP.topic());
                // Authorization is checked once per topic per request. A non-NONE result
                // overwrites any NOT_LEADER_FOR_PARTITION code set above, which gives
                // authorization precedence.
                if (allowed == null) {
                    allowed = source.checkAllowedTopic(context.getAuthenticatedUser());
                    allowedTopics.put(topicP.topic(), allowed);
                }

                if (allowed != Errors.NONE) {
                    fpr.setErrorCode(allowed.code());
                    continue;
                }

                if (fpr.errorCode() == Errors.NOT_LEADER_FOR_PARTITION.code()) {
                    continue;
                }

                if (!m_proxy.isAssigned(topicP)) {
                    m_proxy.assign(source);
                }

                PollPartitionRequest ppr = m_pollRequest.getPollPartitionRequest(topicP);
                if (ppr == null) {
                    // A per-partition maxBytes of 0 means unlimited when the partition request is
                    // first created.
                    ppr = new PollPartitionRequest(reqPart.fetchOffset(),
                            reqPart.maxBytes() == 0 ? Integer.MAX_VALUE : reqPart.maxBytes());
                    m_pollRequest.addPartition(topicP, ppr);
                } else {
                    // update the sequence number and max bytes
                    ppr.setPollSeqNo(reqPart.fetchOffset())
                    .setMaxBytes(reqPart.maxBytes());
                }
            }
        }

        for (FetchRequestData.ForgottenTopic fTopic : req.forgotten()) {
            for (Integer partition : fTopic.forgottenPartitionIndexes()) {
                TopicPartition topicP = new TopicPartition(fTopic.name().toUpperCase(), partition);

                E3ExportDataSource source = sources.get(topicP);
                if (source == null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(this + " forgetting unknown topic " + topicP);
                    }
                    continue;
                }

                // A partition whose topic master is elsewhere is unassigned immediately. On the
                // master it stays assigned until the deferred countdown below ends.
                if (!source.getCoordinator().isMaster()
                        && m_proxy.unassign(topicP) < 0
                        && LOG.isDebugEnabled()) {
                    LOG.debug(this + " forgetting unassigned topic " + topicP);
                }

                m_partitions.add(partition);

                // putIfAbsent keeps the count of a partition that is already pending, so
                // forgetting it again does not restart its countdown. It is always removed from
                // the poll request at once.
                m_forgotten.putIfAbsent(topicP, 0);
                if (LOG.isTraceEnabled()) {
                    LOG.trace(this + " defer forgetting topic " + topicP);
                }
                m_pollRequest.removePartition(topicP);
            }

            // if this topic is not being fetched cancel its name
            if (!m_proxy.isAssigned(fTopic.name())) {
                m_topicNames.remove(fTopic.name());
            }
        }

        // bump the counters of forgotten topics
        Iterator<Map.Entry<TopicPartition, Integer>> iterator = m_forgotten.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TopicPartition, Integer> forgotten = iterator.next();
            int fetchCount = forgotten.getValue() + 1;

            // if we have fetched as many topics too many times, remove the forgotten topic
            if (fetchCount > m_partitions.size()) {
                TopicPartition topicP = forgotten.getKey();
                if (LOG.isTraceEnabled()) {
                    LOG.trace(this + " remove forgotten topic " + topicP + " after " + fetchCount
                                + " fetch requests");
                }
                iterator.remove();

                if (m_proxy.unassign(topicP) < 0
                        && LOG.isDebugEnabled()) {
                    LOG.debug(this + " forgetting unassigned topic " + topicP + " after " + fetchCount
                            + " fetch requests");
                }
            } else {
                // keep track of how many times we fetch this
                forgotten.setValue(fetchCount);
                if (LOG.isTraceEnabled()) {
                    LOG.trace(this + " keeps forgotten topic " + forgotten.getKey() + " after " + fetchCount
                            + " fetch requests");
                }
            }
        }

        // if no partitions have been assigned we cannot poll (polling with no
        // partitions assigned is an error) so reply with an empty fetch
        if (m_pollRequest.isEmpty()) {
            handleEmptyPoll(context, helper);
            return;
        }

        m_proxy.poll(new PollCallback() {

            @Override
            public void onPollCompleted(PollResult result, Throwable t) {
                handlePollCallback(context, helper, result, t);
            }

            @Override
            public void onPollBlocked() {
                context.processingPaused();
            }

            @Override
            public void onPollResume() {
                context.processingResumed();
            }
        }, m_pollRequest, true);
    }

    /**
     * Reply to an empty poll, this happens when the client is not assigned
     * any partition to poll from.
     *
     * @param context the context of the original fetch request
     * @param helper the response helper which contains the request data
     */
    private void handleEmptyPoll(RequestContext<FetchRequestData> context, FetchResponseHelper helper) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(this + " replying to empty poll from " + context.getRequesterInfo());
        }
        exitPoll();
        replyFetch(context, helper);
    }

    /**
     * Handle a poll callback, this is called on an async completion thread so we should
     * terminate as soon as possible and avoid any blocking operation
     *
     * @param context the context of the original fetch request
     * @param helper the response helper which contains the request data and the results
     * @param pollResult the poll result, maybe null
     * @param throwable a throwable error, maybe null
     */
    private void handlePollCallback(RequestContext<FetchRequestData> context, FetchResponseHelper helper,
            PollResult pollResult, Throwable throwable) {

        synchronized (this) {
            // After shutdown a poll completion sends no reply and does not run exitPoll.
            if (isShutdown()) {
                return;
            }
        }

        // whether to abort all connections, only for unexpected errors
        boolean fatal = false;

        try {
            if (throwable == null) {
                handlePollResult(context, helper, pollResult);
            } else {
                LOG.info(this + " poll returned an error: " + throwable + ", discarding results");
                discardPollResult(pollResult); // should already be discarded in some cases
            }
        } catch (Exception e) {
            // This is an unexpected error but should be isolated to this session so just log it.
            // Errors remain at host level in a fetch response, errors relative to a partition
            // are handled in their own method.
            LOG.error(this + " failed to handle poll results", e);
            // there may have been blocks returned to us, whatever they were
            // we will discard them and report an error to the client
            throwable = e;
        } catch (Throwable t) {
            // This is a fatal error, close the connection
            LOG.error(this + " got an unexpected error handling poll results, closing client", t);
            // Only non-Exception throwables abort the connection. Exceptions become a failure
            // reply for this fetch.
            fatal = true;
        } finally {
            exitPoll();
            if (fatal) {
                context.abort();
            } else if (throwable != null) {
                replyFetchFailure(context, throwable);
            } else {
                // exitPoll runs before any reply so the session is back in READY by the time the
                // client can send its next fetch. Replying first would let a quick follow-up fetch
                // be rejected by checkFetchRequest with BROKER_NOT_AVAILABLE.
                replyFetch(context, helper);
            }
        }
    }

    private void discardPollResult(PollResult pollResult) {
        if (pollResult == null) {
            return;
        }

        for (PollPartitionResult ppResult : pollResult.values()) {
            if (ppResult.hasBlocks()) {
                ppResult.getBlocks().forEach(b -> b.discard());
            }
        }
    }

    /**
     * Handle a poll result!
     *
     * @param context the context of the original fetch request
     * @param helper this contains the fetch partition responses and the fetch data
     * @param pollResult the poll result
     */
    private void handlePollResult(RequestContext<FetchRequestData> context, FetchResponseHelper helper,
            PollResult pollResult)
    {
        for (Map.Entry<TopicPartition, PollPartitionResult> e : pollResult.entrySet()) {
            TopicPartition topicPart = e.getKey();
            handlePollPartitionResult(topicPart, helper, e.getValue());
        }
    }


    private void handlePollPartitionResult(TopicPartition topicPart, FetchResponseHelper helper, PollPartitionResult ppResult) {

        try {
            if (ppResult.getStatus() != PollStatus.OK) {
                handlePollPartitionFailure(topicPart, helper, ppResult);
                return;
            }

            if (!ppResult.hasBlocks()) {
                // When a partition has no data, it is answered only in the very first response
                // (epoch 0). Later responses leave it out.
                if (m_epoch == 0) {
                    // include this in the very first response
                    helper.getPartitionResponse(topicPart);
                }
                return;
            }

            FetchResponseData.FetchablePartitionResponse fpr = helper.getPartitionResponse(topicPart);

            // Long.MAX_VALUE means no rewind. For example, with blocks [100..149] and [150..199]:
            // if the second block throws, the rewind goes to 200 and its rows are skipped. If it
            // decodes short or the session stops running, the rewind goes to 150 and the whole
            // block is polled again.
            long rewindPos = Long.MAX_VALUE;
            // loop through all blocks and consume them, keep track of how many left
            for (Iterator<PollBlock> it = ppResult.getBlocks().iterator(); it.hasNext(); ) {
                PollBlock block = it.next();
                try {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(this + " polled " + block + " on " + topicPart);
                    }

                    // Stopping is checked per block, so disablePolling makes this exit at the next
                    // block boundary and rewind to that block's start.
                    if (!isRunning() || !processBlock(topicPart, block, helper)) {
                        // set whence to rewind and break out, polling will be retried and we will be called back
                        rewindPos = block.getStartSeqNo();
                        break;
                    }

                    // A block is removed from the result list before it is discarded and released,
                    // so the finally clause only discards blocks that were never processed.
                    it.remove();
                    block.discard();
                    m_proxy.release(topicPart, block.getLastSeqNo(), block.getCommittedSeqNo());

                    // -1 is treated as unset, so the log start offset comes from the first block
                    // consumed in this response.
                    if (fpr.logStartOffset() == -1) {
                        fpr.setLogStartOffset(block.getStartSeqNo());
                    }

                    // this is updated for each block, the last block gives us the numbers we look for
                    fpr.setHighWatermark(block.getLastSeqNo());
                    fpr.setLastStableOffset(block.getLastSeqNo());
                    trackFetchSequence(topicPart, block.getStartSeqNo(), block.getLastSeqNo());

                } catch (Exception ex) {
                    // we were unable to process a block, log this error and rewind past it
                    // as we don't want this to stall the stream. We leave the FPR errorCode set
                    // to UNKNOWN_SERVER_ERROR
                    LOG.error(this + " got an error processing block [" + block.getStartSeqNo()
                        + ", " + block.getLastSeqNo() + "] on " + topicPart + ", these rows will be skipped", ex);
                    fpr.setErrorCode(Errors.UNKNOWN_SERVER_ERROR.code());
                    rewindPos = block.getLastSeqNo() + 1; // that failed
                    break;
                }
            }

            // rewind if processing failed for a block or failed to produce the expected number of tuples
            if (rewindPos < Long.MAX_VALUE) {
                m_proxy.rewind(topicPart, rewindPos);
            }
        } catch (Throwable t) {
            // Any non-Exception throwable here crashes the local node rather than just this
            // session.
            GaldeVo.crashLocalGaldeVo(this + " got an unexpected error processing export block", true, t);
        } finally {
            try {
                if (ppResult.hasBlocks()) {
                    // unprocessed blocks left are discarded, they will be re-polled
                    // after the rewind and therefore re-processed on a future attempt.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Discarding " + ppResult.getBlocks().size() + " unprocessed blocks");
                    }
                    for (PollBlock block : ppResult.getBlocks()) {
                        block.discard();
                    }
                }
            } catch (Exception ex) {
                LOG.error(this + "failed to discard export blocks", ex);
            }
        }
    }

    private void handlePollPartitionFailure(TopicPartition topicPart, FetchResponseHelper helper, PollPartitionResult ppResult) {
        assert !ppResult.hasBlocks();

        FetchResponseData.FetchablePartitionResponse fpr = helper.getPartitionResponse(topicPart);

        if (LOG.isDebugEnabled() && ppResult.getStatus() != PollStatus.GAP) {
            LOG.debug(this + " got status " + ppResult.getStatus() + " on topic " + topicPart);
        }

        // GAP and CANT_SEEK both make the client reset its offset. GAP is the expected case and is
        // not logged.
        if (ppResult.getStatus() == PollStatus.GAP) {
            // if the requested sequence number has been removed from the buffer, this is the way to cause the
            // client to catch up.
            fpr.setErrorCode(Errors.OFFSET_OUT_OF_RANGE.code());
        } else if (ppResult.getStatus() == PollStatus.CANT_SEEK) {
            fpr.setErrorCode(Errors.OFFSET_OUT_OF_RANGE.code());
        } else {
            fpr.setErrorCode(Errors.UNKNOWN_SERVER_ERROR.code());
        }
    }

    /**
     * We got a block of data to encode in a response, convert the block and return true
     * if we have converted the expected number of tuples.
     *
     * @param topicPart
     * @param block
     * @param helper
     * @return true if we consumed all rows in the block, false otherwise
     * @throws IOException
     */
    private boolean processBlock(TopicPartition topicPart, PollBlock block, FetchResponseHelper helper) throws IOException {

        // Each row is a little-endian int length followed by the encoded row. The method returns
        // true only if the number of rows decoded equals the block's tuple count, and it stops
        // early if the session leaves RUNNING.
        long tupleCount = 0;
        ByteBuffer buf = block.b();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        int originalLimit = buf.limit();

        while (buf.hasRemaining() && isRunning()) {
            int length = buf.getInt();
            block.updateStartTime();

            // The schema is cached per partition and replaced whenever a block carries a different
            // generation.
            ExportRowSchema schema = m_schemas.get(topicPart);
            if (schema == null || schema.generation != block.getSchema().generation) {
                schema = block.getSchema();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(this + " sets topic " + topicPart + " schema to: " + schema);
                }
                m_schemas.put(topicPart, schema);
            }

            assert buf.limit(buf.position() + length) != null;
            final ExportRow row = ExportRow.decodeRow(schema, topicPart.partition(), buf);
            assert !buf.hasRemaining() && buf.limit(originalLimit) != null
                : "ExportRow.decodeRow: did not consume: " + buf.remaining();

            ExportRow key = row.extractKey(block.getTopicKeyColumnNames());

            assert !key.tableName.equals(row.tableName) : "Row and Key must have different names";

            EncodeFormat encodeFormat = block.getFormat();
            switch (encodeFormat) {
            case AVRO:
                byte[] serializedValue = m_avroSerializer.serialize(row, ExportAvroSerializer.getValueSchemaName(row.tableName));
                byte[] serializedKey = m_avroSerializer.serialize(key, ExportAvroSerializer.getKeySchemaName(row.tableName));
                helper.addRecord(topicPart, serializedKey, serializedValue, block.getStartSeqNo(), row.getTimestamp());
                break;
            case CSV:
                String csvValue = m_csvValDecoder.decode(row.generation, row.tableName, row.types, row.names, null,
                        row.values);
                String csvKey = m_csvKeyDecoder.decode(key.generation, key.tableName, key.types, key.names, null,
                        key.values);
                helper.addRecord(topicPart, csvKey.getBytes(), csvValue.getBytes(), block.getStartSeqNo(), row.getTimestamp());
                break;
            default:
                throw new IOException("Invalid encofing format: " + encodeFormat);
            }

            tupleCount++;
        }

        return tupleCount == block.getTupleCount();
    }

    private void replyFetch(RequestContext<FetchRequestData> context, FetchResponseHelper helper) {
        FetchResponse resp = new FetchResponse();
        resp.setThrottleTimeMs(0)
            .setErrorCode(Errors.NONE.code())
            .setSessionId(m_isTransient ? 0 : m_sessionId);

        resp.setTopics(helper.toFetchableTopicList(m_topicNames));

        if (LOG.isTraceEnabled()) {
            LOG.trace(this + " replying " + resp);
        }

        if (!m_isTransient) {
            // The epoch moves on only after a successful reply and before respond(), so the
            // client's next request, carrying the new epoch, passes checkFetchRequest. It wraps
            // from Integer.MAX_VALUE to 1, never back to 0, because 0 marks the first response at
            // line 757. For example, after three replies a non-transient session expects epoch 3.
            m_epoch = (m_epoch == Integer.MAX_VALUE) ? 1 : (m_epoch + 1);
        }
        context.respond(resp);

        // Only partitions that produced records are counted.
        helper.updateFetchedBytes();
    }

    static void replyFetchFailure(RequestContext<FetchRequestData> context, Throwable t) {
        Errors error = Errors.UNKNOWN_SERVER_ERROR;
        // IllegalArgumentException maps to INVALID_REQUEST. Every other throwable maps to
        // UNKNOWN_SERVER_ERROR.
        if (t instanceof IllegalArgumentException) {
            error = Errors.INVALID_REQUEST;
        }
        replyFetchFailure(context, error);
    }

    static void replyFetchFailure(RequestContext<FetchRequestData> context, Errors error) {
        FetchResponse resp = new FetchResponse();
        resp.setErrorCode(error.code())
        .setSessionId(context.getRequest().sessionId());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Failed fetch request from " + context.getRequesterInfo() + ", replying " + resp);
        }

        context.respond(resp);
    }

    /*
     * The following code serves the purpose of tracking sequence numbers on
     * a per topic basis, the client should never send a sequence number that
     * was not sent by the server. This is only active with trace logging enabled.
     */
    private void trackFetchSequence(TopicPartition topicPart, long start, long end) {
        if (!LOG.isTraceEnabled()) {
            return;
        }

        if (m_fetchSequences == null) {
            m_fetchSequences = new HashMap<>();
        }

        Deque<ExportSequenceNumberTracker> trkList = m_fetchSequences.get(topicPart);
        if (trkList == null) {
            trkList = new LinkedList<>();
            m_fetchSequences.put(topicPart, trkList);
        }

        ExportSequenceNumberTracker trk = trkList.peekLast();
        // A new tracker starts whenever a range overlaps the last one, so each tracker holds
        // non-overlapping ranges. Repeated deliveries after a rewind therefore show up as extra
        // trackers.
        if (trkList.isEmpty() || trk.getRangeContaining(start) != null || trk.getRangeContaining(end) != null) {
            trk = new ExportSequenceNumberTracker();
            trkList.addLast(trk);
        }
        trk.append(start, end);
    }

    private void dumpFetchSequences() {
        if (!LOG.isTraceEnabled() || m_fetchSequences == null) {
            return;
        }

        StringBuilder sb = new StringBuilder(this + " Sequence trackers:\n");
        m_fetchSequences.forEach((k,v) -> {
            sb.append(this)
            .append("\t").append(k).append(":\t")
            .append(v).append("\n");
        });
        LOG.trace(sb.toString());
    }
}
