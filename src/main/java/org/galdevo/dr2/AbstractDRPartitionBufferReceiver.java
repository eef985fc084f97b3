/*
 * Receives invocation buffers from one partition of one producer cluster and does all work on them
 * as tasks on its own scheduled executor. Each offered buffer goes through preprocessBuffer. A
 * null result only enqueues the shared ack task; otherwise the list goes to
 * replicateFromInvocation. The ack task sends an ack only when advanceAckPointIfPossible reports a
 * DR id past the last one acked. The public query methods submit a task and block on its future,
 * so the subclass's "Unsafe" methods run on the executor. Each task is checked against the
 * shutdown flag and the dispatcher's unrecoverable flag both when it is submitted and when it
 * runs.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.Futures;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.galdevo.ClientResponseImpl;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.VoltTable;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;

public abstract class AbstractDRPartitionBufferReceiver {
    static final VoltLogger log = new VoltLogger("DRAGENT");
    /**
     * Delay, in seconds, before a RetryableReceiverTask whose preconditions failed is run again.
     */
    static final int RETRY_TASK_INTERVAL = 1; /* seconds */

    final int m_producerPartitionId;
    final int m_producerClusterId;

    final DRConsumerStats m_stats;
    final DRConsumerStats.DRConsumerPartitionStatsSource m_partitionStats;
    final DRConsumerDispatcher m_dispatcher;

    final ScheduledExecutorService m_es;
    /**
     * One shared instance, so repeated enqueue calls collapse into a single pending submission
     * through its m_enqueued flag.
     */
    final ReceiverTaskWithIdentity m_ackTask;

    /**
     * Base for all executor work: run skips execute once the receiver is shut down or the
     * dispatcher has seen an unrecoverable error.
     */
    abstract class ReceiverTask implements Runnable {

        @Override
        public void run() {
            if (!checkPreconditions()) {
                return;
            }
            execute();
        }

        final boolean checkPreconditions() {
            // Checked again at run time because a task queued before shutdown may run after it;
            // such a task then does nothing.
            return !m_isShutdown && !m_dispatcher.m_encounteredUnrecoverable;
        }

        abstract void execute();
    }

    /**
     * A reusable task instance that has at most one pending submission: enqueue does nothing while
     * an earlier submission has not yet run execute.
     */
    abstract class ReceiverTaskWithIdentity extends ReceiverTask {
        boolean m_enqueued = false;

        void enqueue() {
            if (m_enqueued) {
                // task is already scheduled, don't bother rescheduling it
                return;
            }
            m_enqueued = true;
            // If preconditions already fail, submitTask does not queue the task and m_enqueued
            // stays true, so every later enqueue call also does nothing.
            submitTask(this);
        }

        @Override
        void execute() {
            // When preconditions fail the work is dropped rather than retried; the flag is still
            // cleared, so a later enqueue can submit it again.
            if (preconditions()) {
                executeImpl();
            }
            // This task was run, clear the field so that this task will be queued again
            m_enqueued = false;
        }

        /*
         * Any preconditions under which the task must not run before executeImpl().
         */
        boolean preconditions() {
            return true;
        }

        abstract void executeImpl();
    }

    // If the preconditions are not met, this task will automatically reschedule
    abstract class RetryableReceiverTask extends ReceiverTaskWithIdentity {

        @Override
        void execute() {
            // Unlike the parent, the flag is cleared only after executeImpl has run, so enqueue
            // calls made while a retry is pending do not add a second copy.
            if (preconditions()) {
                executeImpl();
                m_enqueued = false;
            } else {
                // scheduleTask returns null and queues nothing once the receiver is shutting down,
                // which ends the retry loop with m_enqueued left true.
                scheduleTask(this, RETRY_TASK_INTERVAL, TimeUnit.SECONDS, false);
            }
        }

        @Override
        abstract boolean preconditions();

        @Override
        abstract void executeImpl();
    }

    enum LSPType {
        SP_LSP,
        RUN_EVERYWHERE_LSP,
        MP_LSP
    }

    /**
     * A logical transaction: an SP / MP invocation.
     * Holds enough information to send the current invocation to the right partition, and replicate
     * the identical effect from the source.
     *
     * The proc name, the tracker, and binary log helps to replay the transaction if it is a procedure.
     * The table name and volt table helps to replay the transaction if it is not a procedure.
     */
    public static class LogicalStoredProcedure {
        private int m_producerClusterId;
        private int m_producerPartitionCount;
        private int m_srcPartitionId;
        private int m_dstPartitionId;
        /**
         * Not filled by the builder; it stays null until setNextSendLogIds is called, and toString
         * prints it only when set.
         */
        private long[] m_nextSendLogIds;
        private LSPType m_lspType;

        private String m_procName;
        private DRConsumerDrIdTracker m_idTracker;
        private ByteBuffer m_binaryLog;

        private String m_tableName;
        private VoltTable m_voltTable;

        /**
         * Default to 0 and null unless the setters are called; the builder has no way to set them.
         */
        private byte m_extraOption;
        private byte[] m_extraParameters;

        /**
         * Public and not set anywhere in this class.
         */
        public long m_submissionTime;

        public static class Builder {
            /**
             * -1 marks a producer cluster or source partition that was never set; the type
             * defaults to a single-partition invocation.
             */
            private int m_producerClusterId = -1;
            private int m_producerPartitionCount;
            private int m_srcPartitionId = -1;
            private int m_dstPartitionId;
            private LSPType m_lspType = LSPType.SP_LSP;
            private String m_procName;
            private DRConsumerDrIdTracker m_idTracker = null;
            private ByteBuffer m_binaryLog = null;

            private String m_tableName;
            private VoltTable m_voltTable;

            public Builder(String procName) {
                m_procName = procName;
            }

            public Builder producerClusterId(int clusterId) {
                m_producerClusterId = clusterId;
                return this;
            }

            public Builder producerPartitionCount(int partitionCount) {
                m_producerPartitionCount = partitionCount;
                return this;
            }

            public Builder producerPartitionId(int partitionId) {
                m_srcPartitionId = partitionId;
                return this;
            }

            public Builder consumerPartitionId(int partitionId) {
                m_dstPartitionId = partitionId;
                return this;
            }

            public Builder lspType(LSPType type) {
                m_lspType = type;
                return this;
            }

            public Builder drIdTracker(DRConsumerDrIdTracker tracker) {
                // Checked only when assertions are enabled; without them a null or empty tracker
                // is accepted.
                assert tracker.size() > 0;
                m_idTracker = tracker;
                return this;
            }

            public Builder binaryLog(ByteBuffer drLog) {
                m_binaryLog = drLog;
                return this;
            }

            public Builder tableName(String tableName) {
                m_tableName = tableName;
                return this;
            }

            public Builder voltTable(VoltTable table) {
                m_voltTable = table;
                return this;
            }

            public LogicalStoredProcedure build() {
                return new LogicalStoredProcedure(this);
            }
        }

        /**
         * Copies every builder field except the ones set afterwards through setters (next send log
         * ids, extra option and parameters).
         */
        private LogicalStoredProcedure(Builder builder) {
            m_producerClusterId = builder.m_producerClusterId;
            m_producerPartitionCount = builder.m_producerPartitionCount;
            m_srcPartitionId = builder.m_srcPartitionId;
            m_dstPartitionId = builder.m_dstPartitionId;
            m_lspType = builder.m_lspType;
            m_procName = builder.m_procName;
            m_idTracker = builder.m_idTracker;
            m_binaryLog = builder.m_binaryLog;
            m_tableName = builder.m_tableName;
            m_voltTable = builder.m_voltTable;
        }

        public int getProducerClusterId() {
            return m_producerClusterId;
        }

        public int getProducerPartitionId() {
            return m_srcPartitionId;
        }

        public int getConsumerPartitionId() {
            return m_dstPartitionId;
        }

        public long[] getNextSendLogIds() {
            return m_nextSendLogIds;
        }

        public LSPType getType() {
            return m_lspType;
        }

        public boolean isReset() {
            // The literal is on the left, so a null procedure name yields false instead of
            // throwing.
            return "@ResetDR".equals(m_procName);
        }

        public boolean isElasticChange() {
            return "@ApplyBinaryLogMP_Elastic".equals(m_procName);
        }

        public void setNextSendLogIds(long[] nextSendLogIds) {
            m_nextSendLogIds = nextSendLogIds;
        }

        public String getName() {
            return m_procName;
        }

        public DRConsumerDrIdTracker getTracker() {
            return m_idTracker;
        }

        public ByteBuffer getBinaryLog() {
            return m_binaryLog;
        }

        public int getProducerPartitionCount() {
            return m_producerPartitionCount;
        }

        public void setExtraOption(byte extraOption) { m_extraOption = extraOption; }

        public byte getExtraOption() { return m_extraOption; }

        public void setExtraParameters(byte[] extraParameters) { m_extraParameters = extraParameters; }

        public byte[] getExtraParameters() { return m_extraParameters; }

        /*
         * Note, you must be able to guarantee you are done with the binary log
         * before calling this, it will actually forcibly remove the internal reference
         * to reduce memory overhead of this object.
         */
        void nullifyBinaryLog() {
            m_binaryLog = null;
        }

        public String getTableName() {
            return m_tableName;
        }

        public VoltTable getVoltTable() {
            return m_voltTable;
        }

        @Override
        public String toString() {
            StringBuilder output = new StringBuilder();
            // Prints the producer as PC<cluster>P<partition>, matching the receiver's own log
            // prefix format.
            output.append("from PC" + getProducerClusterId() + "P" + getProducerPartitionId()
                    + " to target partition " + getConsumerPartitionId()
                    + " name " + getName()
                    + " type " + getType()
                    + " tracker " + getTracker());
            if (getNextSendLogIds() != null) {
                output.append("nextSendLogIds [");
                for (long logId : getNextSendLogIds()) {
                    output.append(logId)
                            .append(", ");
                }
                output.append("]");
            }
            return output.toString();
        }
    }

    /**
     * Pairs a completed invocation with the local unique id recorded for it; entries live in the
     * per-partition completed queues.
     */
    public static class ConsumerDRTrackingValues {
        final LogicalStoredProcedure lsp;
        final long localUniqueId;

        public ConsumerDRTrackingValues(LogicalStoredProcedure lsp, long localUniqueId) {
            this.lsp = lsp;
            this.localUniqueId = localUniqueId;
        }

        @Override
        public String toString() {
            return "localUniqueId: " + localUniqueId + "\n" + lsp;
        }
    }

    // Track in-progress and completed invocations, one queue per consumer partition and one for the MP leader
    DRConsumerDrIdTracker m_tracker = null;
    /**
     * Keys are consumer partition indices 0 to count-1 plus MpInitiator.MP_INIT_PID, all created
     * in the constructor.
     */
    Map<Integer, Queue<LogicalStoredProcedure>> m_inProgressQueues = new HashMap<>(); // partition leader id
    Map<Integer, Queue<ConsumerDRTrackingValues>> m_completedQueues = new HashMap<>(); // partition leader id

    DRInvocationAdapter m_invocationAdapter;
    int m_adapterReceiverIndex;

    boolean m_heterogeneousMode;

    final String m_logStr;

    /**
     * Written by sendAck on the executor and read by getLastAckedDRId from the caller's thread,
     * hence volatile.
     */
    volatile long m_lastAckedDRId;

    /**
     * Set first in shutdownInternal so that checkPreconditions rejects tasks already queued or
     * submitted afterwards.
     */
    protected volatile boolean m_isShutdown = false;

    public AbstractDRPartitionBufferReceiver(int producerPartitionId, int producerClusterId, DRConsumerStats stats, DRConsumerDispatcher dispatcher) {
        m_logStr = "PC" + producerClusterId + "P" + producerPartitionId;
        m_producerPartitionId = producerPartitionId;
        m_producerClusterId = producerClusterId;
        m_stats = stats;
        // One stats source per producer partition; it is removed again in the task queued by
        // startReceiverShutdown.
        m_partitionStats = stats.getStatsSourceForPartition(m_producerPartitionId);
        m_dispatcher = dispatcher;

        // create per-partition data structures
        for (int i = 0; i < m_dispatcher.getConsumerPartitionCount(); i++) {
            // Queues are created up front for every consumer partition, so later lookups by
            // partition index always find an entry.
            Queue<LogicalStoredProcedure> inProgressQueue = new ArrayDeque<>();
            m_inProgressQueues.put(i, inProgressQueue);
            Queue<ConsumerDRTrackingValues> completedQueue = new ArrayDeque<>();
            m_completedQueues.put(i, completedQueue);
        }

        // Create the per-partition DR data structures for MP leader
        Queue<LogicalStoredProcedure> inProgressQueue = new ArrayDeque<>();
        // The multi-partition leader shares the same maps, keyed by MpInitiator.MP_INIT_PID
        // instead of a partition index.
        m_inProgressQueues.put(MpInitiator.MP_INIT_PID, inProgressQueue);
        Queue<ConsumerDRTrackingValues> completedQueue = new ArrayDeque<>();
        m_completedQueues.put(MpInitiator.MP_INIT_PID, completedQueue);

        // Each receiver gets its own executor, named after m_logStr; every task in this class is
        // run on it.
        m_es = DRConsumerTaskUtils.getScheduledExecutorService("DRPartitionBufferReceiver " + m_logStr, dispatcher);

        // create the ack task
        m_ackTask = new ReceiverTaskWithIdentity() {
            @Override
            void executeImpl() {
                // Sends only when the ack point moved strictly forward: with m_lastAckedDRId 100,
                // a result of 100 sends nothing and a result of 105 acks 105 and records it.
                long ackableDrId = advanceAckPointIfPossible();
                if (ackableDrId > m_lastAckedDRId) {
                    sendAck(ackableDrId);
                }
            }
        };
    }

    // Generic interface for submitting tasks so subclasses can override behavior as necessary
    Future<?> submitTask(ReceiverTask task) {
        // When the receiver is down, callers get an already completed future holding null, so
        // blocking get() calls return at once and result holders keep their defaults.
        if (!task.checkPreconditions()) {
            return Futures.immediateFuture(null);
        }
        return m_es.submit(task);
    }

    ScheduledFuture<?> scheduleTask(ReceiverTask task, long delay, TimeUnit unit, boolean repeat) {
        if (!task.checkPreconditions()) {
            return null;
        }
        if (repeat) {
            // A repeating task waits the same delay before its first run and between the end of
            // one run and the start of the next.
            return m_es.scheduleWithFixedDelay(task, delay, delay, unit);
        } else {
            return m_es.schedule(task, delay, unit);
        }
    }

    /**
     * Queue up a raw InvocationBuffer for eventual extraction and application
     */
    public void offer(InvocationBuffer ib) {
        // Each buffer becomes its own task; any exception from processing is handed to the
        // dispatcher as unrecoverable instead of escaping into the executor.
        submitTask(new ReceiverTask() {
            @Override
            public void execute() {
                try {
                    processBuffer(ib);
                } catch (Exception e) {
                    m_dispatcher.unrecoverable(e);
                }
            }
        });
    }

    public long getLastAckedDRId() {
        if (log.isTraceEnabled()) {
            // Logs only the sequence part of the DR id, not the cluster id packed into it.
            log.trace(String.format("Getting lastAckedDRId(=%d) for " + m_logStr,
                    DRLogSegmentId.getSentinelOrSeqNumFromDRId(m_lastAckedDRId)));
        }
        return m_lastAckedDRId;
    }

    /**
     * Wait until the receiver stops using any potentially released resources before
     * returning.
     */
    public abstract CompletableFuture<Void> shutdown();

    /**
     * Sets the flag before stopping the executor so queued tasks turn into no-ops; with
     * waitTermination the call blocks until the executor finishes, with a 365-day cap.
     */
    void shutdownInternal(boolean waitTermination) {
        m_isShutdown = true;
        m_es.shutdown();
        if (waitTermination) {
            try {
                m_es.awaitTermination(365, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupt waiting for DR partition buffer receiver " + m_logStr +
                        "'s shutdown", e);
            }
        }
    }

    public void startReceiverShutdown() {
        // Runs as an executor task so the subclass's shutdown preparation does not run alongside
        // buffer processing; failures go to the dispatcher as unrecoverable.
        submitTask(new ReceiverTask() {
            @Override
            public void execute() {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Migrating receiver for P" + m_producerPartitionId);
                    }
                    prepareForReceiverShutdown();
                    m_stats.removeStatsSourceForPartition(m_producerPartitionId);
                } catch (Exception e) {
                    m_dispatcher.unrecoverable(e);
                }
            }
        });
    }

    private void processBuffer(InvocationBuffer ib) throws DRConsumerException, IOException {
        if (log.isDebugEnabled()) {
            log.debug(m_logStr + " deserializing from cluster " + DRLogSegmentId.getClusterIdFromDRId(ib.startDRId())
                    + " [" + DRLogSegmentId.getSentinelOrSeqNumFromDRId(ib.startDRId())
                    + "," + DRLogSegmentId.getSentinelOrSeqNumFromDRId(ib.endDRId())
                    + "] spUniqueId=" + UniqueIdGenerator.toShortString(ib.endSpUniqueId())
                    + ", mpUniqueId=" + UniqueIdGenerator.toShortString(ib.endMpUniqueId())
                    + (ib.isEventBuffer() ? ", event buffer " + ib.event().m_type : ""));
        }
        List<LogicalStoredProcedure> logicalInvocations = preprocessBuffer(ib);
        if (logicalInvocations == null) {
            // Nothing to replicate, just ack the buffer and move on
            m_ackTask.enqueue();
            return;
        }

        // A non-null list, even an empty one, goes to the subclass for replay, and no ack is
        // enqueued on this path.
        replicateFromInvocation(logicalInvocations);
    }

    void sendAck(long ackDRId) {
        // Recorded before the dispatcher call, so the ack task compares later ack points against
        // this value.
        m_lastAckedDRId = ackDRId;
        m_dispatcher.ack(m_producerPartitionId, ackDRId, averageRowLatencyNanos());
    }

    long averageRowLatencyNanos() {
        // Returns -1 unless a subclass overrides it; the value is passed unchanged to the
        // dispatcher with each ack.
        return -1;
    }

    abstract void updateLocalCatalog(String catalog, int version);
    abstract void swapLocalTables(Set<Pair<String, Long>> tables);

    abstract List<LogicalStoredProcedure> preprocessBuffer(InvocationBuffer buffer) throws DRConsumerException, IOException;

    abstract void replicateFromInvocation(List<LogicalStoredProcedure> invocations);

    abstract void prepareForReceiverShutdown();

    protected abstract boolean hasUnackedBuffersUnsafe();

    protected abstract boolean hasReceivedStreamStartUnsafe();

    public final boolean hasUnackedBuffers() {
        // Blocks the caller until the query task has run; it yields false on interrupt, on task
        // failure, or when the receiver is down and the task is never queued.
        final AtomicBoolean result = new AtomicBoolean(false);
        try {
            submitTask(new ReceiverTask() {
                @Override
                void execute() {
                    result.set(hasUnackedBuffersUnsafe());
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        }
        return result.get();
    }

    public boolean hasReceivedStreamStart() {
        // Same blocking pattern as hasUnackedBuffers, with false as the result on interrupt,
        // failure or shutdown.
        final AtomicBoolean result = new AtomicBoolean(false);
        try {
            submitTask(new ReceiverTask() {
                @Override
                void execute() {
                    result.set(hasReceivedStreamStartUnsafe());
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        }
        return result.get();
    }

    abstract long advanceAckPointIfPossible();

    abstract void processClientResponse(int partitionId, ClientResponseImpl resp) throws DRConsumerException;

    abstract void notifyOfPartitionLeaderPromotion(int partitionId);

    protected abstract long getLastSeenDRIdUnsafe();

    public final long getLastSeenDRId() {
        // Starts at 0, which is returned when the receiver is down and the task is skipped; an
        // interrupt or task failure instead returns the initial ack DR id for the producer
        // cluster.
        final AtomicLong drId = new AtomicLong(0);
        try {
            submitTask(new ReceiverTask() {
                @Override
                void execute() {
                    drId.set(getLastSeenDRIdUnsafe());
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            return DRLogSegmentId.makeInitialAckDRId(m_producerClusterId);
        }
        return drId.get();
    }

}
