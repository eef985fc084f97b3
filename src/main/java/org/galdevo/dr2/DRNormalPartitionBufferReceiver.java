/*
 * Receives DR binary-log buffers from one producer partition, filters them for idempotency and
 * replays their logical stored procedures (lsps) on the local cluster, acking the producer once
 * results are applied and, when tracked, durable. preprocessBuffer gates each buffer with a permit
 * and the idempotency filter and records how many responses the buffer still awaits.
 * replicateFromInvocation keeps SP and MP work in order, holding a change of type in a pending
 * deque until all in-flight work drains. rateLimitNextLsp numbers each lsp and dispatches it
 * through a per-consumer-partition rate limiter. processClientResponse checks response order and
 * moves applied lsps to completed queues, and advanceAckPointIfPossible and sendAck merge durable
 * completions, retire buffers and release permits. Callbacks from other threads hand their work to
 * submitTask rather than touching fields directly.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.voltcore.logging.Level;
import org.voltcore.utils.Pair;
import org.galdevo.ClientResponseImpl;
import org.galdevo.CommandLog;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRIdempotencyResult;
import org.galdevo.DRLogSegmentId;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.SpScheduler;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.utils.MiscUtils;

/**
 * Besides applying buffers, this receiver listens for command-log durability of unique ids and
 * reports applied buffers, so that acks can wait until local work is durable.
 */
public class DRNormalPartitionBufferReceiver extends AbstractDRPartitionBufferReceiver implements SpScheduler.DurableUniqueIdListener,
        DRNormalBufferReceiver.DRAppliedBufferTracker {

    /**
     * Stays null until trackers are built from snapshot state or from a DR_STREAM_START event;
     * hasReceivedStreamStartUnsafe and getLastSeenDRIdUnsafe treat null as no stream start yet.
     */
    DRIdempotencyFilter m_idempotencyFilter;

    /**
     * Both durable ids are -1 while a durability listener is registered and no notification has
     * arrived yet. They are set to Long.MAX_VALUE when durability is not tracked, so
     * isAlreadyDurable accepts every applied transaction.
     */
    private long m_lastDurableSpUniqueId = -1L;
    private long m_lastDurableMpUniqueId = -1L;

    /**
     * Starts at Long.MIN_VALUE so the first MP result passes the increasing-order assert in
     * processClientResponse; it goes with every MP task message and with the leader-promotion
     * notice to the MP coordinator.
     */
    private long m_lastExecutedMpUniqueId = Long.MIN_VALUE;

    /**
     * Row count and latency sum build up from successful responses between acks;
     * averageRowLatencyNanos reads them and resets both to zero.
     */
    private long m_rowCountSinceLastAck = 0L;
    private long m_totalLatencyNanosSinceLastAck = 0L;

    /**
     * Enqueued on every buffer that breaks contiguity and after every ack, but it runs only once
     * no received buffer is left unacked.
     */
    private final ReceiverTaskWithIdentity m_reportGapTask;
    /**
     * Source host of the latest non-contiguous buffer, or null once the filter reports the stream
     * contiguous again.
     */
    private String m_gapFromHost = null;
    /**
     * Host named in the last gap report, so that repeated buffers from the same host do not report
     * the gap again.
     */
    private String m_hostWithLastReportedGap = null;

    /**
     * Permits are taken per accepted buffer and returned on filtering or when the fully answered
     * buffer is acked.
     */
    private int m_numBuffersUsed;
    /**
     * Set when a buffer is refused for lack of a permit; while set, acks count toward
     * resubscribing the partition.
     */
    private boolean m_hasDroppedBuffers;
    /**
     * Permits released by acks since buffers were dropped; reset to zero after a resubscribe or a
     * receiver reset.
     */
    private int m_countReleasedForSubscribe;

    /**
     * Keyed by buffer end DR id, each value holds the buffer's start DR id and the count of lsp
     * responses still awaited. For example, a buffer spanning ids 11 to 20 with three lsps is
     * stored as 20 -> (11, 3). sendAck retires it only once its count is zero and the ack covers
     * 20.
     */
    private final NavigableMap<Long, Map.Entry<Long, Integer>> m_bufferClientResponseCounter = new TreeMap<>();

    /**
     * Guards against registering or unregistering the durability listener twice.
     */
    boolean m_registeredDurabilityUniqueIdListener = false;

    //Transactions that need to transition between SP/MP are separated from regular SP txns and maintained here.
    private final Deque<LogicalStoredProcedure> m_pendingLogicalStoredProcedures = new LinkedList<>();

    /**
     * Fixed at construction; it sizes the log-id array that rateLimitNextLsp builds for each MP
     * lsp.
     */
    private final int m_consumerPartitionCount;
    /**
     * Type of the lsps now being dispatched; an lsp of the other type has to wait in the pending
     * deque until all in-flight work drains.
     */
    private LSPType m_currentTxnType;
    /**
     * One limiter per consumer partition id from 0 to count-1, plus one under
     * MpInitiator.MP_INIT_PID for MP lsps.
     */
    private final Map<Integer, DRQueueRateLimiter<LogicalStoredProcedure>> m_rateLimitQueues = new HashMap<>();
    /**
     * Last log id handed out per consumer partition; each new lsp takes the previous value plus
     * one.
     */
    private final Map<Integer, Long> m_previousInvocationLogIds = new HashMap<>();
    /**
     * Consumer partition of the most recently numbered SP lsp, exposed through
     * getLastSpLSPConsumerPartitionId.
     */
    private int m_lastSpLSPConsumerPartitionId = 0;

    /**
     * Serialized catalog commands from the latest CATALOG_UPDATE event; while null,
     * checkCatalogMatch returns false without comparing.
     */
    private String m_remoteCatalogCommands = null;

    //Process remote swap table event to coordinate swap across clusters.
    private LogicalStoredProcedure m_remoteSwapTableEvent = null;
    /**
     * Table pairs named by the held remote swap event, compared by equality against the tables of
     * a local swap.
     */
    private Set<Pair<String, Long>> m_remoteSwappedTables = null;
    /**
     * End DR id of a swap lsp whose applied response clears the dispatcher's record of the last
     * local swap; -1 means none is pending.
     */
    private long m_remoteSwapTableEventDRId = -1L;

    //Process DR reset messages that are coming on MP txn stream. These message must be fenced for all previous
    // transactions to be executed before the partition can be reset.
    private RetryableReceiverTask m_resetTask;
    private LogicalStoredProcedure m_resetEvent;

    //Number of producer partitions to this partition.
    private int m_producerPartitionCount;

    /**
     * The hashinator and the partition keys derived from it are replaced together when a response
     * reports mispartitioning.
     */
    private TheHashinator m_hashinator;
    private Map<Integer, byte[]> m_partitionKeys;

    /**
     * Log ids of the last applied lsp per consumer partition; resetReceiver copies them back into
     * m_previousInvocationLogIds so that resent work is numbered from the last applied point.
     */
    private final Map<Integer, Long> m_lastExecutedInvocationLogIds = new HashMap<>();
    /**
     * Merges the tracker of every successfully applied lsp; resetReceiver builds a new idempotency
     * filter from it, so buffers after the last applied lsp are accepted again.
     */
    private DRConsumerDrIdTracker m_appliedInvocationTracker = null;

    /**
     * Completed once, in checkIfShutdownIsComplete, and returned by every shutdown call.
     */
    private final CompletableFuture<Void> m_shutdownFuture = new CompletableFuture<>();
    /**
     * Volatile because shutdown() reads it on the caller's thread. transitionToHigherState only
     * moves it to a later ordinal; only resetReceiver puts it back to RUNNING, and
     * checkIfShutdownIsComplete sets SHUTDOWN.
     */
    private volatile State m_state = State.RUNNING;

    /**
     * Highest catalog version reported by table-hash-not-found responses; the stream unpauses only
     * once a local catalog update brings a higher version.
     */
    private int m_hashNotFoundCatVer = -1;
    private int m_localCatUpdateCatVer = -1;

    /**
     * Set when an elastic change shrinks the producer so that this partition id is past the new
     * count; data received later is logged and dropped.
     */
    private boolean m_streamEnded = false;


    /**
     * Builds the trackers from snapshot state if the dispatcher has any, picks the durability mode
     * and creates one rate limiter per consumer partition plus one for MP work.
     */
    DRNormalPartitionBufferReceiver(int producerPartitionId,
                                    int producerClusterId,
                                    int producerClusterPartitionCnt,
                                    DRConsumerStats stats,
                                    DRConsumerDispatcher dispatcher,
                                    TheHashinator hashinator) {
        super(producerPartitionId, producerClusterId, stats, dispatcher);

        m_hashinator = hashinator;
        // Partition keys are derived from the given hashinator and handed to the invocation
        // adapter with each SP lsp.
        m_partitionKeys = MiscUtils.getBinaryPartitionKeys(m_hashinator);

        m_producerPartitionCount = producerClusterPartitionCnt;

        // The dispatcher assigns an invocation adapter plus this receiver's index within it, and
        // both are passed back on every SP replicate call.
        Pair<DRInvocationAdapter, Integer> rslt = m_dispatcher.findAdapterForPartition(producerPartitionId, this);

        m_invocationAdapter = rslt.getFirst();
        m_adapterReceiverIndex = rslt.getSecond();

        if (log.isDebugEnabled()) {
            log.debug("Creating NormalPartitionBufferReceiver for " + m_logStr);
        }

        m_consumerPartitionCount = dispatcher.getConsumerPartitionCount();
        m_currentTxnType = LSPType.SP_LSP;
        // Initial ack point of the producer cluster, used unless snapshot state below supplies a
        // real one.
        m_lastAckedDRId = DRLogSegmentId.makeInitialAckDRId(m_producerClusterId);

        Pair<DRLogSegmentId, Long[]> snapshotState = dispatcher.getSiteStateFromSnapshot(producerPartitionId);
        // With no snapshot state this does nothing, leaving the tracker and filter null until
        // DR_STREAM_START arrives.
        initializeLastDRIdsAndTrackers(snapshotState);

        // Registers for durability notifications only for a homogeneous upstream with an
        // asynchronous command log; otherwise durable ids become Long.MAX_VALUE.
        setHetergenousMode(m_dispatcher.isUpstreamHeterogeneous());

        m_reportGapTask = new ReceiverTaskWithIdentity() {
            @Override
            boolean preconditions() {
                // Report only a gap from a host not yet reported, and only once all received buffers are acked.
                return (m_gapFromHost != null
                && ! m_gapFromHost.equals(m_hostWithLastReportedGap)
                && !hasUnackedBuffersUnsafe());
            }

            @Override
            void executeImpl() {
                // Reports the gap as starting at the DR id just after the last acked one.
                m_dispatcher.reportBufferStreamGap(m_producerPartitionId, m_lastAckedDRId + 1);
                m_hostWithLastReportedGap = m_gapFromHost;
            }
        };

        // System properties tune the limiters; with no property, each consumer partition allows
        // one lsp in flight.
        int maxInFlight = Integer.getInteger("DRCONSUMER_MAX_IN_FLIGHT_BUFFERS", 1);

        // default threshold is 75% of the smaller of Integer.MAX_VALUE
        // and the stream reader overflow threshold
        int defaultCriticalMassThreshold = (int)(0.75 * Math.min(Integer.MAX_VALUE, DRBinaryLogPartitionStreamReader.OVERFLOW_THRESHOLD));

        // Byte threshold for each limiter, defaulting to three quarters of the smaller of
        // Integer.MAX_VALUE and the stream reader's overflow threshold.
        int criticalMassThreshold = Integer.getInteger("DRCONSUMER_CRITICAL_MASS_BYTES",defaultCriticalMassThreshold);
        int targetDrainWhenCriticalSeconds = Integer.getInteger("DRCONSUMER_DRAIN_WHEN_CRITICAL_SECONDS",300);
        int historicalAverageScaleSeconds = Integer.getInteger("DRCONSUMER_HISTORICAL_SCALE_SECONDS",300);

        // Consumer partition ids 0 to count-1 each get their own limiter, so a slow partition does
        // not hold back the others' queues.
        for (int ii=0; ii < m_dispatcher.getConsumerPartitionCount(); ii++) {
            DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue
                    = new DRQueueRateLimiter<>(
                            maxInFlight,
                            criticalMassThreshold,
                            targetDrainWhenCriticalSeconds,
                            historicalAverageScaleSeconds,
                            new DRQueueRateLimiter.Scale<LogicalStoredProcedure>() {
                                @Override
                                public int weigh(LogicalStoredProcedure lsp, long submissionTime) {
                                    // Weighing an lsp stamps it with its submission time, which
                                    // getSubmissionTime reads back; the weight is the byte
                                    // capacity of its binary log.
                                    assert lsp != null;
                                    lsp.m_submissionTime = submissionTime;
                                    return lsp.getBinaryLog().capacity();
                                }

                                @Override
                                public long getSubmissionTime(LogicalStoredProcedure lsp) {
                                    return lsp.m_submissionTime;
                                }
                            },
                            "DRPartitionBufferReceiver " + m_logStr + "/" + ii,
                            log);
            m_rateLimitQueues.put(ii, rateLimitQueue);
        }

        //Each SP has rateLimits for each partition +1 for the MP rate limit.
        DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue
                = new DRQueueRateLimiter<>(
                        maxInFlight * 10,
                        criticalMassThreshold,
                        targetDrainWhenCriticalSeconds,
                        historicalAverageScaleSeconds,
                        new DRQueueRateLimiter.Scale<LogicalStoredProcedure>() {
                            @Override
                            public int weigh(LogicalStoredProcedure lsp, long submissionTime) {
                                assert lsp != null;
                                lsp.m_submissionTime = submissionTime;
                                return lsp.getBinaryLog().capacity();
                            }

                            @Override
                            public long getSubmissionTime(LogicalStoredProcedure lsp) {
                                return lsp.m_submissionTime;
                            }
                        },
                        "DRPartitionBufferReceiver " + m_logStr + "/" + MpInitiator.MP_INIT_PID,
                        log);

        // The MP limiter allows ten times as many lsps in flight as each SP limiter, for example
        // 10 under the default of 1.
        m_rateLimitQueues.put(MpInitiator.MP_INIT_PID, rateLimitQueue);
    }

    /**
     * Rejects a null buffer or one from another producer partition before the base class queues
     * it.
     */
    @Override
    public void offer(InvocationBuffer ib) {
        Preconditions.checkNotNull(ib);
        Preconditions.checkArgument(ib.partitionId() == m_producerPartitionId);

        super.offer(ib);
    }

    /**
     * A null snapshot state leaves everything untouched; otherwise it sets the ack point, the
     * per-partition log ids, both trackers and the idempotency filter together.
     */
    private void initializeLastDRIdsAndTrackers(Pair<DRLogSegmentId, Long[]> snapshotState) {
        if (snapshotState != null) {
            DRLogSegmentId lastAckedId = snapshotState.getFirst();

            long lastAckPoint;
            // An empty DR id means nothing was acked yet, so the producer cluster's initial ack id
            // is used instead.
            if (DRLogSegmentId.isEmptyDRId(lastAckedId.drId)) {
                lastAckPoint = DRLogSegmentId.makeInitialAckDRId(m_producerClusterId);
            } else {
                lastAckPoint = lastAckedId.drId;
            }
            m_lastAckedDRId = lastAckPoint;

            Long[] initialLogIds = snapshotState.getSecond();
            // initialLogIds must hold at least one entry per consumer partition, indexed by
            // partition id.
            for (int ii = 0; ii < m_dispatcher.getConsumerPartitionCount(); ii++) {
                m_previousInvocationLogIds.put(ii, initialLogIds[ii]);
            }

            // The applied tracker starts as a copy of the buffer tracker, and the filter is built
            // over m_tracker itself, so merges into m_tracker change what the filter sees.
            m_tracker = DRConsumerDrIdTracker.createBufferReceiverTracker(lastAckPoint,
                    lastAckedId.spUniqueId, lastAckedId.mpUniqueId, m_producerPartitionId);
            m_appliedInvocationTracker = new DRConsumerDrIdTracker(m_tracker);
            m_idempotencyFilter = m_dispatcher.constructIdempotencyFilter(this, m_tracker);
        }
    }

    public TheHashinator getHashinator() {
        return m_hashinator;
    }

    /**
     * Only the first call gets past the state check; later calls return at once.
     */
    private void shutdownInline() {
        if (!transitionToHigherState(State.SHUTTING_DOWN)) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Shutting down normal partition buffer receiver for PC" + m_producerClusterId +
                    "P" + m_producerPartitionId);
        }

        checkIfShutdownIsComplete();
    }

    /**
     * Finishes only when pending, rate-limit and in-progress queues are empty, MP queues excepted;
     * completeInProgressProcedure calls this after each response so shutdown completes when the
     * last one drains.
     */
    private void checkIfShutdownIsComplete() {
        if (m_state == State.SHUTTING_DOWN && isQueueDrained(false, true)) {
            unregisterDurabilityUniqueIdListener();
            m_dispatcher.removeAdapterForPartition(m_producerPartitionId, this);
            super.shutdownInternal(false);

            m_state = State.SHUTDOWN;
            m_shutdownFuture.complete(null);
        }
    }

    /**
     * Synchronized so that concurrent callers share one state check; the actual shutdown runs on
     * the receiver's executor, and every caller gets the same future.
     */
    @Override
    public synchronized CompletableFuture<Void> shutdown() {
        if (m_state.ordinal() < State.SHUTTING_DOWN.ordinal()) {
            try {
                m_es.submit(this::shutdownInline);
            } catch (RejectedExecutionException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to submit shutdown task. Executor already shutdown: " + m_state);
                }
            }
        }

        return m_shutdownFuture;
    }

    /**
     * Replaces both trackers with copies of the restored producer tracker and brings the ack
     * point, MP unique id, log ids, stats and filter in line with it.
     */
    @Override
    public Future<?> restoreLastAppliedTracker(DRDispatcherAdapter.PerProducerTrackerData perProducerTracker) {
        return submitTask(new ReceiverTask() {
            @Override
            public void execute() {
                assert(perProducerTracker.m_tracker != null);
                m_tracker = new DRConsumerDrIdTracker(perProducerTracker.m_tracker);
                m_appliedInvocationTracker = new DRConsumerDrIdTracker(perProducerTracker.m_tracker);

                //Initial tracker is an empty tracker with just a safe point markers.
                if (DRLogSegmentId.isEmptyDRId(m_tracker.getSafePointDrId())) {
                    // Covers the range from just past the empty safe point up to the initial ack
                    // id, so the tracker's safe point becomes the cluster's initial ack point.
                    m_tracker.addRange(
                            m_tracker.getSafePointDrId() + 1,
                            DRLogSegmentId.makeInitialAckDRId(m_producerClusterId));
                }
                m_lastAckedDRId = m_tracker.getSafePointDrId();
                m_lastExecutedMpUniqueId = m_tracker.getLastMpUniqueId();
                // The restored last-sent log ids seed both the next numbering and the rewind point
                // used by resetReceiver.
                m_previousInvocationLogIds.putAll(perProducerTracker.m_lastSentLogIds);

                m_lastExecutedInvocationLogIds.putAll(perProducerTracker.m_lastSentLogIds);

                m_partitionStats.reportAppliedLogSegment(m_tracker.getLastSpUniqueId(), m_tracker.getLastMpUniqueId());
                m_idempotencyFilter.notifyOfLastAppliedLogSegment(m_tracker);
            }
        });
    }

    /**
     * One permit per accepted buffer, up to the dispatcher's per-partition limit; at the limit the
     * buffer is refused and the drop is remembered for resubscribing later.
     */
    private boolean acquireBufferPermit() {
        if (m_numBuffersUsed >= m_dispatcher.getPerPartitionDRBufferLimit()) {
            m_hasDroppedBuffers = true;
            if (log.isInfoEnabled()) {
                log.rateLimitedLog(60, Level.INFO, null, "DR consumer buffer queue for " + m_logStr + " is full. " +
                        "Buffers will be processed once the queue starts to drain");
            }
            return false;
        } else {
            m_numBuffersUsed++;
            return true;
        }
    }

    /**
     * Only releases coming from acks count toward resubscribing; releases for filtered buffers
     * just lower the count in use.
     */
    private void releaseBufferPermits(int numBuffers, boolean fromAck) {
        m_numBuffersUsed -= numBuffers;
        assert (m_numBuffersUsed >= 0);

        /*
         * Only a successful ack from the network can allow a partition to be resubscribed. Transaction
         * completion cannot trigger this.
         */
        if (fromAck && m_hasDroppedBuffers) {
            m_countReleasedForSubscribe += numBuffers;
            // For example, with a threshold of 3 and a limit of 10, acks releasing 2 and then 1
            // buffer reach 3, and the partition is resubscribed if fewer than 10 permits are in
            // use.
            if (m_countReleasedForSubscribe >= m_dispatcher.getPartitionResubscribeThreshold() &&
                    m_dispatcher.getPerPartitionDRBufferLimit() > m_numBuffersUsed) {
                m_dispatcher.subscribeToPartition(m_producerPartitionId);
                m_countReleasedForSubscribe = 0;
                m_hasDroppedBuffers = false;
                if (log.isInfoEnabled()) {
                    log.rateLimitedLog(60,  Level.INFO, null, "DR consumer buffer queue for " + m_logStr
                            + " has freed up space. DR buffers for this partition will be processed again");
                }
            }
        }
    }

    /**
     * Refuses buffers while the receiver is not RUNNING or a swap or reset event is being held. It
     * throws for a poison pill and ignores snapshot sync buffers, and only then spends a permit.
     */
    private boolean shouldProcessBuffer(InvocationBuffer ib) throws DRConsumerException {
        if (m_state != State.RUNNING || m_remoteSwapTableEvent != null || m_resetEvent != null) {
            return false;
        }

        // Received stats are updated before the snapshot-sync check, so ignored sync buffers are
        // still counted.
        m_partitionStats.reportReceivedLogSegment(ib.endSpUniqueId(), ib.endMpUniqueId());

        if (ib.isSnapshotSyncBuffer()) {
            log.warn("Received sync snapshot buffer after snapshot completion from " + m_logStr + ". It will be ignored.");
            return false;
        }

        if (ib.isEventBuffer()) {
            // An event buffer carries a single DR id, so its start and end are equal.
            assert(ib.startDRId() == ib.endDRId());
            if (ib.event().m_type == ExecutionEngine.EventType.POISON_PILL) {
                throw new DRConsumerException(((DRPoisonPillEvent) ib.event()).m_poisonPillCause, true);
            }
        }

        return acquireBufferPermit();
    }

    /**
     * Turns durability notifications off if they are on; used both when leaving homogeneous mode
     * and during shutdown.
     */
    private void unregisterDurabilityUniqueIdListener() {
        if (m_registeredDurabilityUniqueIdListener) {
            GaldeVo.instance().configureDurabilityUniqueIdListener(m_producerPartitionId, this, false);
            m_registeredDurabilityUniqueIdListener = false;
        }
    }

    /**
     * In homogeneous mode with an asynchronous command log, acks wait for durability
     * notifications. In every other case durable ids are set to Long.MAX_VALUE, so applied work is
     * ackable at once.
     */
    private void setHetergenousMode(boolean heterogenousMode) {
        m_heterogeneousMode = heterogenousMode;

        if (!m_heterogeneousMode) {
            if (m_registeredDurabilityUniqueIdListener) {
                // no need to be done it twice
                return;
            }

            // A synchronous command log, or none at all, means nothing needs to wait, which is why
            // only the asynchronous case registers.
            CommandLog commandLog = GaldeVo.instance().getCommandLog();
            if (commandLog.isEnabled() && !commandLog.isSynchronous()) {
                GaldeVo.instance().configureDurabilityUniqueIdListener(m_producerPartitionId, this, true);
                // reset the last durable transaction uniqueIds so we start tracking it only after
                // registration
                m_lastDurableSpUniqueId = -1L;
                m_lastDurableMpUniqueId = -1L;
                m_registeredDurabilityUniqueIdListener = true;
                return;
            }
        }

        // Reached in heterogeneous mode, or when no asynchronous command log is on.
        unregisterDurabilityUniqueIdListener();

        // always allow ack-ing using Long.MAX_VALUE when not trying for durability
        m_lastDurableSpUniqueId = Long.MAX_VALUE;
        m_lastDurableMpUniqueId = Long.MAX_VALUE;
    }

    /**
     * Returns null for a buffer that is refused, filtered out or ignored, and otherwise returns
     * the lsps to replicate after recording the buffer's response count and handling any in-band
     * event.
     */
    @Override
    List<LogicalStoredProcedure> preprocessBuffer(InvocationBuffer ib) throws DRConsumerException, IOException {

        if (!shouldProcessBuffer(ib)) {
            return null;
        }

        // Before the trackers exist, only a DR_STREAM_START event can start the stream; other data
        // is unrecoverable, and other events are acked and dropped.
        if (m_idempotencyFilter == null) {
            if (!ib.isEventBuffer()) {
                m_dispatcher.unrecoverable(new DRConsumerException("Received binary log data " + ib + " from "
                        + m_logStr + " before expected DR_STREAM_START event"));
                releaseBufferPermits(1, false);
                return null;
            }

            if (ib.event().m_type != ExecutionEngine.EventType.DR_STREAM_START) {
                if (log.isDebugEnabled()) {
                    log.debug("Received " + ib.event().m_type + " event before DR_STREAM_START from " + m_logStr +
                            ". Ignoring it.");
                }

                // A row count of 1 goes with this ack. sendAck moves m_lastAckedDRId to the
                // event's id, and the dispatcher is acked only if finished buffers are already
                // recorded.
                m_rowCountSinceLastAck = 1L;
                releaseBufferPermits(1, false);
                sendAck(ib.endDRId());
                return null;
            }
            long startSeqNum = DRLogSegmentId.getSequenceNumberFromDRId(ib.startDRId());
            int clusterId = DRLogSegmentId.getClusterIdFromDRId(ib.startDRId());

            // Sequence number 0 starts from the cluster's initial ack id; otherwise the tracker
            // starts one id below the stream start, so the start event itself is the next id
            // expected. For example, a start id one above X starts the tracker at X.
            long drId = (startSeqNum == 0) ? DRLogSegmentId.makeInitialAckDRId(clusterId) : (ib.startDRId() - 1);
            DRLogSegmentId segmentId = new DRLogSegmentId(drId, Long.MIN_VALUE, Long.MIN_VALUE);
            if (log.isDebugEnabled()) {
                log.debug("Received  DR_STREAM_START event from C" + clusterId + ", initialize trackers with:"
                        + segmentId);
            }

            int consumerPartitionCnt = m_dispatcher.getConsumerPartitionCount();
            Long[] logIds = new Long[consumerPartitionCnt];
            // Log ids start at 0 for every consumer partition, so the first lsp sent to each
            // partition gets 1.
            Arrays.fill(logIds, 0L);
            initializeLastDRIdsAndTrackers(Pair.of(segmentId, logIds));
        }

        // The filter returns null when nothing in the buffer is new; its contiguity decides
        // whether a gap is reported for this buffer's source host.
        List<LogicalStoredProcedure> logicalInvocations = m_idempotencyFilter.filterForIdempotency(ib);
        if (m_idempotencyFilter.isStreamContiguous()) {
            m_gapFromHost = null;
        } else {
            m_gapFromHost = ib.sourceHost();
            m_reportGapTask.enqueue();
        }

        if (logicalInvocations == null) {
            // A filtered-out buffer gives its permit back at once, not through an ack.
            releaseBufferPermits(1, false);
            return null;
        }

        if (m_streamEnded) {
            log.warn("Received data for " + m_logStr + " after its stream ended. Ignoring...");
            return null;
        }

        // Each buffer that passes is recorded with one pending response per lsp, even for an empty
        // list; handleInbandDREvent may then clear the list.
        m_bufferClientResponseCounter.put(ib.endDRId(), new AbstractMap.SimpleEntry<>(ib.startDRId(), logicalInvocations.size()));

        if (ib.isEventBuffer()) {
            handleInbandDREvent(ib.event(), logicalInvocations, ib.endDRId());
        }

        return logicalInvocations;
    }

    //This method is only called after the idempotency filter.
    private void handleInbandDREvent(DREvent event, List<LogicalStoredProcedure> eventInvocations, long endDRId) {
        // Each event type updates receiver state; swap and stream-end events hold their lsp back
        // instead of dispatching it with the buffer.
        switch (event.m_type) {
        case CATALOG_UPDATE:
            if (log.isDebugEnabled()) {
                LogicalStoredProcedure invocation = eventInvocations.get(0);
                log.debug("Receive catalog update event " + invocation.getTracker().toShortString() + " from "
                        + m_logStr);
            }
            DRCatalogUpdateEvent catalogUpdateEvent = (DRCatalogUpdateEvent) event;
            String remoteCatalogCommands = catalogUpdateEvent.serializedCatalogCommands();

            // The dispatcher's initial catalog commands are cleared, and the remote commands
            // carried by the event are checked against the local catalog, logging a warning on a
            // mismatch.
            m_dispatcher.clearInitialCatalogCommands();

            m_remoteCatalogCommands = remoteCatalogCommands;
            checkCatalogMatch(true);
            break;
        case DR_STREAM_START:
            break;
        case SWAP_TABLE:
            if (log.isDebugEnabled()) {
                LogicalStoredProcedure invocation = eventInvocations.get(0);
                log.debug("Receive swap table event " + invocation.getTracker().toShortString() + " from "
                        + m_logStr);
            }
            DRSwapTableEvent swapTableEvent = (DRSwapTableEvent)event;
            Set<Pair<String, Long>> remoteSwappedTables = swapTableEvent.getSwappedTables();
            Set<Pair<String, Long>> lastLocalSwappedTables = m_dispatcher.getLastLocalSwappedTables();

            //It is possible to get feedback of swap table, if there was an initiation on local cluster.
            if (lastLocalSwappedTables != null && lastLocalSwappedTables.equals(remoteSwappedTables)) {
                // The remote swap echoes a local swap, so the lsp is dispatched normally; when its
                // response comes back, the local swap record is cleared.
                m_remoteSwapTableEventDRId = eventInvocations.get(0).getTracker().getLastDrId();
                break;
            }

            //Set the lsp for remote swap table event. It will be executed once the matching local swap happens.
            m_remoteSwapTableEvent = eventInvocations.get(0);
            m_remoteSwappedTables = remoteSwappedTables;
            // Reads exactly two table names from the set, upper-cased only for the log message.
            Iterator<Pair<String, Long>> it = m_remoteSwappedTables.iterator();
            String tableA = it.next().getFirst().toUpperCase();
            String tableB = it.next().getFirst().toUpperCase();
            log.warn("Received unmatched remote swap table event for table " + tableA + " and table " + tableB);
            // Clearing the list keeps the held swap lsp from being dispatched now; swapLocalTables
            // dispatches it once a matching local swap happens.
            eventInvocations.clear();

            //If buffers are drained, mark that stream is paused. Otherwise let precondition
            //mark the IS_PAUSE flag as true.
            if (isQueueDrained(true, false)) {
                if (log.isDebugEnabled()) {
                    log.debug(m_logStr + " no buffer before SWAP_TABLE event, safe to switch IS_PAUSE flag.");
                }
                m_partitionStats.reportStreamIsPaused(true);
            }
            break;
        case DR_STREAM_END:
            // The reset lsp is held in m_resetEvent and sent by m_resetTask, whose precondition
            // waits until everything before the event is applied.
            final long resetEventDRId = endDRId;
            if (log.isDebugEnabled()) {
                LogicalStoredProcedure invocation = eventInvocations.get(0);
                log.debug("Receive DR_STREAM_END event " + invocation.getTracker().toShortString() + " from "
                        + m_logStr);
            }

            // find the event lsp and send message to all MP coordinators
            m_resetEvent = eventInvocations.get(0);
            m_resetTask = new RetryableReceiverTask() {
                @Override
                boolean preconditions() {
                    // Advancing the ack point first merges any durable completions, so the check
                    // sees the newest safe point.
                    long ackableDrId =  advanceAckPointIfPossible();
                    if (log.isDebugEnabled()) {
                        log.debug("DRId for DR_STREAM_END: " + resetEventDRId + " ackableDrId:" + ackableDrId);
                    }
                    // For a reset at DR id N, the task runs only once the safe point has reached
                    // exactly N-1.
                    return (ackableDrId == resetEventDRId - 1);
                }

                @Override
                void executeImpl() {
                    // The reset goes to the MP coordinator with the producer's partition count and
                    // the last executed MP unique id.
                    m_dispatcher.getMpCoordinator().sendMultipartTaskMessage(m_resetEvent,
                            m_producerPartitionId,
                            (short) m_resetEvent.getProducerPartitionCount(),
                            m_lastExecutedMpUniqueId);
                }
            };
            break;
        case DR_ELASTIC_CHANGE:
            DRElasticChangeEvent drElasticChangeEvent = (DRElasticChangeEvent)event;
            if (log.isDebugEnabled()) {
                log.debug("Receive DR_ELASTIC_CHANGE event, old partition count: " +
                        drElasticChangeEvent.getOldPartitionCount() + " new partition count: " +
                        drElasticChangeEvent.getNewPartitionCount() + " from " + m_logStr);
            }
            //The received event is expected to match the current view of topology.
            assert m_producerPartitionCount == drElasticChangeEvent.getOldPartitionCount();

            int oldCount = m_producerPartitionCount;
            m_producerPartitionCount = drElasticChangeEvent.getNewPartitionCount();

            // Example: shrinking from 8 to 4 ends partition 5 but not partition 2. The MP stream
            // never ends here.
            if (m_producerPartitionId != MpInitiator.MP_INIT_PID
                    && oldCount > m_producerPartitionCount && m_producerPartitionId >= m_producerPartitionCount) {
                //We wait for a reset message before this can be truely finished.
                m_streamEnded = true;
            }

            //Switch to heterogeneous mode after a partition count change.
            setHetergenousMode(true);
            break;
        case DR_ELASTIC_REBALANCE:
            if (log.isDebugEnabled()) {
                DRElasticRebalanceEvent drElasticRebalanceEvent = (DRElasticRebalanceEvent)event;
                log.debug("Receive DR_ELASTIC_REBALANCE event, source partition: " +
                        drElasticRebalanceEvent.getSrcPartition() + " destination partition: " +
                        drElasticRebalanceEvent.getDestPartition() + " rebalanceId: " +
                        drElasticRebalanceEvent.getRebalanceId() + " from " + m_logStr);
            }
            break;
        default:
            // Any other event type is logged at info level and otherwise ignored.
            assert(event.m_type == ExecutionEngine.EventType.NOT_A_EVENT);
            log.info("Received a dr event of unknown type(" + ((DRUnknownEvent) event).ordinal() +
                    ") during binary log replication from " + m_logStr);
            break;
        }
    }

    //Check for all queues pending lsps, inProgressQueues and (optionally) completedQueues if they are empty or not.
    private boolean isQueueDrained(boolean checkCompletedQueues, boolean skipMpQueues) {
        // Checks the pending deque, then the rate-limit queues, then the in-progress queues, and
        // the completed queues only if asked. skipMpQueues skips entries under MP_INIT_PID;
        // shutdown passes (false, true) and a receiver reset passes (false, false).
        if (!m_pendingLogicalStoredProcedures.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Pending queue not empty");
            }
            return false;
        }

        for (Map.Entry<Integer, DRQueueRateLimiter<LogicalStoredProcedure>> entry : m_rateLimitQueues.entrySet()) {
            if (skipMpQueues && entry.getKey() == MpInitiator.MP_INIT_PID) {
                continue;
            }

            if (!entry.getValue().isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("Rate limited queue not empty for: " + entry.getKey());
                }
                return false;
            }
        }

        for (Map.Entry<Integer, Queue<LogicalStoredProcedure>> entry : m_inProgressQueues.entrySet()) {
            if (skipMpQueues && entry.getKey() == MpInitiator.MP_INIT_PID) {
                continue;
            }

            if (!entry.getValue().isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("In progress queue not empty for: " + entry.getKey()
                            + ". First entry: " + entry.getValue().peek().getTracker());
                }
                return false;
            }
        }

        if (!checkCompletedQueues) {
            return true;
        }

        for (Map.Entry<Integer, Queue<ConsumerDRTrackingValues>> entry : m_completedQueues.entrySet()) {
            if (skipMpQueues && entry.getKey() == MpInitiator.MP_INIT_PID) {
                continue;
            }

            if (!entry.getValue().isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("Completed queue not empty for: " + entry.getKey());
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Sends every lsp the limiter releases. Each one joins the in-progress queue before it is
     * sent, so its response finds it at the head of that queue.
     */
    private void rateLimitedDispatch(DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue,
                                     int consumerPartitionId) {
        try {
            LogicalStoredProcedure lsp;
            while((lsp = rateLimitQueue.poll()) != null) {
                long safeAckPoint = m_tracker.getSafePointDrId();
                // Each lsp's tracker gets the current safe point as a single-id range before
                // sending.
                lsp.getTracker().addRange(safeAckPoint, safeAckPoint);
                m_inProgressQueues.get(consumerPartitionId).offer(lsp);
                sendToClientInterface(lsp);
            }
        } catch (DRConsumerException e) {
            // A send failure stops the loop and is reported to the dispatcher as unrecoverable.
            m_dispatcher.unrecoverable(e);
        }
    }

    //Always set lastSentLogId = previous+1.
    private void rateLimitNextLsp(LogicalStoredProcedure lsp) {
        int consumerPartitionId = lsp.getConsumerPartitionId();

        // An MP lsp takes the next log id on every consumer partition. Example: previous ids {0:
        // 4, 1: 7} give the MP lsp [5, 8], and a following SP lsp on partition 1 gets [9].
        if (consumerPartitionId == MpInitiator.MP_INIT_PID) {
            long[] allNextSendLogIds = new long[m_consumerPartitionCount];
            for(int ii = 0; ii < m_consumerPartitionCount; ii++) {
                Long nextLogId = m_previousInvocationLogIds.get(ii) + 1L;
                allNextSendLogIds[ii] = nextLogId;
                m_previousInvocationLogIds.put(ii, nextLogId);
            }
            lsp.setNextSendLogIds(allNextSendLogIds);
        } else {
            long[] oneNextSendLogId = new long[1];
            Long nextLogId = m_previousInvocationLogIds.get(consumerPartitionId) + 1L;
            oneNextSendLogId[0] = nextLogId;
            lsp.setNextSendLogIds(oneNextSendLogId);
            m_previousInvocationLogIds.put(consumerPartitionId, nextLogId);
            // Only SP lsps update the last SP consumer partition.
            m_lastSpLSPConsumerPartitionId = consumerPartitionId;
        }

        DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue = m_rateLimitQueues.get(consumerPartitionId);
        rateLimitQueue.offer(lsp);
        rateLimitedDispatch(rateLimitQueue, consumerPartitionId);
    }

    //All invocations are expected to be complete MP or SP lsp.
    @Override
    void replicateFromInvocation(List<LogicalStoredProcedure> invocations) {
        // An lsp of the current type goes straight to its limiter. A type change waits in the
        // pending deque, and so does everything after it, which keeps producer order.
        for (LogicalStoredProcedure lsp : invocations) {
            if (m_pendingLogicalStoredProcedures.isEmpty()) {
                if (m_currentTxnType != lsp.getType()) {
                    m_pendingLogicalStoredProcedures.add(lsp);
                    releasePendingOnCompletions();
                } else {
                    rateLimitNextLsp(lsp);
                }
            } else {
                m_pendingLogicalStoredProcedures.add(lsp);
            }
        }
    }

    /**
     * Does nothing until every in-progress queue and its matching limiter are empty. It then
     * switches the current type to the head of the pending deque and dispatches the run of lsps of
     * that type that follows.
     */
    private void releasePendingOnCompletions() {
        if (m_pendingLogicalStoredProcedures.isEmpty()) {
            return;
        }

        for (Map.Entry<Integer, Queue<LogicalStoredProcedure>> e : m_inProgressQueues.entrySet()) {
            if (!e.getValue().isEmpty()  || !m_rateLimitQueues.get(e.getKey()).isEmpty()) {
                return;
            }
        }

        assert(!m_pendingLogicalStoredProcedures.isEmpty());

        // The head always differs in type from the current one, since only a type change can start
        // the pending deque.
        LogicalStoredProcedure transitionTxns = m_pendingLogicalStoredProcedures.poll();
        assert(transitionTxns.getType() != m_currentTxnType);
        m_currentTxnType = transitionTxns.getType();

        rateLimitNextLsp(transitionTxns);
        // Stops at the next type change, which waits for another full drain.
        while(!m_pendingLogicalStoredProcedures.isEmpty()) {
            if (m_pendingLogicalStoredProcedures.peek().getType() != m_currentTxnType) {
                break;

            }
            transitionTxns = m_pendingLogicalStoredProcedures.poll();
            rateLimitNextLsp(transitionTxns);
        }
    }

    /**
     * Moves only to a later state by ordinal, so MISPARTITIONED can become TABLE_HASH_NOT_FOUND
     * but not the reverse. Every move drops pending lsps and empties every limiter, and a
     * table-hash move also pauses the stream.
     */
    private boolean transitionToHigherState(State state) {
        if (state.ordinal() > m_state.ordinal()) {
            m_state = state;

            //Any pending transactions waiting to be executed are not gonna be executed now.
            m_pendingLogicalStoredProcedures.clear();
            for (DRQueueRateLimiter<LogicalStoredProcedure> que : m_rateLimitQueues.values()) {
                que.reset();
            }

            if (m_state == State.TABLE_HASH_NOT_FOUND) {
                log.warn(m_logStr + ": Received binary log with schema that doesn't match local catalog. " +
                        "Pausing this DR stream. Please update local catalog to match remote catalog to unpause DR streams.");
                m_partitionStats.reportStreamIsPaused(true);
            }

            return true;
        }

        return false;
    }

    /**
     * Starts the same inline shutdown path, which completes once the queues drain.
     */
    @Override
    void prepareForReceiverShutdown() {
        shutdownInline();
    }

    /**
     * Runs only once the queues are drained. It clears buffer bookkeeping and permits, and
     * rebuilds the filter from the applied tracker and the log ids from the last applied ones, so
     * resent buffers start right after the last applied lsp. Resubscribing then asks the producer
     * to resend.
     */
    private void resetReceiver() {
        //Try to clear up all state and reset the streams for this partition
        //Tell upstream to resend stream.
        //Clear up the idempotency filter
        m_currentTxnType = LSPType.SP_LSP;
        m_lastSpLSPConsumerPartitionId = 0;
        m_gapFromHost = null;
        m_hostWithLastReportedGap = null;
        m_bufferClientResponseCounter.clear();
        m_countReleasedForSubscribe = 0;
        m_hasDroppedBuffers = false;
        m_numBuffersUsed = 0;

        m_idempotencyFilter = m_dispatcher.constructIdempotencyFilter(this, m_appliedInvocationTracker);
        m_previousInvocationLogIds.putAll(m_lastExecutedInvocationLogIds);

        m_state = State.RUNNING;
        m_dispatcher.subscribeToPartition(m_producerPartitionId);
    }

    /**
     * Handles the response for the head of the given consumer partition's in-progress queue: it
     * may throw on failure or on a response out of order, record a remote state change, or on
     * success advance buffer counts, completed queues and MP ordering.
     */
    @Override
    @SuppressWarnings("deprecation") // calls getResults() on a ClientResponse
    void processClientResponse(int consumerPartitionId, ClientResponseImpl clientResponse) throws DRConsumerException {
        Queue<LogicalStoredProcedure> targetQueue = m_inProgressQueues.get(consumerPartitionId);
        assert (targetQueue != null);
        LogicalStoredProcedure targetInvocation = targetQueue.peek();
        DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue = m_rateLimitQueues.get(consumerPartitionId);

        if (clientResponse.getStatus() == -7) {
            if (log.isTraceEnabled()) {
                log.trace("Consumer P" + consumerPartitionId +
                        " failed to deliver or get response for logical stored procedures " +
                        (targetInvocation == null ? "null" : targetInvocation.getTracker()) +
                        " from " + m_logStr);
            }
            //There is no state change here.
            return;
        } else if (clientResponse.getStatus() == -10
                   || clientResponse.getStatus() == -12) {
            // -10: mispartitioned, -12: DR table hash not found

            if (log.isTraceEnabled()) {
                log.trace("Consumer P" + consumerPartitionId
                        + (clientResponse.getStatus() == -10 ? " mispartitioned response " : " DR table hash not found ")
                        + (targetInvocation == null ? "null" : targetInvocation.getTracker())
                        + " from " + m_logStr);
            }

            if (clientResponse.getStatus() == -10) {
                // The mispartition response carries the new hashinator config, from which the
                // hashinator and partition keys are rebuilt before the receiver resets.
                Pair<Long, byte[]> hashinatorConfig = clientResponse.getMispartitionedResult();
                m_hashinator = (TheHashinator) TheHashinator.updateHashinator(TheHashinator.getConfiguredHashinatorClass(),
                        hashinatorConfig.getFirst(),
                        hashinatorConfig.getSecond(),
                        false)
                        .getSecond();
                m_partitionKeys = MiscUtils.getBinaryPartitionKeys(m_hashinator);
            } else {
                VoltTable result = clientResponse.getResults()[0];
                boolean advanced = result.advanceRow();
                assert (advanced);
                // Keeps the highest catalog version seen, so shouldUnpause needs a local version
                // above all of them.
                m_hashNotFoundCatVer = Math.max(m_hashNotFoundCatVer, (int) result.getLong("CATALOG_VERSION"));
                if (log.isDebugEnabled()) {
                    log.debug("Set hashNotFoundCatVersion=" + m_hashNotFoundCatVer);
                }
            }

            // Pausing drops all queued work, then the head is retired; the receiver resets once
            // the remaining in-flight work drains.
            transitionToHigherState(
                    clientResponse.getStatus() == -10 ? State.MISPARTITIONED : State.TABLE_HASH_NOT_FOUND
            );
            completeInProgressProcedure(targetQueue, rateLimitQueue);
            return;
        } else if (clientResponse.getStatus() != 1) {
            StringBuilder err = new StringBuilder("Failed to replicate ")
                    .append(targetInvocation == null ? "null" : targetInvocation.getTracker());
            err.append(": " + clientResponse.getStatusString() + " (Status=" + clientResponse.getStatus() + ")");
            err.append('\n').append("Replication will stop because of an unexpected failure. ");
            err.append("Please restart this cluster to resume replication.");
            throw new DRConsumerException(err.toString());
        }

        // The result's first row holds the applied end DR id, the local unique id and the row
        // count.
        VoltTable result = clientResponse.getResults()[0];
        result.advanceRow();

        long endDRId = result.getLong("END_DRID");
        long localUniqueId = result.getLong("LOCAL_UNIQUEID");
        long rowCount = result.getLong("ROW_COUNT");

        DRIdempotencyResult idempotencyResult = DRIdempotencyResult.fromID(clientResponse.getAppStatus());
        if (idempotencyResult != DRIdempotencyResult.SUCCESS) {
            if (log.isDebugEnabled()) {
                log.debug("Idempotency result is " + idempotencyResult + " for "
                        + (targetInvocation == null ? null : targetInvocation.getTracker()));
            }
            // A duplicate whose end id does not match the head, or that arrives with no head,
            // belongs to earlier work and is dropped without changing state.
            if (idempotencyResult == DRIdempotencyResult.DUPLICATE &&
                    (targetInvocation == null || endDRId != targetInvocation.getTracker().getLastDrId())) {

                if (log.isTraceEnabled()) {
                    log.trace("Consumer P" + consumerPartitionId
                            + " binary log transaction "
                            + UniqueIdGenerator.toShortString(localUniqueId)
                            + " from " + m_logStr
                            + " with " + (targetInvocation == null ? null : targetInvocation.getTracker())
                            + ", " + UniqueIdGenerator.toShortString(localUniqueId)
                            + " was ignored because the site already has the TXN");
                }

                return;
            }

            if (idempotencyResult == DRIdempotencyResult.GAP) {
                if (log.isTraceEnabled()) {
                    String reasonForGap;
                    if (m_state == State.MISPARTITIONED) {
                        reasonForGap = " was rejected because one previous @ApplyBinaryLogSP reported mis-partition";
                    } else if (rowCount < 0) {
                        reasonForGap = " was rejected because of MP result rows were missing";
                    } else {
                        reasonForGap = " was rejected by site because it is in the future";
                    }

                    log.trace("Consumer P" + consumerPartitionId
                            + " binary log transaction "
                            + UniqueIdGenerator.toShortString(localUniqueId)
                            + " from " + m_logStr
                            + " with " + (targetInvocation.getTracker())
                            + ", " + UniqueIdGenerator.toShortString(localUniqueId)
                            + reasonForGap);
                }

                // A gap is expected only in a paused or mispartitioned state, where it retires the
                // head like the triggering response did.
                assert(m_state == State.MISPARTITIONED || m_state == State.TABLE_HASH_NOT_FOUND);
                if (m_state != State.RUNNING) {
                    completeInProgressProcedure(targetQueue, rateLimitQueue);
                }
                return;
            }
        } else {
            // A negative row count marks a response that should have been restarted rather than
            // returned.
            if (rowCount >= 0) {
                m_rowCountSinceLastAck += rowCount;
                m_totalLatencyNanosSinceLastAck += result.getLong("LATENCY_NANOS");
            } else {
                /*
                 * A transaction needs to either be restarted or its response needs to contain a result.
                 */
                assert false : "Received a response for a txn that should have been restarted";
            }
        }

        long expectedEndDRId = targetInvocation.getTracker().getLastDrId();

        // Responses must arrive in send order per consumer partition; a mismatch with the head's
        // last DR id is thrown as an exception.
        if (endDRId != expectedEndDRId) {
            throw new DRConsumerException(String.format(
                    "Out of order DR apply binary log response from consumer partition %d for %s. "
                            + "Expecting DR ID %s, but received DR ID %s.",
                    targetInvocation.getConsumerPartitionId(),
                    m_logStr,
                    DRLogSegmentId.getDebugStringFromDRId(expectedEndDRId),
                    DRLogSegmentId.getDebugStringFromDRId(endDRId)), true);
        }

        if (log.isTraceEnabled()) {
            log.trace("Binary log transaction "
                            + UniqueIdGenerator.toShortString(localUniqueId)
                            + " from " + m_logStr
                            + " with " + (targetInvocation.getTracker())
                            + ", " + UniqueIdGenerator.toShortString(localUniqueId)
                            + (idempotencyResult == DRIdempotencyResult.DUPLICATE ?
                            " was duplicated transaction and ignored by site":
                            " was successfully replicated")
            );
        }

        // This is the applied echo of a local swap, or a remote swap replayed by swapLocalTables,
        // so the local swap record can be cleared.
        if (endDRId == m_remoteSwapTableEventDRId) {
            m_dispatcher.resetLastLocalSwappedTables();
            m_remoteSwapTableEventDRId = -1L;
        }

        // The applied lsp's log ids become the rewind point for resetReceiver: all partitions for
        // MP, one for SP.
        if (consumerPartitionId == MpInitiator.MP_INIT_PID) {
            for (int ii = 0; ii < m_consumerPartitionCount; ii++) {
                m_lastExecutedInvocationLogIds.put(ii, targetInvocation.getNextSendLogIds()[ii]);
            }
        } else {
            m_lastExecutedInvocationLogIds.put(consumerPartitionId, targetInvocation.getNextSendLogIds()[0]);
        }
        m_appliedInvocationTracker.mergeTracker(targetInvocation.getTracker());

        int count = 0;
        if (completeInProgressProcedure(targetQueue, rateLimitQueue)) {
            // Finds the buffer holding this lsp as the one with the smallest end DR id at or above
            // it. Example: with buffers ending at 10 and 20, an lsp ending at 15 maps to the entry
            // keyed 20.
            Map.Entry<Long, Map.Entry<Long, Integer>> bufferLastDRId = m_bufferClientResponseCounter.ceilingEntry(endDRId);
            assert (bufferLastDRId != null);
            Map.Entry<Long, Integer> bufferStartDRIdAndCountEntry = bufferLastDRId.getValue();
            assert (bufferStartDRIdAndCountEntry.getKey() <= endDRId);
            count = bufferStartDRIdAndCountEntry.getValue();

            // A count already at zero is only logged, so extra responses never push it below zero.
            if (count <= 0) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Received client response more than " +
                                    "number of logicalInvocations from consumer partition %d for %s. " +
                                    "Received DR ID %s.",
                            targetInvocation.getConsumerPartitionId(),
                            m_logStr,
                            DRLogSegmentId.getDebugStringFromDRId(endDRId)));
                }
            } else {
                // For example, a buffer holding 3 lsps starts at (start, 3). Responses take it to
                // 2, 1, 0, and only the third queues the ack task. The permit is released when
                // sendAck retires the buffer.
                --count;
                bufferStartDRIdAndCountEntry.setValue(count);
            }

            //If transaction is completed, check to release txns waiting moving from SP->MP OR MP->SP transition
            releasePendingOnCompletions();
            // Retiring the head freed a limiter slot, so more lsps may be released to this
            // partition.
            rateLimitedDispatch(rateLimitQueue, consumerPartitionId);
        }

        // The applied lsp waits in the completed queue until its local unique id is durable.
        m_completedQueues.get(consumerPartitionId).offer(new ConsumerDRTrackingValues(targetInvocation, localUniqueId));

        // Only MP unique ids produced by the MP initiator advance the last executed MP id, which
        // must strictly increase.
        if (consumerPartitionId == MpInitiator.MP_INIT_PID &&
                UniqueIdGenerator.getPartitionIdFromUniqueId(targetInvocation.getTracker().getLastMpUniqueId())
                        == MpInitiator.MP_INIT_PID) {
            assert(m_lastExecutedMpUniqueId < targetInvocation.getTracker().getLastMpUniqueId()) :
                    String.format("last %s new %s",
                            UniqueIdGenerator.toShortString(m_lastExecutedMpUniqueId),
                            UniqueIdGenerator.toShortString(targetInvocation.getTracker().getLastMpUniqueId()));
            m_lastExecutedMpUniqueId = targetInvocation.getTracker().getLastMpUniqueId();
        }

        // A count of zero means the buffer's last response, or a receiver reset, so an ack attempt
        // is queued.
        if (count == 0) {
            m_ackTask.enqueue();
        }
    }

    //Complete inProgress transaction on receipt of transaction response and release a new txn if rate limiter allows.
    private boolean completeInProgressProcedure(Queue<LogicalStoredProcedure> inProgressQueue,
                                                DRQueueRateLimiter<LogicalStoredProcedure> rateLimitQueue) {
        // Retires the head of the in-progress queue, frees its limiter slot and drops its binary
        // log.
        LogicalStoredProcedure lsp = inProgressQueue.poll();

        rateLimitQueue.ack(lsp);

        lsp.nullifyBinaryLog();

        // A mispartitioned receiver, or a paused one whose catalog is now new enough, resets once
        // all queues except completed ones are drained. It returns false so the caller skips
        // buffer counting and dispatch.
        if (m_state == State.MISPARTITIONED
                || (m_state == State.TABLE_HASH_NOT_FOUND && shouldUnpause())) {
            if (isQueueDrained(false, false)) {
                if (m_state == State.TABLE_HASH_NOT_FOUND) {
                    m_partitionStats.reportStreamIsPaused(false);
                    log.info(m_logStr + ": Unpausing stream local catalog update after reset");
                }
                resetReceiver();
                return false;
            }
        }

        // Returns true otherwise, after letting a pending shutdown finish if this response drained
        // the queues.
        checkIfShutdownIsComplete();
        return true;
    }

    /**
     * True only after a local catalog update with a version above every version reported missing a
     * table hash.
     */
    private boolean shouldUnpause() {
        return m_localCatUpdateCatVer > m_hashNotFoundCatVer;
    }

    /**
     * Called from outside the receiver, so the update runs as a submitted task. A durable id that
     * does not move forward is ignored, and an ack is queued only when the oldest completed lsp of
     * the affected partition has become durable.
     */
    @Override
    public void lastUniqueIdsMadeDurable(long spUniqueId, long mpUniqueId) {
        // Ignore a notification where both ids are Long.MAX_VALUE so it does not adjust
        // m_lastDurableSpUniqueId or m_lastDurableMpUniqueId.
        if (spUniqueId == Long.MAX_VALUE && mpUniqueId == Long.MAX_VALUE) {
            return;
        }

        submitTask(new ReceiverTask() {
            @Override
            void execute() {
                boolean shouldAck = false;

                if (m_lastDurableSpUniqueId < spUniqueId) {
                    m_lastDurableSpUniqueId = spUniqueId;

                    // The SP unique id carries its consumer partition, which picks the completed
                    // queue to check.
                    int consumerPartitionId = UniqueIdGenerator.getPartitionIdFromUniqueId(spUniqueId);

                    if (haveDurableAcksAvailable(consumerPartitionId)) {
                        shouldAck = true;
                    }
                }

                if (m_lastDurableMpUniqueId < mpUniqueId) {
                    m_lastDurableMpUniqueId = mpUniqueId;

                    if (haveDurableAcksAvailable(MpInitiator.MP_INIT_PID)) {
                        shouldAck = true;
                    }
                }

                if (shouldAck) {
                    m_ackTask.enqueue();
                }
            }
        });
    }

    /**
     * Looks only at the head of the completed queue: later entries wait until the head itself is
     * durable.
     */
    private boolean haveDurableAcksAvailable(int consumerPartitionId) {
        ConsumerDRTrackingValues oldestAppliedUnacked = m_completedQueues.get(consumerPartitionId).peek();
        if (oldestAppliedUnacked != null && isAlreadyDurable(oldestAppliedUnacked.localUniqueId)) {
            if (log.isTraceEnabled()) {
                log.trace("Checking durability on " + m_logStr + " for sequenceNumber=" + oldestAppliedUnacked
                        .lsp.getTracker() + ", "
                        + "uniqueId=" + UniqueIdGenerator.toShortString(oldestAppliedUnacked.localUniqueId)
                        + "(lastDurableSpUniqueId="
                        + UniqueIdGenerator.toShortString(m_lastDurableSpUniqueId) + ", "
                        + "lastDurableMpUniqueId="
                        + UniqueIdGenerator.toShortString(m_lastDurableMpUniqueId));
            }

            return true;
        }

        return false;
    }

    /**
     * The unique id's partition picks which durable counter applies: MP ids use the MP counter,
     * all others the SP counter.
     */
    private boolean isAlreadyDurable(long uniqueId) {
        if (UniqueIdGenerator.getPartitionIdFromUniqueId(uniqueId) == MpInitiator.MP_INIT_PID) {
            return uniqueId <= m_lastDurableMpUniqueId;
        }

        return uniqueId <= m_lastDurableSpUniqueId;
    }

    @Override
    long averageRowLatencyNanos() {
        // Example: 3000 ns over 4 rows gives 750. With zero rows and zero latency the double
        // division gives NaN, which the cast turns into 0.
        long averageNanos = (long)((double)m_totalLatencyNanosSinceLastAck / m_rowCountSinceLastAck);

        m_totalLatencyNanosSinceLastAck = 0L;
        m_rowCountSinceLastAck = 0L;

        return averageNanos;
    }

    // Sends an MP lsp to the MP coordinator (or fences a reset) and an SP lsp through the invocation adapter.
    private void sendToClientInterface(LogicalStoredProcedure lsp) throws DRConsumerException {
        if (lsp.getType() == LSPType.MP_LSP) {
            // A reset lsp is not sent here; its task waits until everything before it is applied.
            if (lsp.isReset()) {
                m_resetTask.enqueue();
            } else {
                m_dispatcher.getMpCoordinator().sendMultipartTaskMessage(lsp,
                        m_producerPartitionId,(short) lsp.getProducerPartitionCount(),
                        m_lastExecutedMpUniqueId);
            }
        } else {
            // A "Failed to map" error refreshes the partition keys from MiscUtils and retries; any
            // other error is thrown to the caller.
            while (true) {
                try {
                    m_invocationAdapter.replicateFromLSP(lsp, m_adapterReceiverIndex, m_partitionKeys);
                    break;
                } catch (DRConsumerException e) {
                    if (e.getMessage().startsWith("Failed to map")) {
                        m_partitionKeys = MiscUtils.getBinaryPartitionKeys();
                        continue;
                    }
                    throw e;
                }
            }
        }
    }

    @Override
    void sendAck(long ackDRId) {
        // Records the ack point first, then retires buffers in DR id order, stopping at the first
        // whose end is past the ack or which still awaits responses. Example: with 10 -> (1, 0)
        // and 20 -> (11, 1), an ack at 20 retires only the buffer ending at 10.
        m_lastAckedDRId = ackDRId;

        int numBuffers = 0;
        Iterator<Map.Entry<Long, Map.Entry<Long, Integer>>> itr = m_bufferClientResponseCounter.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Long, Map.Entry<Long, Integer>> entry = itr.next();
            assert(entry.getValue().getValue() >= 0);
            if (entry.getKey() <= ackDRId && entry.getValue().getValue() <= 0) {
                numBuffers++;
                itr.remove();
            } else {
                break;
            }
        }

        if (numBuffers > 0) {
            // The dispatcher is acked only if a buffer was retired, with the latency average since
            // the last ack; the freed permits may lead to a resubscribe.
            m_dispatcher.ack(m_producerPartitionId, ackDRId, averageRowLatencyNanos());
            releaseBufferPermits(numBuffers, true);

            // A gap waits for every buffer to be acked, so it is rechecked after each ack.
            m_reportGapTask.enqueue();
        }
    }

    @Override
    long advanceAckPointIfPossible() {
        // With no tracker yet, the last acked id is returned unchanged.
        if (m_tracker == null) {
            return m_lastAckedDRId;
        }

        long safeSpUniqueId = Long.MIN_VALUE;
        long safeMpUniqueId = Long.MIN_VALUE;
        for (Map.Entry<Integer, Queue<ConsumerDRTrackingValues>> e : m_completedQueues.entrySet()) {
            // Drains each completed queue in order while its head is durable, merging each lsp
            // tracker into m_tracker. Only lsps the safe point fully covers raise the reported
            // unique ids.
            while (haveDurableAcksAvailable(e.getKey())) {
                ConsumerDRTrackingValues oldestAppliedUnacked = e.getValue().poll();
                m_tracker.mergeTracker(oldestAppliedUnacked.lsp.getTracker());
                if (m_tracker.getSafePointDrId() >= oldestAppliedUnacked.lsp.getTracker().getLastDrId()) {
                    safeSpUniqueId = Math.max(safeSpUniqueId, oldestAppliedUnacked.lsp.getTracker().getLastSpUniqueId());
                    safeMpUniqueId = Math.max(safeMpUniqueId, oldestAppliedUnacked.lsp.getTracker().getLastMpUniqueId());
                }
            }
        }

        // A single-range tracker is contiguous, so its own last unique ids are reported.
        if (m_tracker.size() == 1) {
            safeSpUniqueId = m_tracker.getLastSpUniqueId();
            safeMpUniqueId = m_tracker.getLastMpUniqueId();
        }

        m_partitionStats.reportAppliedLogSegment(safeSpUniqueId, safeMpUniqueId);

        //Check again for queues to be drained. SWAP_TABLE statement should be ready to execute if there is no pending
        //transaction on cluster.
        if (m_remoteSwapTableEvent != null && isQueueDrained(true, false)) {
            if (log.isDebugEnabled()) {
                log.debug(m_logStr + " all buffers before SWAP_TABLE event are executed by site.");
            }
            m_partitionStats.reportStreamIsPaused(true);
        }

        return m_tracker.getSafePointDrId();
    }

    //Tell the consumer that its partition has a new leader.
    @Override
    void notifyOfPartitionLeaderPromotion(int partitionId) {
        // After a leader change, every in-flight lsp for that partition is resent in queue order;
        // for the MP partition, the coordinator first gets the last executed MP unique id.
        submitTask(new ReceiverTask() {
            @Override
            void execute() {
                try {
                    if (partitionId == MpInitiator.MP_INIT_PID) {
                        //Notify local cluster Mp coordinator the current state of Mp tracker.
                        m_dispatcher.getMpCoordinator().sendLastExecutedMPUniqueIDMessage(
                                m_dispatcher.getProducerClusterId(),
                                m_producerPartitionId,
                                (short) 0,
                                m_lastExecutedMpUniqueId);
                    }

                    Queue<LogicalStoredProcedure> inProgressQueue = m_inProgressQueues.get(partitionId);
                    if (inProgressQueue != null) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Resubmitting %d transactions from %s to consumer partition %d",
                                    inProgressQueue.size(), m_logStr, partitionId));
                        }

                        for (LogicalStoredProcedure lsp : inProgressQueue) {
                            sendToClientInterface(lsp);
                        }
                    }
                } catch (DRConsumerException e) {
                    m_dispatcher.unrecoverable(e);
                }
            }
        });
    }

    @Override
    protected long getLastSeenDRIdUnsafe() {
        // Uses the safe point of the last buffer the filter accepted, or -1 before stream start.
        return m_idempotencyFilter == null ? -1 : m_idempotencyFilter.getLastSeenTracker().getSafePointDrId();
    }

    @Override
    protected boolean hasUnackedBuffersUnsafe() {
        // Buffers are unacked while the filter has accepted DR ids beyond the last ack; the gap
        // task waits on this.
        return (getLastSeenDRIdUnsafe() > m_lastAckedDRId);
    }

    @Override
    protected boolean hasReceivedStreamStartUnsafe() {
        return m_idempotencyFilter != null;
    }

    int getNumBuffersUsed() {
        return m_numBuffersUsed;
    }

    int getLastSpLSPConsumerPartitionId() {
        return m_lastSpLSPConsumerPartitionId;
    }

    int getProducerPartitionCount() {
        //Partition count returned is +1 to account for the MP partition.
        return (m_producerPartitionCount + 1);
    }

    @Override
    void updateLocalCatalog(String localCatalogCommands, int catalogVersion) {
        // Records the new local catalog version and checks it against the remote catalog. A stream
        // paused on a missing table hash unpauses and resets if the version is now high enough and
        // the queues are drained.
        submitTask(new ReceiverTask() {
            @Override
            void execute() {
                if (log.isDebugEnabled()) {
                    log.debug("Processing local catalog update to version " + catalogVersion + ". Receiver state="
                            + m_state);
                }

                m_localCatUpdateCatVer = catalogVersion;

                checkCatalogMatch(true);
                if (m_state == State.TABLE_HASH_NOT_FOUND && shouldUnpause() && isQueueDrained(false, false)) {
                    resetReceiver();

                    m_partitionStats.reportStreamIsPaused(false);
                    log.info(m_logStr + ": Unpausing stream on local catalog update");
                }
            }
        });
    }

    /**
     * Returns false until a remote catalog has arrived; otherwise compares local and remote
     * commands, passing the producer cluster id as a byte.
     */
    private boolean checkCatalogMatch(boolean logWarning) {
        if (m_remoteCatalogCommands == null) {
            return false;
        }

        String localCatalogCommands = m_dispatcher.getLocalCatalogCommands();
        StringBuilder sb = new StringBuilder();
        boolean match = DRConsumerDispatcher.checkCatalogCompatibility(localCatalogCommands, m_remoteCatalogCommands,
                (byte)m_producerClusterId, sb);
        if (!match && logWarning) {
            log.warn(sb.toString());
        }

        return match;
    }

    @Override
    void swapLocalTables(Set<Pair<String, Long>> swappedTables) {
        // Only a local swap whose tables equal those of the held remote swap releases it. The held
        // lsp is then replayed through replicateFromInvocation to keep SP and MP ordering, and its
        // response clears the local swap record.
        submitTask(new ReceiverTask() {
            @Override
            void execute() {
                if (m_remoteSwappedTables != null && m_remoteSwappedTables.equals(swappedTables)) {
                    m_partitionStats.reportStreamIsPaused(false);
                    log.info("Local table swap matches remote table swap from " + m_logStr);
                    m_remoteSwapTableEventDRId = m_remoteSwapTableEvent.getTracker().getLastDrId();
                    List<LogicalStoredProcedure> wrapper = new LinkedList<>();
                    wrapper.add(m_remoteSwapTableEvent);
                    replicateFromInvocation(wrapper);

                    m_remoteSwapTableEvent = null;
                    m_remoteSwappedTables = null;
                }
            }
        });
    }

    /**
     * Logs a warning with a dump of queue and permit state.
     */
    void stuckLog() {
        log.warn(
                "No new DR transactions have been processed on NormalPartitionBufferReceiver for " + m_logStr
                        + " in the last " + DRConnectionService.DETECT_DR_STUCK_INTERVAL +
                        " seconds. Please gather diagnostics and contact GaldeVo support.\n" + debug());
    }

    /**
     * Lists permits in use, the current type and state, the pending deque, and the head of each
     * non-empty limiter, in-progress and completed queue.
     */
    public StringBuilder debug() {
        StringBuilder logMsgBuilder = new StringBuilder();
        String sep = System.lineSeparator();
        logMsgBuilder.append("Number of used permits: ").append(getNumBuffersUsed()).append(sep);
        logMsgBuilder.append("Current transaction type: ").append(m_currentTxnType).append(sep);
        logMsgBuilder.append("Current state: ").append(m_state).append(sep);
        logMsgBuilder.append("Pending Queue size: ").append(m_pendingLogicalStoredProcedures.size()).append(sep);
        if (m_pendingLogicalStoredProcedures.size() > 0) {
            logMsgBuilder.append("First Pending Queue element: ").append(m_pendingLogicalStoredProcedures.getFirst()).append(sep);
        }
        for (Map.Entry<Integer, DRQueueRateLimiter<LogicalStoredProcedure>> entry : m_rateLimitQueues.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                logMsgBuilder.append("Rate limited queue not empty for partition: ").append(entry.getKey()).append(". First entry: ").append(entry.getValue().peek()).append(sep);
            }
        }
        for (Map.Entry<Integer, Queue<LogicalStoredProcedure>> entry : m_inProgressQueues.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                logMsgBuilder.append("In progress queue not empty for partition: ").append(entry.getKey()).append(". First entry: ").append(entry.getValue().peek() != null ? entry.getValue().peek().getTracker() : null).append(sep);
            }
        }
        for (Map.Entry<Integer, Queue<ConsumerDRTrackingValues>> entry : m_completedQueues.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                logMsgBuilder.append("Completed queue not empty for partition: ").append(entry.getKey()).append(". First entry: ").append(entry.getValue().peek()).append(sep);
            }
        }
        return logMsgBuilder;
    }

    /**
     * Declaration order matters: transitionToHigherState and shutdown compare ordinals, so new
     * states must be placed by how far along they are.
     */
    private enum State {
        RUNNING,
        MISPARTITIONED,
        TABLE_HASH_NOT_FOUND,
        SHUTTING_DOWN,
        SHUTDOWN
    }
}
