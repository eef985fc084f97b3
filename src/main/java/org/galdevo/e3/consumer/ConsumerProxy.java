package org.galdevo.e3.consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.Pair;
import org.galdevo.ExportStatsBase;
import org.galdevo.GaldeVo;
import org.galdevo.e3.E3DataSink;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3ExportDataSourceReader;

/**
 * A proxy to consume E3 streams, multiplexing and demultiplexing between
 * multiple streams and a single polling thread pool.
 */
public class ConsumerProxy implements E3DataSink {

    /*
     * Export logger.
     */
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    /**
     * Executor to schedule polling timeouts. It is single threaded,
     * and only schedules completions - not the actual polling.
     */
    private static final ScheduledThreadPoolExecutor s_timeoutExecutor = CoreUtils
            .getScheduledThreadPoolExecutor("ConsumerProxy Timeouts",
                    1, 512 * 1024);

    /**
     * A special timeout value (milliseconds) to instruct polling to
     * never timeout.
     */
    private static final long INFINITE_POLL_TIMEOUT = Long.MAX_VALUE;

    /**
     * This is the default value used by new poll requests created by new
     * instances of this class.
     */
    private static final long POLL_TIMEOUT_DEFAULT = INFINITE_POLL_TIMEOUT;

    /**
     * System property overriding the default poll timeout when this class is
     * first loaded. The value is interpreted in milliseconds.
     */
    private static final String POLL_TIMEOUT_OPTION = "E3_POLL_TIMEOUT";

    /**
     * The current default polling timeout.
     */
    private static volatile long s_pollTimeout;

    /**
     * This is the default value used by new poll requests created by new
     * instances of this class.
     */
    private static final int MIN_BYTES_DEFAULT = 1;

    /**
     * This is the default value used by new poll requests created by new
     * instances of this class.
     */
    private static final int MAX_BYTES_DEFAULT = 8 * 1024 * 1024;

    /**
     * System property overriding the default minimum bytes value when this
     * class is first loaded. The value is interpreted in bytes.
     */
    private static final String MIN_BYTES_OPTION = "E3_MIN_BYTES";

    /**
     * System property overriding the default maximum bytes value when this
     * class is first loaded. The value is interpreted in bytes.
     */
    private static final String MAX_BYTES_OPTION = "E3_MAX_BYTES";

    /**
     * The current default min bytes value.
     */
    private static volatile int s_minBytes;

    /**
     * The current default max bytes value.
     */
    private static volatile int s_maxBytes;

    /*
     * Log the polling defaults.
     */
    public static void logDefaults() {
        exportLog.info("Export polling defaults: pollTimeout(ms): " + s_pollTimeout + ", minBytes: " + s_minBytes +
                ", maxBytes: " + s_maxBytes);
    }

    //
    // Default poller requests
    //

    /**
     * The default poll request, covering all assigned topics.
     */
    private volatile PollRequest m_defPollRequest = new PollRequest(
            s_pollTimeout, s_minBytes, s_maxBytes);

    /**
     * Assigned thread pool executor.
     */
    private volatile ThreadPoolExecutor m_es;

    /**
     * Flag indicating whether this proxy is part of a coordinated export group.
     */
    private volatile boolean m_isCoordinated = false;

    /**
     * An unique client id. This does not have to match the actual name of the
     * client, but the ids of all active clients should be unique.
     */
    private final String m_clientId;

    /**
     * Map each topic to its in-process data source reader.
     */
    private final Map<TopicPartition, E3ExportDataSourceReader> m_readers = new HashMap<>();

    /**
     * Assigned topics, polled in round-robin order: each polled topic is
     * moved from the head to the tail of the list.
     */
    private final LinkedList<TopicPartition> m_topics = new LinkedList<>();

    //
    // Poll related state
    //

    private enum State {
        /** The consumer proxy can't poll the assigned topic readers **/
        DISABLED,

        /**
         * The consumer proxy can poll the assigned topic readers
         **/
        ENABLED,

        /**
         * The consumer proxy is shut down, not able to poll, and readers were
         * also closed.
         **/
        SHUTDOWN
    };

    /**
     * Current state of this proxy.
     */
    private volatile State m_state = State.DISABLED;

    /**
     * A callback to propagate poll results. Only non-null if there is an
     * ongoing poll request.
     */
    private volatile PollCallback m_cb;

    /**
     * The ongoing poll request.
     */
    private volatile PollRequest m_pollRequest;

    /**
     * The scheduled timeout of the ongoing poll, if any.
     */
    private volatile ScheduledFuture<?> m_timeout;

    /**
     * This is the accumulated polling result, both data and errors.
     */
    private volatile PollResult m_pollResult;

    /**
     * m_cb is non-null exactly while a poll is ongoing.
     */
    private boolean isPolling() {
        return m_cb != null;
    }

    /**
     * @return {@code true} if the current polling request can timeout.
     */
    private boolean canTimeout() {
        // canTimeout is called only during a poll, while a request is set.
        assert (m_pollRequest != null);
        return m_timeout == null &&
                m_pollRequest.getPollTimeout() != INFINITE_POLL_TIMEOUT;
    }

    /**
     * Id of the current poll, incremented on each poll request, so that
     * timeouts scheduled for earlier polls can be recognized as stale and
     * ignored.
     */
    private final AtomicLong m_pollId = new AtomicLong(0);

    static {
        /*
         * Read the polling defaults from system properties.
         */
        try {
            // Long.getLong and Integer.getInteger return the default when a property is missing or
            // not a number, so malformed values do not throw here.
            s_pollTimeout = Long.getLong(POLL_TIMEOUT_OPTION, POLL_TIMEOUT_DEFAULT);
            s_minBytes = Integer.getInteger(MIN_BYTES_OPTION, MIN_BYTES_DEFAULT);
            s_maxBytes = Integer.getInteger(MAX_BYTES_OPTION, MAX_BYTES_DEFAULT);
        } catch (Exception ex) {
            GaldeVo.crashLocalGaldeVo("Failed to read polling defaults", true, ex);
        }
    }

    public ConsumerProxy(String clientId, ThreadPoolExecutor es, boolean isCoordinated) {
        m_clientId = clientId;
        if (es == null) {
            throw new IllegalArgumentException("No executor");
        }
        m_es = es;
        m_isCoordinated = isCoordinated;

        if (exportLog.isDebugEnabled()) {
            // Long.MAX_VALUE is INFINITE_POLL_TIMEOUT.
            String sTimeout = m_defPollRequest.getPollTimeout() == Long.MAX_VALUE ? "infinite " :
                String.format("%sms", m_defPollRequest.getPollTimeout());
            exportLog.debug("Created ConsumerProxy with timeout: " + sTimeout +
                    ", min bytes: " + m_defPollRequest.getMinBytes() +
                    ", max bytes: " + m_defPollRequest.getMaxBytes());
        }

        /*
         * In case we inherit the poll defaults from the system properties, make sure
         * they are sane.
         */
        if (m_defPollRequest.getPollTimeout() == Long.MAX_VALUE &&
                m_defPollRequest.getMinBytes() > 1) {
            GaldeVo.crashLocalGaldeVo(
                    "ConsumerProxy uses an infinite timeout and a min bytes value " +
                            "> 1,  a polling request may never complete if polling less than minBytes.");
        }

        if (m_defPollRequest.getMaxBytes() < m_defPollRequest.getMinBytes()) {
            GaldeVo.crashLocalGaldeVo("Max bytes < min bytes.");
        }
    }

    public String getId() {
        return m_clientId;
    }

    public synchronized void enable() {
        // enable and disable only toggle between the two states. A repeated call trips the
        // assertion when assertions are enabled.
        assert (! isShutdown());
        assert (! isEnabled());
        m_state = State.ENABLED;
    }

    public synchronized void disable() {
        assert (! isShutdown());
        assert (isEnabled());
        m_state = State.DISABLED;
    }

    public synchronized void shutdown() {
        if (isShutdown()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("ConsumerProxy " + m_clientId + " is already shut down");
            }
            return;
        }
        m_state = State.SHUTDOWN;
        /*
         * If a poll is ongoing, finishing it unassigns the topics.
         */
        if (! isPolling()) {
            // If a poll is ongoing, the topics stay assigned until finishPoll runs.
            unassignAll();
        }
    }

    private synchronized boolean isEnabled() {
        return m_state == State.ENABLED;
    }

    public synchronized boolean isShutdown() {
        return m_state == State.SHUTDOWN;
    }

    public boolean isCoordinated() {
        return m_isCoordinated;
    }

    public void setExecutor(ThreadPoolExecutor es) {
        // Tasks already rejected by the previous executor are retried on this one by tryExecute.
        m_es = es;
    }

    /**
     * Try to run the given runnable on the current executor. If the executor
     * rejects it and was not replaced in the meantime, the ongoing poll is
     * failed.
     *
     * @param runnable
     *            Attempt to run given runnable
     */
    private void tryExecute(Runnable runnable) {
        /*
         * Read the executor once, so a concurrent replacement can be detected
         * on rejection.
         */
        ThreadPoolExecutor es = m_es;
        try {
            es.execute(runnable);
        } catch (RejectedExecutionException ex) {
            // A rejection from an executor that has since been replaced is retried on the current
            // one. The poll is failed only when the executor that rejected is still the current
            // one.
            if (es != m_es) {
                /*
                 * The executor was replaced, retry with the new one.
                 */
                tryExecute(runnable);
            }
            else {
                /*
                 * The runnable will not be executed, fail the current poll operation.
                 */
                failPoll(ex);
            }
        }
    }

    private void failPoll(Throwable t) {
        PollCallback cb = null;
        synchronized (this) {
            /*
             * There is no poll in progress, nothing to fail.
             */
            if (m_cb == null) {
                assert(m_pollResult == null);
                return;
            }

            /*
             * Fail the ongoing poll and discard all associated state.
             */
            cb = m_cb;
            finishPoll(true);

            // After shutdown the error is not reported to the callback. finishPoll has already
            // unassigned the topics.
            if (isShutdown()) {
                /*
                 * Don't allow any further processing.
                 */
                return;
            }
        }

        try {
            /*
             * Report the error to the current callback.
             */
            if (cb != null) {
                // The callback is invoked after the lock is released, so the proxy is not locked
                // while callback code runs.
                cb.onPollCompleted(null, t);
            }
        } catch (Exception ex) {
            exportLog.error("Proxy " + m_clientId + " failed replying to a poll",
                    ex);
        }
    }

    /**
     * Discard the current polling result.
     */
    private synchronized void discardResult() {
        if (m_pollResult == null) {
            return;
        }
        // Only the blocks are released here. The map itself is dropped by finishPoll.
        for (PollPartitionResult ppResult : m_pollResult.values()) {
            if (ppResult.hasBlocks()) {
                /*
                 * Discard all blocks polled for this partition.
                 */
                ppResult.getBlocks().forEach(DBBPool.DBBDelegateContainer::discard);
            }
        }
    }

    public synchronized void setCoordinated(boolean isCoordinated) {
        assert (! isShutdown());
        m_isCoordinated = isCoordinated;
        // Existing readers are updated here. Readers opened later by assign take m_isCoordinated.
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.setCoordinated(m_isCoordinated);
        }
        if (exportLog.isDebugEnabled() && ! m_readers.isEmpty()) {
            exportLog.debug("Set " + m_readers.size() + " readers coordination to " + m_isCoordinated);
        }
    }

    private String getTopicReaderId(TopicPartition topic) {
        // A client id combined with a topic gives a reader id unique to this proxy and partition.
        return m_clientId + ":" + topic.toString();
    }

    /**
     *
     * @param topic
     *            the topic of the acknowledged block.
     * @param seq
     *            sequence number of the ACK'ed block.
     * @param commit
     *            commit value passed to the reader.
     * @param lastTimestamp
     *            timestamp of the acknowledged block.
     * @param commitTxnId
     *            txnId of the commit.
     * @param startTimestamp
     *            start timestamp passed to the reader.
     */
    public synchronized void ack(TopicPartition topic, long seq, long commit, long lastTimestamp,
            long commitTxnId, long startTimestamp) {
        // After shutdown acknowledgements are ignored. Before shutdown a topic that is not
        // assigned is an error.
        if (isShutdown()) {
            return;
        }
        E3ExportDataSourceReader reader = m_readers.get(topic);
        if (reader == null) {
            throw new IllegalArgumentException("No reader for topic " + topic);
        }
        reader.localAck(seq, commit, lastTimestamp, commitTxnId, startTimestamp);
    }

    /**
     *
     * @param topic
     *            the topic of the acknowledged block
     * @param releaseSeqNo
     *            the sequence number of the acknowledged block
     * @param committedSeqNo
     *            the committed sequence number of the acknowledged block
     * @throws IOException
     */
    public synchronized void release(TopicPartition topic, long releaseSeqNo, long committedSeqNo) throws IOException {
        if (isShutdown()) {
            return;
        }
        E3ExportDataSourceReader reader = m_readers.get(topic);
        if (reader == null) {
            throw new IllegalArgumentException("No reader for topic " + topic);
        }
        reader.releaseBytes(releaseSeqNo, committedSeqNo);
    }

    public synchronized void rewind(TopicPartition topic, long seq) {
        if (isShutdown()) {
            return;
        }
        E3ExportDataSourceReader reader = m_readers.get(topic);
        if (reader == null) {
            throw new IllegalArgumentException("No reader for topic " + topic);
        }
        reader.rewind(seq);
    }

    public synchronized void assign(E3ExportDataSource source) throws IOException {
        assert(! isShutdown());

        TopicPartition topic = new TopicPartition(source.getTableName(), source.getPartitionId());

        if (isPolling()) {
            throw new IllegalStateException("Cannot assign " + topic +
                    " when consumer proxy " + m_clientId + " is polling");
        }
        if (m_readers.containsKey(topic)) {
            throw new IllegalStateException("Consumer proxy " + m_clientId +
                    " is already assigned to topic " + topic);
        }

        String readerId = getTopicReaderId(topic);

        // The reader is opened before any state changes, so an IOException from openForRead leaves
        // the proxy unchanged.
        E3ExportDataSourceReader reader = source.openForRead(readerId, m_isCoordinated, this);

        m_topics.addLast(topic);
        m_readers.put(topic, reader);
        /*
         * Add the topic to the default poll request, polling from the reader's
         * current position.
         */
        m_defPollRequest.addPartition(topic,
                new PollPartitionRequest(-1, m_defPollRequest.getMaxBytes()));

        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Consumer proxy " + m_clientId + " is assigned to " + topic);
        }
    }

    /**
     *
     * @param topic
     * @return The number of topics still assigned to this proxy, or -1 if the
     *         topic isn't assigned to this proxy.
     * @throws IOException
     */
    public synchronized int unassign(TopicPartition topic) throws IOException {
        return unassign(topic, true);
    }

    /**
     * Passing false allows unassigning while a poll is ongoing. The method returns -1 when the
     * topic is not assigned.
     */
    public synchronized int unassign(TopicPartition topic, boolean checkPoll) throws IOException {
        if (checkPoll && isPolling()) {
            throw new IllegalStateException("Cannot unassign " + topic +
                    " when consumer proxy " + m_clientId + " is polling");
        }
        E3ExportDataSourceReader reader = m_readers.remove(topic);
        if (reader == null) {
            return -1;
        }
        // The topic is removed from the poll rotation and the default request before the reader is
        // closed, so it is not polled again.
        m_topics.remove(topic);
        reader.close();
        m_defPollRequest.removePartition(topic);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Topic " + topic + " unassigned from consumer proxy " + m_clientId);
        }
        return m_topics.size();
    }

    public synchronized void unassignAll() {
        // This iterates a copy, because unassign modifies m_topics. A failure on one topic is
        // logged and the others are still unassigned.
        Set<TopicPartition> topics = getAssigned();
        for (TopicPartition topic : topics) {
            try {
                unassign(topic);
            } catch (Exception e) {
                exportLog.error("Failed to unassign topic " + topic +
                        " from from consumer proxy " + m_clientId, e);
            }
        }
    }

    public synchronized Set<TopicPartition> getAssigned() {
        // This returns a copy, so callers may iterate it while topics are being unassigned.
        Set<TopicPartition> topics = new HashSet<>();
        topics.addAll(m_topics);
        return topics;
    }

    /**
     * @param source
     * @return whether the topic partition of the given source is assigned to
     *         this proxy.
     */
    public synchronized boolean isAssigned(E3ExportDataSource source) {
        TopicPartition topic = new TopicPartition(source.getTableName(), source.getPartitionId());
        return isAssigned(topic);
    }

    public synchronized boolean isAssigned(TopicPartition topic) {
        return m_readers.containsKey(topic);
    }

    /*
     * Return whether the given topic is assigned to this proxy. Just checks if
     * any readers handle it, doesn't verify a particular partition id.
     */
    public synchronized boolean isAssigned(String topicName) {
        // This matches the topic name ignoring case, for any partition.
        return m_readers.keySet().stream().anyMatch(t -> topicName.equalsIgnoreCase(t.topic()));
    }

    public synchronized List<ExportStatsBase.ExportStatsRow> getStats(boolean interval, String targetName) {
        ArrayList<ExportStatsBase.ExportStatsRow> stats = new ArrayList<ExportStatsBase.ExportStatsRow>();
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            stats.add(reader.getExportStatsRow(interval, targetName));
        }
        return stats;
    }

    public synchronized Map<TopicPartition, Long> getLastReleasedSeqNos() {
        // Sequence numbers are read only between polls, while readers are not advancing.
        assert(! isPolling()) : m_clientId + " cannot read sequence numbers while polling";
        Map<TopicPartition, Long> lastReleasedSeqNos = new HashMap<>();
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            lastReleasedSeqNos.put(reader.getTopic(), reader.getLastReleasedSeqNo());
        }
        return lastReleasedSeqNos;
    }

    public synchronized void setLastReleasedSeqNo(TopicPartition topic, long seq) {
        assert(! isPolling()) : m_clientId + " cannot read sequence numbers while polling";
        assert (m_readers.containsKey(topic));
        // The reader's start is set to the number after the last released one. Releasing 41 starts
        // at 42.
        m_readers.get(topic).updateStartSeqNo(seq + 1);
    }

    public synchronized void poll(PollCallback cb) {
        poll(cb, m_defPollRequest, false);
    }

    public void poll(PollCallback cb, PollRequest rq, boolean validate) {

        Exception lastException = null;
        synchronized (this) {
            boolean wasPolling = isPolling();
            try {
                handlePollRequest(cb, rq, validate);
            }
            catch (Exception ex) {
                lastException = ex;
            } finally {
                // A failure of this poll clears its state and discards partial blocks; a rejected
                // reentrant poll leaves the ongoing poll untouched. The caller is told outside the lock.
                if (lastException != null && !wasPolling) {
                    finishPoll(true);
                }
            }
        }

        try {
            if (lastException != null) {
                // Only failures are reported here. Success is reported later by the executor task.
                cb.onPollCompleted(null, lastException);
            }
        }
        catch (Exception ex) {
            exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
        }
    }

    private void handlePollRequest(PollCallback cb, PollRequest rq, boolean validate) throws Exception {

        if (m_cb != null) {
            throw new IllegalStateException("Reentrant poll on " + m_clientId);
        }

        /*
         * Ignore poll if the proxy is shutdown, and unassign all topics.
         */
        if (isShutdown()) {
            exportLog.info(m_clientId + " ignoring poll() on shutdown");
            // A poll on a shut-down proxy returns without calling the callback. The topics are
            // unassigned here as well, in case shutdown happened during an earlier poll.
            m_cb = null;
            unassignAll();
            return;
        }

        /*
         * New poll id, so that timeouts of earlier polls are recognized as stale.
         */
        m_pollId.incrementAndGet();
        m_cb = cb;
        m_pollRequest = rq;
        m_pollResult = new PollResult();

        if (validate) {
            // Validation runs after m_pollResult is created, because it records unknown topics in
            // it.
            validateRequest();
        }
        // The first pass runs on the executor, so this method returns before any result is
        // delivered.
        runImmediatePoll("INITIAL");
    }

    /**
     * Validate the current polling request, initializing request results.
     */
    private void validateRequest() throws IllegalArgumentException {
        /*
         * Ensure that min and max bytes parameters are consistent with each other:
         * minimum cannot be larger than maximum.
         */
        if (m_pollRequest.getMaxBytes() < m_pollRequest.getMinBytes()) {
            throw new IllegalArgumentException("maxBytes (" + m_pollRequest.getMaxBytes() +
                    ") < minBytes (" + m_pollRequest.getMinBytes() + ")");
        }

        /*
         * An infinite timeout and a min bytes value > 1 are not compatible: the
         * polling operation may never be done.
         */
        if (m_pollRequest.getPollTimeout() == INFINITE_POLL_TIMEOUT &&
                m_pollRequest.getMinBytes() > 1) {
            throw new IllegalArgumentException("Poll request uses an infinite timeout and a min bytes value" +
                    " > 1,  this request may never complete if polling less than minBytes.");
        }

        /*
         * Mark requested topics that are not assigned as unknown, and sum the
         * max bytes of the assigned ones.
         */
        long maxPartitionBytes = 0;
        for (Map.Entry<TopicPartition, PollPartitionRequest> e :
            m_pollRequest.getPartitions().entrySet()) {

            TopicPartition topicP = e.getKey();
            PollPartitionRequest pprq = e.getValue();

            // Requested topics not assigned to this proxy are reported as UNKNOWN. Their max bytes
            // do not count toward reaching minBytes.
            if (!m_readers.keySet().contains(topicP)) {
                if (exportLog.isTraceEnabled()) {
                    exportLog.trace("Polling an unknown topic " + topicP + " on " + m_clientId);
                }
                PollPartitionResult prs = m_pollResult.get(topicP);
                if (prs == null) {
                    prs = new PollPartitionResult();
                    m_pollResult.put(topicP, prs);
                }
                prs.setStatus(PollStatus.UNKNOWN);
            } else {
                maxPartitionBytes += pprq.getMaxBytes();
            }
        }

        /*
         * Verify that the sum of the max bytes requested across partitions is enough
         * to meet the request minimum bytes.
         */
        if (maxPartitionBytes < m_pollRequest.getMinBytes()) {
            throw new IllegalArgumentException("max partition bytes (" + maxPartitionBytes +
                    ") < minBytes (" + m_pollRequest.getMinBytes() + ")");
        }
    }

    /**
     * Cancellation runs on the executor. It completes the poll with whatever has accumulated, even
     * below minBytes, and keeps the blocks.
     */
    public void cancelPoll() {
        tryExecute(new Runnable() {
            @Override
            public void run() {
                PollResult result = null;
                PollCallback cb = null;

                /*
                 * Complete the ongoing poll with whatever was polled so far.
                 */
                synchronized (ConsumerProxy.this) {
                    if (isShutdown()) {
                        // On shutdown the ongoing poll is discarded and no callback is invoked.
                        finishPoll(true);
                        return;
                    }

                    if (m_cb == null) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug("Ignoring spurious cancel poll on " +
                                m_clientId);
                        }
                        return;
                    }

                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("Running cancel poll on " + m_clientId);
                    }

                    result = m_pollResult;
                    cb = m_cb;
                    finishPoll(false);
                }

                try {
                    if (cb != null) {
                        assert(result != null);
                        cb.onPollCompleted(result, null);
                    }
                }
                catch (Exception ex) {
                    exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
                }
            }
        });
    }

    /**
     * Notification that new rows became available.
     *
     * @param startSeqNo
     *            First available sequence number
     * @param lastSeqNo
     *            Last available sequence number
     */
    @Override
    public void onData(long startSeqNo, long lastSeqNo) {
        /*
         * Poll again, asynchronously on the executor.
         */
        if (exportLog.isTraceEnabled()) {
            // Both bounds are inclusive: sequence numbers 10 to 14 give 5 tuples.
            long tupleCount = 1 + lastSeqNo - startSeqNo;
            exportLog.trace(tupleCount + " tuples have become available");
        }
        runImmediatePoll("ON DATA");
    }

    /**
     * Notification that polling can be resumed.
     */
    @Override
    public void resumePolling() {
        /*
         * Poll again, asynchronously on the executor.
         */
        runImmediatePoll("RESUME POLLING");
    }

    private void runImmediatePoll(String what) {

        tryExecute(new Runnable() {
            @Override
            public void run() {
                Throwable lastError = null;
                PollResult result = null;
                PollCallback cb = null;
                PollCallback blockedCb = null;

                /*
                 * Run the current poll immediately. The runnable goes through the
                 * executor to get around any potential reentrant poll calls.
                 */
                synchronized (ConsumerProxy.this) {
                    if (isShutdown()) {
                        finishPoll(true);
                        return;
                    }

                    /*
                     * Spurious calls are acceptable when no poll is in progress.
                     */
                    if (m_cb == null) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug("Ignoring spurious " + what + " poll on " +
                                m_clientId);
                        }
                        return;
                    }

                    // onPollResume is called even when the proxy is disabled and the poll is
                    // completed at once.
                    m_cb.onPollResume();
                    blockedCb = m_cb;

                    // A disabled proxy completes the ongoing poll with what has accumulated so
                    // far. The blocks are kept and go to the callback.
                    if (!isEnabled()) {
                        result = m_pollResult;
                        cb = m_cb;
                        finishPoll(false);
                    } else {
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("Running " + what + " poll on " + m_clientId);
                        }
                        try {
                            long byteCount = pollTopics();

                            // Enough bytes for this request, so the poll completes now. Otherwise
                            // it waits for a timeout or for more data.
                            if (byteCount >= m_pollRequest.getMinBytes()) {
                                if (exportLog.isTraceEnabled()) {
                                    exportLog.trace("Completed " + what + " poll on " + m_clientId + " with " +
                                        byteCount + " bytes");
                                }
                                result = m_pollResult;
                                cb = m_cb;
                                finishPoll(false);
                            } else if (canTimeout()) {
                                if (exportLog.isTraceEnabled()) {
                                    exportLog.trace("Run timeout on " + m_clientId + " with " +
                                            byteCount + " bytes");
                                }
                                runTimeout();
                            } else {
                                if (exportLog.isTraceEnabled()) {
                                    exportLog.trace("Wait for data on " + m_clientId + " with " +
                                            byteCount + " bytes");
                                }
                            }
                        } catch (Throwable t) {
                            lastError = t;
                            exportLog.error("Proxy " + m_clientId + " failed " + what + " polling readers",
                                lastError);
                            cb = m_cb;
                            result = null;
                            // The result is discarded on error, so the callback receives only the
                            // error.
                            finishPoll(true);
                        }
                    }
                }

                /*
                 * Report completion, or that the poll is blocked waiting for more data.
                 */
                try {
                    if (cb != null) {
                        cb.onPollCompleted(result, lastError);
                    } else {
                        // No completion took place, so the poll is still ongoing and its callback
                        // is told it is blocked waiting for data.
                        blockedCb.onPollBlocked();
                    }
                }
                catch (Exception ex) {
                    exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
                }
            }
        });
    }

    private void runTimeout() {
        if (m_timeout != null) {
            throw new IllegalStateException("Reentrant scheduling of timeout runner");
        }
        // The poll id is captured now so that a timeout firing after this poll completes and a new
        // one starts is recognized as stale.
        final long pollId = m_pollId.get();
        // m_timeout stays set until finishPoll, so canTimeout is false for the rest of this poll
        // and at most one timeout is scheduled per poll. The scheduled task only hands the
        // completion to m_es.
        m_timeout = s_timeoutExecutor.schedule(
            new Runnable() {
                @Override
                public void run() {
                    runTimeoutCompletion(pollId);
                }
            }, m_pollRequest.getPollTimeout(), TimeUnit.MILLISECONDS);
    }

    private void runTimeoutCompletion(final long expectedPollId) {

        tryExecute(new Runnable() {
            @Override
            public void run() {
                Throwable lastError = null;
                PollResult result = null;
                PollCallback cb = null;

                synchronized (ConsumerProxy.this) {
                    if (isShutdown()) {
                        finishPoll(true);
                        return;
                    }

                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("Timeout completion on " + m_clientId);
                    }

                    /*
                     * The poll already completed before the timeout fired.
                     */
                    if (m_cb == null) {
                        return;
                    }

                    /*
                     * A timeout scheduled for a previous poll operation is stale and
                     * ignored.
                     */
                    long curPollId = m_pollId.get();
                    // m_cb is non-null here, but it may belong to a newer poll than the one this
                    // timeout was scheduled for.
                    if (curPollId != expectedPollId) {
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("Proxy " + m_clientId + " ignoring stale timeout");
                        }
                        return;
                    }

                    m_cb.onPollResume();

                    if (!isEnabled()) {
                        result = m_pollResult;
                        cb = m_cb;
                        finishPoll(false);
                    } else {
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("Proxy " + m_clientId + " running timeout");
                        }
                        try {
                            // On timeout the poll completes after one more pass, whatever the byte
                            // count. Fewer than minBytes is an accepted result.
                            long byteCount = pollTopics();
                            result = m_pollResult;
                            cb = m_cb;

                            if (exportLog.isTraceEnabled()) {
                                exportLog.trace("Completed timeout poll on " + m_clientId + " with " +
                                    byteCount + " bytes");
                            }
                        } catch (Throwable t) {
                            lastError = t;
                            exportLog.error("Proxy " + m_clientId + " failed polling readers", lastError);
                            cb = m_cb;
                        } finally {
                            /*
                             * No matter what happened during the poll call, we are done.
                             */
                            if (lastError != null) {
                                result = null;
                            }
                            // The result is discarded only on error. Otherwise its blocks go to
                            // the callback.
                            finishPoll(lastError != null);
                        }
                    }
                }

                /*
                 * Report completion, if a poll was completed above.
                 */
                try {
                    if (cb != null) {
                        cb.onPollCompleted(result, lastError);
                    }
                }
                catch (Exception ex) {
                    exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
                }
            }
        });
    }

    /**
     * Clear the poll state after a poll operation completes, moving the proxy
     * to a non polling state. If the proxy is shut down, all topics are
     * unassigned.
     *
     * @param discardResult
     *            if {@code true}, discard the current polling result and release
     *            resources associated with in process polling blocks.
     */
    private void finishPoll(boolean discardResult) {

        // Blocks are discarded only when the result will not reach a callback. On a normal
        // completion the callback takes over the blocks.
        if (discardResult) {
            discardResult();
        }

        /*
         * Reset the polling request information.
         */
        m_cb = null;
        // Every caller holds the proxy lock when clearing this state. Clearing m_timeout lets the
        // next poll schedule its own timeout. A timeout still pending fails the poll id check.
        m_pollRequest = null;
        m_pollResult = null;
        m_timeout = null;

        // m_cb is reset before unassignAll runs. unassign refuses to run while a poll is ongoing,
        // so without the reset every topic would fail to unassign on shutdown.
        if (isShutdown()) {
            unassignAll();
        }
    }

    /**
     * Perform the actual topic polling, copying data into {@link #m_pollResult}.
     * Only topics included in the paritioned poll request are considered for
     * retrieval, skipping all others.
     * <p>
     * Topics are polled in a round robin fashion. Rounds over all topics are
     * repeated as long as a round added at least one block.
     * <p>
     * This method terminates as soon as any of the conditions below is met.
     * <ul>
     * <li>A round over all topics added no new blocks.</li>
     * <li>The maximum bytes of the poll request would be exceeded.</li>
     * </ul>
     *
     * @return The total number of bytes retrieved by this poll operation.
     */
    private long pollTopics() throws IOException {

        assert (m_pollResult != null);
        // Start from the bytes this request has already accumulated, so that minBytes and maxBytes
        // apply to the whole request. A poll that has already gathered 300 bytes and now polls 200
        // more reports 500.
        long byteCount = m_pollResult.getByteCount();
        LinkedList<TopicPartition> polledTopics = new LinkedList<>();
        if (m_topics.isEmpty()) {
            return byteCount;
        }

        try {
            boolean polledBlocks;
            // Each outer iteration is one round over every assigned topic. Rounds repeat only
            // while the last round admitted a block within both limits. Blocks admitted over a
            // limit, rewinds and skipped topics never start another round.
            do {
                polledBlocks = false;
                assert (polledTopics.isEmpty());
                do {
                    /*
                     * Poll the topic at the head of the list.
                     */
                    TopicPartition topic = m_topics.removeFirst();
                    polledTopics.addLast(topic);

                    /*
                     * Only bother about polling partitions that
                     * are a part of the current poll request.
                     */
                    PollPartitionRequest prq = m_pollRequest.getPollPartitionRequest(topic);
                    if (prq == null) {
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("skip polling unwanted partition" + topic);
                        }
                        /*
                         * Try the next topic
                         */
                        continue;
                    }

                    E3ExportDataSourceReader reader = m_readers.get(topic);
                    assert (reader != null);
                    // Per-partition results are created lazily. Partitions that were never polled
                    // have no entry, apart from the UNKNOWN entries added by validateRequest.
                    PollPartitionResult prs = m_pollResult.get(topic);
                    if (prs == null) {
                        prs = new PollPartitionResult();
                        m_pollResult.put(topic, prs);
                    }

                    long pollSeqNo = prq.getPollSeqNo();
                    // Seek only while the partition has no blocks in this result. After the first
                    // block, the reader's position follows the blocks already taken. A seq of -1
                    // means poll from wherever the reader is.
                    if (!prs.hasBlocks() && pollSeqNo != -1 && pollSeqNo != reader.getFirstUnpolledSeqNo()) {
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("seek reader: " + reader +
                                    " (status: " + prs.getStatus() +
                                    ") from position " + reader.getFirstUnpolledSeqNo() + " to " + pollSeqNo);
                        }
                        // When the reader can't seek, the partition is reported as CANT_SEEK and
                        // nothing is polled from it in this round.
                        if (!reader.seek(pollSeqNo)) {
                            prs.setStatus(PollStatus.CANT_SEEK);
                            continue;
                        }
                    }

                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("poll reader: " + reader +
                                " (status: " + prs.getStatus() + ")");
                    }
                    Pair<PollStatus, PollBlock> poll = reader.poll();
                    PollBlock block = poll.getSecond();
                    if (block != null) {
                        assert(poll.getFirst() == PollStatus.OK);
                        prs.setStatus(PollStatus.OK);
                        // A block was returned, so any earlier error status or gap for this
                        // partition no longer applies.
                        prs.setGap(null);

                        long curByteCount = byteCount+block.getByteCount();
                        long curPartitionByteCount = prs.getByteCount() + block.getByteCount();

                        /*
                         * Don't add the block if we exceeded the maximum bytes
                         * requested per partition. The exception is when there
                         * are no blocks yet for that topic, and the block alone
                         * is larger than that threshold: the block is then added
                         * for the client to consume it.
                         */
                        if (curPartitionByteCount > prq.getMaxBytes()) {
                            // Example with a partition max of 100: with 80 bytes held, a 30-byte
                            // block (110 total) is rewound. With nothing held yet, a 150-byte
                            // block falls through and is admitted alone.
                            if (prs.hasBlocks() || block.getByteCount() <= prq.getMaxBytes()) {
                                if (exportLog.isTraceEnabled()) {
                                    StringBuilder sb = new StringBuilder("Max bytes exceeded on partition (")
                                            .append(curPartitionByteCount)
                                            .append(" / ")
                                            .append(prq.getMaxBytes())
                                            .append("), rewind export block [")
                                            .append(block.getStartSeqNo()).append(", ")
                                            .append(block.getLastSeqNo()).append("]");
                                    exportLog.trace(sb);
                                }
                                /*
                                 * Rewind and discard this block. It will be
                                 * polled again on a later poll.
                                 */
                                block.discard();
                                // Rewind to the block's first sequence number so the same rows are
                                // returned by a later poll. The discarded buffer is not reused.
                                reader.rewind(block.getStartSeqNo());
                                continue;
                            }
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug("Export block [" + block.getStartSeqNo() + ", " +
                                        block.getLastSeqNo() + "], size " + block.getByteCount() +
                                        " bytes exceeds the requested max bytes per partition (" +
                                        prq.getMaxBytes() + ")");
                            }
                            /*
                             * No blocks yet for the partition: admit the
                             * oversized block so the partition doesn't starve.
                             */
                            prs.addBlock(block);
                            // An oversized first block bypasses the request-wide maxBytes check.
                            // It also does not set polledBlocks, so it alone does not trigger
                            // another round.
                            byteCount += block.getByteCount();
                            continue;
                        }

                        /*
                         * Poll byte allowance would be exceeded by this block:
                         * rewind the reader so it doesn't lose this block, and
                         * stop the poll operation here.
                         */
                        if (curByteCount > m_pollRequest.getMaxBytes()) {
                            /*
                             * The exception is a block larger than the total
                             * max bytes with no blocks yet for its partition.
                             */
                            if (!prs.hasBlocks() && block.getByteCount() > m_pollRequest.getMaxBytes()) {
                                // The block is admitted only when the partition holds nothing yet
                                // and the block alone exceeds the request maximum. Rewinding it
                                // would return the same block on every poll, and it could never be
                                // delivered.
                                exportLog.warn("Export block [" + block.getStartSeqNo() + ", " +
                                        block.getLastSeqNo() + "], size " + block.getByteCount() +
                                        " bytes exceeds the requested max bytes (" +
                                        m_pollRequest.getMaxBytes() + ")");
                                /*
                                 * Admit this block and stop.
                                 */
                                prs.addBlock(block);
                                byteCount += block.getByteCount();
                                // Returning mid-round leaves the unpolled topics at the head of
                                // m_topics. The finally block appends the polled ones after them,
                                // so the next poll starts where this one stopped.
                                return byteCount;
                            }
                            if (exportLog.isTraceEnabled()) {
                                StringBuilder sb = new StringBuilder("Max bytes exceeded (")
                                        .append(curByteCount)
                                        .append(" / ")
                                        .append(m_pollRequest.getMaxBytes())
                                        .append("), rewind export block [")
                                        .append(block.getStartSeqNo()).append(", ")
                                        .append(block.getLastSeqNo()).append("]");
                                exportLog.trace(sb);
                            }
                            block.discard();
                            // Rewinding keeps the block for a later poll. The topic is already in
                            // polledTopics and is restored by the finally block.
                            reader.rewind(block.getStartSeqNo());
                            return byteCount;
                        }

                        // Example with a request max of 1000: 700 bytes held plus a 250-byte block
                        // gives 950, which is admitted. A following 100-byte block (1050) is
                        // rewound and ends the poll.
                        prs.addBlock(block);
                        byteCount += block.getByteCount();
                        /*
                         * At least one block was added in this round, run
                         * another round over all topics.
                         */
                        polledBlocks = true;

                    } else if (poll.getFirst() != PollStatus.OK &&
                            !prs.hasBlocks()) {
                        /*
                         * No poll status errors are reported for a partition
                         * that already has polled blocks.
                         */
                        prs.setStatus(poll.getFirst());
                        // Error statuses are recorded only for a partition with no blocks, so data
                        // already polled is reported as OK. A GAP status also carries the reader's
                        // gap description.
                        if (prs.getStatus() == PollStatus.GAP) {
                            prs.setGap(reader.getGap());
                        }
                    }

                } while (!m_topics.isEmpty());

                /*
                 * Restore the polled topics, in polling order, for the next
                 * round.
                 */
                m_topics.addAll(polledTopics);
                // The list must be cleared here, or the finally block would append the same topics
                // a second time.
                polledTopics.clear();

            } while (polledBlocks);

        } finally {
            /*
             * Restore any topics polled in an interrupted round to the end of
             * the list.
             */
            m_topics.addAll(polledTopics);
            if (exportLog.isTraceEnabled()) {
                exportLog.trace("m_topics: " + m_topics);
            }
        }

        return byteCount;
    }

}
