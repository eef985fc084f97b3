/*
 * Persists the export stream of one table partition and serves it to readers, as a durable topic
 * or as a plain export stream. Buffers pushed by the engine are wrapped as stream blocks, appended
 * to the on-disk block queue and announced to every registered reader. A coordinator created over
 * ZooKeeper decides leadership and mastership and feeds back start sequence numbers, which drive
 * reader updates and, for topics, deletion of old entries. Almost all state changes run as tasks
 * on the executor obtained for this partition id. The expected order is: constructor,
 * createCoordinator, optional truncateExportToSeqNo and setRecoveredSeqNo, then
 * setReadyForPolling, which initializes the coordinator once.
 */
package org.galdevo.e3;

import com.google_voltpatches.common.collect.Range;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.protocol.Errors;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.Pair;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.AuthSystem;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.Table;
import org.galdevo.common.Permission;
import org.galdevo.compiler.deploymentfile.TopicProfileType;
import org.galdevo.compiler.deploymentfile.TopicRetentionPolicyEnum;
import org.galdevo.compiler.deploymentfile.TopicRetentionType;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.e3.topics.TopicStatsSource;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.MigrateRowsDeleter;
import org.galdevo.export.StreamBlock;
import org.galdevo.export.StreamControlOperation;
import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.DurableCursor;
import org.galdevo.utils.RetentionPolicyMgr;

/**
 *  Vide ExportDataSource
 */
public class E3ExportDataSource implements Comparable<E3ExportDataSource> {

    /**
     * Shared "EXPORT" logger; each debug message is guarded by isDebugEnabled so the string is
     * only built when debug logging is on.
     */
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    /**
     * Emits at most one WARN per minute; pushExportBuffer uses it so a closed source receiving a
     * stream of buffers does not flood the log.
     */
    private final RateLimitedLogger exportLogLimited = new RateLimitedLogger(
            TimeUnit.MINUTES.toMillis(1), exportLog, Level.WARN);

    /**
     * Limit string applied by getConfiguredRetention when a topic profile gives no retention; it
     * is parsed with RetentionPolicyMgr.parseTimeLimit because the default policy is TIME.
     */
    public final static String TOPIC_DEFAULT_RETENTION = "7 dy";

    private final String m_tableName;
    private final int m_partitionId;
    private final int m_siteId;
    /**
     * Durable block queue that every push, truncation, retention deletion, gap write and reader
     * goes through.
     */
    private final E3StreamBlockQueue m_committedBuffers;
    /**
     * Caps outstanding pushes at 16: the 17th caller of pushExportBuffer blocks in acquire until a
     * queued push task finishes or a push is dropped, and each of those paths releases exactly one
     * permit.
     */
    private final Semaphore m_bufferPushPermits = new Semaphore(16);
    /**
     * Executor for this partition; fields commented as set in ES runnables are written only from
     * tasks submitted here.
     */
    private final ListeningExecutorService m_es;
    private final GapFillManager m_gapFillManager;
    /**
     * Only grows through updateTopicBytesFetched; read into the topic stats row.
     */
    private final AtomicLong m_topicBytesFetched = new AtomicLong();

    /**
     * Replaced in ES tasks by updateCatalog and updateGenerationId; read from any thread by
     * getGeneration.
     */
    private volatile long m_currentGenerationId;
    /**
     * Set to true by shutdown and closeAndDelete before their ES task runs, so pushes queued after
     * that point discard their container instead of writing.
     */
    private volatile boolean m_closed;

    // Indicates that the datasource is for a partition local to this host.
    private volatile boolean m_isLocalPartition;

    // Set when the reader is ready for stream polling.
    private volatile boolean m_readyForPolling;

    /**
     * Null until setupMigrateRowsDeleter is called.
     */
    private volatile MigrateRowsDeleter m_migrateRowsDeleter;

    // Null unless the table is a topic.
    // As a topic can be altered by a thread not running in the
    // ES, it must be a volatile too.
    private volatile E3TopicAttributes m_topicAttributes;

    /**
     * Null until createCoordinator; toString, doTopicRelease, becomeLeader and the close paths
     * check for null, while the other users assume it is set.
     */
    volatile E3ExportCoordinator m_coordinator;

    // Zookeeper connection and host id needed to create coordinator are provided separately
    // Set and used in createCoordinator
    private volatile ZooKeeper m_zk;
    /**
     * Boxed so that null marks a source whose coordinator has not been created yet.
     */
    private volatile Integer m_hostId;

    // Volatiles because these are set in ES runnables
    // and passed to the coordinator on initialization.
    private volatile long m_initialSeqNo = 1;
    /**
     * -1 until setRecoveredSeqNo stores a value; passed to the coordinator on initialization.
     */
    private volatile long m_recoveredSeqNo = -1;

    /**
     * Cache for getFirstSeqNoAndTimestamp; both start at 0, so the first call with a non-zero
     * first sequence number loads the timestamp.
     */
    private long m_firstSeqNo;
    private long m_firstSeqNoTimestamp;

    // Used to save the topic retention point.
    // Volatile variables are used to handle dispatching to the ES.
    private DurableCursor m_durableCursor;
    /**
     * Resolved lazily on the first updateDurableCursor call and reused after that.
     */
    private Integer m_durableCursorSlot;
    /**
     * Last deletion point reported by the queue; the ES task in saveRetentionPoint compares
     * against it to skip points already superseded.
     */
    private volatile long m_lastDeletePoint;

    /**
     * Written under the instance lock by setStatus; volatile so toString and getStatus can read it
     * without locking.
     */
    private volatile StreamStatus m_status = StreamStatus.ACTIVE;

    // Only modified in ES runnables.
    private volatile long m_lastQueuedTimestamp = 0;
    /**
     * Holds the last sequence number pushed, not a count: pushExportBufferImpl sets it to the
     * block's end sequence number and truncation resets it.
     */
    private volatile long m_tupleCount = 0;
    /**
     * Keyed by reader id; concurrent because readers are opened and removed outside the ES while
     * ES tasks iterate it.
     */
    private final Map<String, E3ExportDataSourceReader> m_readers = new ConcurrentHashMap<>();

    // Only used at initialization and passed to the coordinator.
    private ExportSequenceNumberTracker m_initialTracker = new ExportSequenceNumberTracker();

    // Currently applied topic retention and its parsed limit.
    private TopicRetentionType m_topicRetention;
    /**
     * Parsed form of m_topicRetention's limit (milliseconds or bytes, depending on policy); 0 when
     * there is no retention.
     */
    private long m_topicRetentionLimit = 0;


    /**
     * Opens or creates the block queue, seeds the initial tracker from what is already on disk,
     * and picks up topic attributes and the partition executor; no ES task is submitted here.
     */
    public E3ExportDataSource(
            Table catalogTable,
            int partitionId, int siteId,
            long genId, String overflowPath,
            boolean isLocalPartition,
            boolean createNew, E3Messenger messenger)
            throws IOException
    {
        m_currentGenerationId = genId;
        m_tableName = catalogTable.getTypeName();
        m_partitionId = partitionId;
        m_siteId = siteId;

        // Create the queue and find the initial tracker.
        String nonce = m_tableName + "_" + partitionId;
        // The queue nonce joins table name and partition id, so table ORDERS on partition 3 uses
        // "ORDERS_3".
        m_committedBuffers = new E3StreamBlockQueue(overflowPath, nonce, m_tableName, partitionId,
                genId, createNew, catalogTable.getIstopic());

        // The ranges found by scanForGap become the tracker later handed to the coordinator, so
        // data persisted before a restart is counted.
        m_initialTracker = new ExportSequenceNumberTracker(m_committedBuffers.scanForGap());
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " reading from initial PBD:" + m_initialTracker.toString());
        }

        // Initialize topic attributes from the catalog table
        m_topicAttributes = catalogTable.getIstopic() ? new E3TopicAttributes(catalogTable) : null;

        m_isLocalPartition = isLocalPartition;
        // The executor is looked up by partition id and later given back by onCoordinatorShutdown
        // through freeExecutor with the same id.
        m_es = GaldeVo.getE3ExecutorFactory().getExecutor(m_partitionId);
        m_gapFillManager = new GapFillManager(messenger);
    }

    //m_coordinator needs to be initialized as soon as possible.
    //ExportCoordination properties cannot be simultaneously initialized and tested
    public void createCoordinator(ZooKeeper zk, int hostId) {
        // ZooKeeper and host id are kept in fields as well as passed to the coordinator
        // constructor.
        m_zk = zk;
        m_hostId = hostId;

        // Must run before setReadyForPolling, setRecoveredSeqNo or any ES task that dereferences
        // m_coordinator; the coordinator receives this source so it can call back into it.
        m_coordinator = new E3ExportCoordinator(m_zk, "/db/export_coordination", m_hostId, this);
    }

    /**
     * With assertions disabled this can return null if createCoordinator has not run.
     */
    public E3ExportCoordinator getCoordinator() {
        assert m_coordinator != null;
        return m_coordinator;
    }

    /**
     * This is called after the ExportManager has created the durable cursor, and determined
     * whether the data source is going to participate in retention policy or not.
     *
     * @param readyForPolling: indicates that the reader is ready for stream polling
     * @param durableCursor: makes it possible for the data source to save retention policy data
     */
    public void setReadyForPolling(boolean readyForPolling, DurableCursor durableCursor) {
        // Stored before the ES task is scheduled so updateDurableCursor, reached through
        // onStartSeqNoUpdated, can find the cursor.
        m_durableCursor = durableCursor;
        // Topics route queue deletions through saveRetentionPoint so the coordinator learns the
        // released point; other streams hand deletions straight to the durable cursor.
        m_committedBuffers.setUpDeferredDeleter(isTopic() ? this::saveRetentionPoint : durableCursor);

        // In the ES, the flag is set before startStopTopicRetention because that method checks it;
        // on the first call it still returns early since the coordinator is initialized only
        // afterwards, and the isCoordinatorInitialized guard keeps a repeated call from
        // initializing twice.
        m_es.execute(new Runnable() { @Override public void run() {
            m_readyForPolling = readyForPolling;
            startStopTopicRetention();
            if(!m_coordinator.isCoordinatorInitialized()){
                m_coordinator.initialize(m_recoveredSeqNo, m_initialSeqNo, m_initialTracker);
            }
        }});
    }

    /**
     * Reads the queue's deletion point now and publishes it to the coordinator in the ES; if
     * points 100 and then 200 are recorded before the first task runs, that task sees 200 != 100
     * and skips, and only 200 is published.
     */
    private void saveRetentionPoint(Runnable deleteAction) {
        long lastDeletePoint = m_committedBuffers.getRetentionDeletionPoint();
        assert lastDeletePoint > 0;
        m_lastDeletePoint = lastDeletePoint;
        m_es.execute(new Runnable() { @Override public void run() {
            // could have moved past the floor value
            if (m_lastDeletePoint == lastDeletePoint) {
                m_coordinator.onReleasedSeqNo(m_lastDeletePoint);
            }
        }});
    }

    /**
     * Records the new cursor point in this source's slot first and only then passes the delete
     * action to the cursor's execute, so the saved retention point is updated before entries are
     * removed.
     */
    private void updateDurableCursor(long cursorPoint, Runnable deleteAction) {
        if (m_durableCursorSlot == null) {
            m_durableCursorSlot = m_durableCursor.slotForBlockId(getPartitionId(), getTableName());
        }
        m_durableCursor.updateCursor(m_durableCursorSlot, cursorPoint);
        m_durableCursor.execute(deleteAction);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + ": updated durable cursor to " + cursorPoint);
        }
    }

    /**
     * Retention is enforced only on the partition leader, and only once polling is ready and the
     * coordinator is initialized; a replica stops enforcement so it does not delete on its own
     * schedule.
     */
    private void startStopTopicRetention() {
        if (!m_readyForPolling || !m_coordinator.isCoordinatorInitialized()) {
            return;
        }
        if (m_coordinator.isPartitionLeader()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": starting retention policy enforcement");
            }
            m_committedBuffers.startRetentionPolicyEnforcement();
        } else {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": stopping retention policy enforcement");
            }
            m_committedBuffers.stopRetentionPolicyEnforcement();
        }
    }

    /**
     * Called when leadership moves, so enforcement follows the leader.
     */
    void onPartitionLeaderChanged() {
        // Starts or stops retention policy enforcement
        startStopTopicRetention();
    }

    /**
     * For non-topic streams, gaining mastership resumes polling on every reader; topics and
     * non-masters do nothing here.
     */
    void onMastershipChanged() {
        if (!isTopic() && m_coordinator.isMaster()) {
            for (E3ExportDataSourceReader reader : m_readers.values()) {
                reader.resumePolling();
            }
        }
    }

    /**
     * Every reader gets the new start first; for a topic, everything below the start is then
     * deleted, e.g. startSeqNo 101 deletes through entry 100.
     */
    public void onStartSeqNoUpdated(long startSeqNo) {
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.updateStartSeqNo(startSeqNo);
        }
        if (isTopic()) {
            long entryToDelete = startSeqNo - 1;
            // A local partition saves the retention point through the durable cursor before
            // deleting; a non-local one deletes immediately.
            if (isLocalPartition()) {
                // saves the retention point
                updateDurableCursor(entryToDelete, () -> deleteToEntryId(entryToDelete));
            } else {
                // directly delete old pbd blocks when this source is not a local partition
                deleteToEntryId(entryToDelete);
            }
        }
    }

    /**
     * Failures are logged and swallowed so a bad deletion does not stop processing of the
     * coordinator's update.
     */
    private void deleteToEntryId(long entryId) {
        try {
            m_committedBuffers.deleteToEntryId(entryId);
        }
        catch (Throwable t) {
            exportLog.warn("Unexpected error trying to delete old PBD files based on update from remote leader",t);
        }
    }

    /**
     * The timestamp is re-read from the queue only when the first sequence number has moved, e.g.
     * first seq 1 then 1 reuses the cached time, 1 then 501 reloads it.
     */
    Pair<Long, Long> getFirstSeqNoAndTimestamp() throws IOException {
        // Only refresh the cached timestamp when the first seqNo changes.
        long newSeqNo = m_committedBuffers.getFirstSeqNo();
        if (newSeqNo != m_firstSeqNo) {
            m_firstSeqNoTimestamp = m_committedBuffers.getFirstSeqNoTimestamp();
            m_firstSeqNo = newSeqNo;
        }
        return new Pair<>(m_firstSeqNo, m_firstSeqNoTimestamp);
    }

    // Can be called in any thread.
    public long getBytesOnDisk() throws IOException {
        return m_committedBuffers.getBytesOnDisk();
    }

    public boolean isLocalPartition() {
        return m_isLocalPartition;
    }

    public boolean isClosed() {
        return m_closed;
    }

    /**
     * Synchronized writer; readers use the volatile field directly.
     */
    public synchronized void setStatus(StreamStatus status) {
        m_status = status;
    }

    public StreamStatus getStatus() {
        return m_status;
    }

    // Can be called in any thread.
    public long getLastQueuedTimestamp() {
        return m_lastQueuedTimestamp;
    }

    // Can be called in any thread.
    public long getTupleCount() {
        return m_tupleCount;
    }

    // This function is called asynchronously to the ES
    public boolean processExportControl(StreamControlOperation operation) {
        boolean released = false;
        switch (operation) {
        case RELEASE:
            for (E3ExportDataSourceReader reader : m_readers.values()) {
                if (reader.isBlocked()) {
                    reader.releaseGap();
                    released = true;
                }
            }
            break;
        default:
        }
        return released;
    }

    /**
     * The returned future fails with IllegalArgumentException for a non-topic or for an operation
     * other than RELEASE; RELEASE completes later in the ES.
     */
    public CompletableFuture<Boolean> processTopicControl(StreamControlOperation operation) {
        CompletableFuture<Boolean> fut = new CompletableFuture<>();
        if (!isTopic()) {
            fut.completeExceptionally(new IllegalArgumentException(this + " is not a topic"));
            return fut;
        }
        switch (operation) {
            case RELEASE:
                doTopicRelease(fut);
                break;
            default: {
                fut.completeExceptionally(
                        new IllegalArgumentException(this + " received an unsupported control operation " + operation)
                );
            }
        }
        return fut;
    }

    /**
     * Completes with false when there is no coordinator or this host is not the partition leader;
     * otherwise with the result of the coordinator's releaseGaps.
     */
    private void doTopicRelease(CompletableFuture<Boolean> fut) {
        m_es.execute(new Runnable() { @Override public void run() {
            if (m_coordinator == null || !m_coordinator.isPartitionLeader()) {
                fut.complete(false);
            } else {
                fut.complete(m_coordinator.releaseGaps());
            }
        }});
    }

    // This function is called asynchronously to the ES
    public void becomeLeader() {
        m_es.execute(new Runnable() { @Override public void run() {
            if (m_coordinator != null && !m_coordinator.isPartitionLeader()) {
                try {
                    if (!m_es.isShutdown() || !m_closed) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this + " becoming partition leader");
                        }
                        m_coordinator.becomeLeader();
                    }
                } catch (Exception e) {
                    exportLog.error(E3ExportDataSource.this + ": Error in becoming leader", e);
                }
            }
        }});
    }

    /**
     * Same as the three-argument form with a null data sink.
     */
    public E3ExportDataSourceReader openForRead(String readerId, boolean isCoordinated)
            throws IOException
    {
        return openForRead(readerId, isCoordinated, null);
    }

    // This function is called asynchronously to the ES
    public E3ExportDataSourceReader openForRead(String readerId, boolean isCoordinated, E3DataSink clientDataSink)
            throws IOException
    {
        // Each reader reads the shared committed queue; putting an existing id into the map
        // replaces the earlier reader.
        E3ExportDataSourceReader reader = new E3ExportDataSourceReader(readerId, this, m_committedBuffers, isCoordinated, clientDataSink);
        m_readers.put(readerId, reader);

        // Register the reader as a mailbox endpoint
        E3ExportManager.getMessenger().registerEndPoint(reader);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " added reader " + readerId + "(" + m_readers.size() + " readers)");
        }
        return reader;
    }

    // This function is called asynchronously to the ES
    void removeReader(String readerId) throws IOException {
        // An unknown id throws IllegalArgumentException before anything is unregistered.
        E3ExportDataSourceReader reader = m_readers.remove(readerId);
        if (reader == null) {
            throw new IllegalArgumentException("No E3ExportDataSourceReader for " + readerId);
        }

        // UnRegister the reader as a mailbox endpoint
        E3ExportManager.getMessenger().unRegisterEndPoint(reader);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " removed reader " + readerId + "(" + m_readers.size() + " readers)");
        }
    }

    // Called in ES Thread
    private void kickReaders(long startSeqNo, long lastSeqNo) {
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.onData(startSeqNo, lastSeqNo);
        }
    }

    public boolean hasReaders() {
        // True once at least one reader has been opened and not removed.
        return m_readers.size() > 0;
    }

    public void forwardLastCommittedSequenceNumbers() {
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.forwardLastCommittedSequenceNumber();
        }
    }

    public String getTableName() {
        return m_tableName;
    }

    public int getPartitionId() {
        return m_partitionId;
    }

    public int getSiteId() {
        return m_siteId;
    }

    /**
     * Generation at which the on-disk queue was created, as opposed to m_currentGenerationId,
     * which follows catalog updates.
     */
    public long getGenerationIdCreated() {
        return m_committedBuffers.getGenerationIdCreated();
    }

    // This function is called asynchronously to the ES
    public long getGeneration() {
        return m_currentGenerationId;
    }

    /**
     * Orders by partition id first and then table name, e.g. partition 2 sorts before partition 5
     * whatever the names.
     */
    @Override
    public int compareTo(final E3ExportDataSource o) {
        int result = m_partitionId - o.m_partitionId;
        if (result != 0) {
            return result;
        }
        result = m_tableName.compareTo(o.m_tableName);
        if (result != 0) {
            return result;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality matches compareTo, so two sources are equal exactly when partition id and table
        // name match.
        if (!(o instanceof E3ExportDataSource)) {
            return false;
        }
        return compareTo((E3ExportDataSource) o) == 0;
    }

    @Override
    public int hashCode() {
        // Sums the table name hash and partition id, so sources equal under equals hash alike.
        int result = 0;
        result += m_tableName.hashCode();
        result += m_partitionId;
        return result;
    }

    /**
     * Minimum last released sequence number over readers that have released something; readers
     * reporting 0 are ignored, e.g. 0, 50, 30 gives 30, and all zeros or no readers gives 0.
     */
    private long getMinReleasedSeqNo() {
        long min = Long.MAX_VALUE;
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            long readerMin = reader.getLastReleasedSeqNo();
            min = (readerMin == 0 ? min : Math.min(min, readerMin));
        }
        return (min == Long.MAX_VALUE ? 0 : min);
    }

    /**
     * Inclusive end of a block: start 10 with 5 tuples ends at 14.
     */
    private long calcEndSequenceNumber(long startSeq, int tupleCount) {
        return startSeq + tupleCount - 1;
    }

    /**
     * A sequence number counts as acked only when some release has happened and it is at or below
     * that point: seqNo 10 with released 14 is acked, with released 0 it is not.
     */
    private boolean isAcked(long seqNo, long releasedSeqNo) {
        return releasedSeqNo > 0 && seqNo <= releasedSeqNo;
    }

    /**
     * Runs in the ES: drops the buffer for a non-local partition, otherwise wraps it as a stream
     * block, marks what readers already released, records the range, persists it and wakes the
     * readers.
     */
    private void pushExportBufferImpl(
            long startSequenceNumber,
            long committedSequenceNumber,
            int tupleCount,
            long uniqueId,
            DBBPool.BBContainer cont) throws Exception
    {
        long lastSequenceNumber = calcEndSequenceNumber(startSequenceNumber, tupleCount);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " pushing export buffer [" +
                    startSequenceNumber + "," + lastSequenceNumber + "]");
        }

        final ByteBuffer buffer = cont.b();
        assert(buffer.capacity() > 28);

        // A non-local partition owns no data here, so the container is discarded to return its
        // memory and nothing is recorded.
        if (!isLocalPartition()) {
            exportLog.warn(this + " not in catalog, dropping buffer.  Buffer info: " +
                    "[" + startSequenceNumber + "," + lastSequenceNumber + "] " +
                    "Size: " + tupleCount);
            cont.discard();
            return;
        }

        // Little-endian order is set on the buffer before it is wrapped into the stream block.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Sequence numbers must grow from push to push; m_tupleCount keeps the last one for stats
        // and later checks.
        assert(lastSequenceNumber > m_tupleCount);
        m_tupleCount = lastSequenceNumber;

        // Taken before the block is built so it can be compared with the block's start.
        long releasedSeqNo = getMinReleasedSeqNo();
        try {
            // Build a StreamBlock from the container and record it to the durable storage
            StreamBlock sb =
                    new StreamBlock(BinaryDequeReader.Entry.wrap(cont),
                            startSequenceNumber, committedSequenceNumber, tupleCount, uniqueId);

            // When every active reader has already released past this block's start, the block is
            // marked released to that point, e.g. block [11,20] with released 15 is released to
            // 15.
            if (isAcked(sb.startSequenceNumber(), releasedSeqNo)) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + " setting releaseSeqNo as " + releasedSeqNo
                            + " for SB [" + sb.startSequenceNumber() + "," + sb.lastSequenceNumber() + "]");
                }
                sb.releaseTo(releasedSeqNo);
            }

            // The tracker gets the full range even when part of it is already released.
            m_initialTracker.addRange(startSequenceNumber, lastSequenceNumber);
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " appends [" + sb.unreleasedSequenceNumber()
                        + "," + lastSequenceNumber + "] to tracker.");
            }
            m_lastQueuedTimestamp = sb.getTimestamp();
            // The offer persists the block; readers are kicked only afterwards so they never look
            // for data not yet in the queue.
            m_committedBuffers.offer(sb);
            kickReaders(startSequenceNumber, lastSequenceNumber);
        } catch (IOException e) {
            // Failing to persist export data stops the local node instead of losing rows silently.
            GaldeVo.crashLocalGaldeVo("Unable to write to export overflow on " + this, true, e);
        }
    }

    /**
     * Entry point from any thread; ownership of cont passes to the ES task once it is accepted,
     * and every other path discards cont and returns its permit.
     */
    public void pushExportBuffer(
            final long exportSequenceNumber,
            final long committedSequenceNumber,
            final int tupleCount,
            final long uniqueId,
            final DBBPool.BBContainer cont)
    {
        // A null container is ignored without taking a permit.
        if (cont == null) {
            return;
        }

        // It is possible that the flow is blocked writing the commit buffers to the PBD.
        // Let's constrain the number of outstanding pushes before they have to compete for ES access.
        try {
            // Blocks while 16 pushes are still pending; an interrupt discards the container and is
            // rethrown as a RuntimeException.
            m_bufferPushPermits.acquire();
        } catch (InterruptedException e) {
            // discard the container only when an exception is thrown
            cont.discard();
            throw new RuntimeException(e);
        }

        // A closed data source drops the buffer.
        if (m_closed) {
            // The rate-limited logger takes the current time so repeated drops within a minute
            // stay silent.
            exportLogLimited.log(this + " is closed: ignoring export buffer with " +
                    tupleCount + " rows",
                    EstTime.currentTimeMillis());
            cont.discard();
            m_bufferPushPermits.release();
            return;
        }

        try {
            m_es.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again in the task because the source can close between
                        // scheduling and running.
                        if (!m_closed) {
                            pushExportBufferImpl(
                                    exportSequenceNumber,
                                    committedSequenceNumber,
                                    tupleCount,
                                    uniqueId,
                                    cont);
                        } else {
                            cont.discard();
                        }
                    } catch (Throwable t) {
                        // Any failure while pushing crashes the local node; the finally block
                        // still returns the permit.
                        GaldeVo.crashLocalGaldeVo(
                                "Error pushing export  buffer on " + E3ExportDataSource.this, true, t);
                    } finally {
                        m_bufferPushPermits.release();
                    }
                }
            });
        } catch (RejectedExecutionException rej) {
            // Handle rejected export buffers; discard to avoid a memory leak in Java
            m_bufferPushPermits.release();
            cont.discard();
            exportLog.info("Error pushing export  buffer on " + this, rej);
        } catch (Throwable t) {
            // discard the encapsulated container if it wasn't converted to a task
            m_bufferPushPermits.release();
            cont.discard();
            throw t;
        }
    }

    // Truncate the exported stream to the given snapshot sequence number.
    // Runs in the ES; returns a future that completes when done.
    public ListenableFuture<?> truncateExportToSeqNo(
            final ExportDataSource.StreamStartAction action,
            long sequenceNumber,
            long generationIdCreated) {

        // The returned future completes when truncation is done; any failure inside crashes the
        // local node.
        return m_es.submit(new Runnable() { @Override public void run() {
            try {
                // RECOVER truncation must happen before polling starts.
                assert action != ExportDataSource.StreamStartAction.RECOVER || !m_readyForPolling;
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(E3ExportDataSource.this + " truncating for " + action
                            + ", on sequence number " + sequenceNumber
                            + ", initial generation ID " + m_committedBuffers.getGenerationIdCreated());
                }

                // A negative sequence number truncates nothing: -1 on a non-zero partition with an
                // empty tracker means the snapshot had no data for it, and any other negative
                // value is logged as an error.
                if (sequenceNumber < 0) {
                    if (sequenceNumber == -1 && m_partitionId != 0 && m_initialTracker.isEmpty()) {
                        // No data for this partition in the snapshot: nothing to truncate.
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this
                                    + " ignoring truncation for partition " + m_partitionId);
                        }
                    } else {
                        exportLog.error("Snapshot does not include valid truncation point for "
                                + E3ExportDataSource.this + ", partition " + m_partitionId);
                    }
                    return;
                }

                // Blocks from stale generations are dropped first; if any were deleted the tracker
                // is rebuilt from the remaining data on disk.
                if (m_committedBuffers.deleteStaleBlocks(generationIdCreated)) {
                    m_initialTracker = new ExportSequenceNumberTracker(m_committedBuffers.scanForGap());

                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(E3ExportDataSource.this + " reading from PBD after purging stale data:"
                                + m_initialTracker.toString());
                    }

                }

                // On recover, or for a topic, truncate the export stream to discard
                // the data that is not covered by this snapshot.
                if (action == ExportDataSource.StreamStartAction.RECOVER || isTopic()) {
                    // Queue and tracker are both cut after sequenceNumber so they stay consistent,
                    // e.g. data [1,800] truncated at 500 keeps [1,500].
                    m_committedBuffers.truncateToSequenceNumber(sequenceNumber);
                    m_initialTracker.truncateAfter(sequenceNumber);
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(E3ExportDataSource.this + " truncated PBD to:" + m_initialTracker.toString());
                    }
                }

                // Only RECOVER and REJOIN continue from the snapshot point: sequence number 500
                // sets m_tupleCount to 500 and m_initialSeqNo to 501, which setReadyForPolling
                // later passes to the coordinator; other actions leave m_tupleCount at 0 and
                // m_initialSeqNo unchanged.
                m_tupleCount = 0;
                if (action == ExportDataSource.StreamStartAction.RECOVER || action == ExportDataSource.StreamStartAction.REJOIN) {
                    m_tupleCount = sequenceNumber;
                    m_initialSeqNo = m_tupleCount + 1;
                }

            } catch (Throwable t) {
                GaldeVo.crashLocalGaldeVo(
                        "Error while trying to truncate export to seq " +
                                sequenceNumber + " on " + E3ExportDataSource.this, true, t);
            }
        }});
    }

    /**
     * Sync the export buffers to disk, unless the source is closed.
     */
    private class SyncRunnable implements Runnable {

        @Override
        public void run() {
            // Nothing is synced once the source is closed.
            if (m_closed) {
                return;
            }

            try {
                // A sync failure is logged rather than crashing, unlike write failures in
                // pushExportBufferImpl.
                m_committedBuffers.sync();
            } catch (IOException e) {
                exportLog.error(E3ExportDataSource.this + " failed to sync export overflow", e);
            }
        }

    }

    /**
     * The returned future completes after the sync task has run.
     */
    public ListenableFuture<?> sync() {
        return m_es.submit(new SyncRunnable());
    }

    /**
     * Close the underlying datastore and delete it
     */
    public void closeAndDelete() {
        // Set before the task is queued so pushes arriving meanwhile drop their buffers.
        m_closed = true;

        m_es.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Deletes the queue's files as well as closing it; the coordinator shutdown
                    // then leads to the executor being freed, or onCoordinatorShutdown is called
                    // directly when no coordinator was ever created.
                    m_committedBuffers.closeAndDelete();
                    if (m_coordinator != null) {
                        m_coordinator.shutdown();
                    } else {
                        onCoordinatorShutdown();
                    }
                    exportLog.info("Closed and deleted " + E3ExportDataSource.this);
                } catch (Exception e) {
                    // Failures are logged at a limited rate instead of propagating, since this
                    // method returns nothing to wait on.
                    exportLog.rateLimitedLog(60, Level.WARN, e,
                            "Error closing commit buffers on " + E3ExportDataSource.this);
                }
            }
        });
    }

    // Close the PBD and shut down the coordinator in the ES.
    public ListenableFuture<?> shutdown() {
        // Like closeAndDelete but keeps the on-disk data and returns a future for callers that
        // must wait for the close.
        m_closed = true;

        return m_es.submit(new Runnable() { @Override public void run() {
            try {
                m_committedBuffers.close();
                if (m_coordinator != null) {
                    m_coordinator.shutdown();
                } else {
                    onCoordinatorShutdown();
                }
                exportLog.info("Closed " + E3ExportDataSource.this);
            } catch (Exception e) {
                exportLog.error(E3ExportDataSource.this + ": shutdown failed", e);
            }
        }});
    }

    /**
     * Final step of closing: gives the partition executor back to the factory and tells the export
     * manager this table and partition are closed.
     */
    public void onCoordinatorShutdown() {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Freeing executor");
        }
        GaldeVo.getE3ExecutorFactory().freeExecutor(m_partitionId);

        // Notify the ExportManager that the data source has closed.
        GaldeVo.getExportManager().onClosedSource(m_tableName, m_partitionId);
    }

    /**
     * Creates the deleter for the given partition id with this source's table name.
     */
    public void setupMigrateRowsDeleter(int partitionId) {
        m_migrateRowsDeleter = new MigrateRowsDeleter(m_tableName, partitionId);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("MigrateRowsDeleter has been initialized for table: " + m_tableName + ", partition:" + partitionId);
        }
    }

    /**
     * Null until setupMigrateRowsDeleter has run.
     */
    MigrateRowsDeleter getMigrateRowsDeleter() {
        return m_migrateRowsDeleter;
    }

    public void updateCatalog(final Table table, final long genId) {
        // A closed source ignores catalog updates.
        if (m_closed) return;

        m_es.execute(new Runnable() { @Override public void run() {
            try {
                m_currentGenerationId = genId;
                // Metadata pairs the queue's creation generation with the new generation, and
                // writing it is fatal to the local node if the header cannot be written.
                PersistedMetadata metadata = new PersistedMetadata(table, m_partitionId,
                        m_committedBuffers.getGenerationIdCreated(), genId);
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(E3ExportDataSource.this + ": Updating schema to generation: " + genId);
                }
                m_committedBuffers.updateSchema(metadata);
            } catch (IOException e) {
                GaldeVo.crashLocalGaldeVo("Unable to write PBD export header on " + E3ExportDataSource.this, true, e);
            }
        }});
    }

    public void updateGenerationId(final long genId) {
        // Only the generation is updated; the on-disk schema is left unchanged.
        m_es.execute(new Runnable() { @Override public void run() {
            m_currentGenerationId = genId;
        }});
    }

    @Override
    public String toString() {
        // Renders like "E3 Source ORDERS:3 (ACTIVE, leader)"; the role is "undefined" before the
        // coordinator exists.
        StreamStatus status = getStatus();
        String role = " undefined";
        if (m_coordinator != null) {
            role = m_coordinator.isPartitionLeader() ? ", leader" : ", replica";
        }
        return "E3 Source " + getTableName() + ":" + getPartitionId() +
                " (" + status + role + ")";
    }

    public ListeningExecutorService getExecutorService() {
        return m_es;
    }

    ExportSequenceNumberTracker getInitialTracker() {
        // Returns a duplicate of the tracker rather than the field itself.
        return m_initialTracker.duplicate();
    }

    // Set the recovered seqNo before the coordinator is initialized.
    public void setRecoveredSeqNo(long recoveredSeqNo) {
        // Must run before setReadyForPolling initializes the coordinator, and after
        // createCoordinator since the assertion dereferences it.
        assert !m_coordinator.isCoordinatorInitialized();
        m_recoveredSeqNo = recoveredSeqNo;
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " recovered seqNo = " + m_recoveredSeqNo);
        }
    }

    public boolean isTopic() {
        // Topic-ness follows m_topicAttributes, which only the constructor and applyTopicProfile
        // set.
        return m_topicAttributes != null;
    }

    public TopicPartition getTopicPartition() {
        return new TopicPartition(m_tableName, m_partitionId);
    }

    // Role names allowed to access this topic, or null if not a topic.
    public List<String> getTopicAllowedRoleNames() {
        // Null for a non-topic; checkAllowedTopic treats null and an empty list as open to
        // everyone.
        if (m_topicAttributes != null) {
            return m_topicAttributes.getTopicAllowedRoleNames();
        }
        return null;
    }

    public Errors checkAllowedTopic(AuthSystem.AuthUser authUser) {
        // With security disabled the check always passes and authUser may be null.
        boolean security = GaldeVo.instance().getCatalogContext().getDeployment().getSecurity().isEnabled();
        assert authUser != null || !security : this + " handling an unauthenticated user with security enabled";
        if (!security) {
            return Errors.NONE;
        }

        // Administrators can use any topic.
        if(authUser.hasPermission(Permission.ADMIN)){
            return Errors.NONE;
        } else {
            // The case-insensitive set makes role matching ignore case: groups {"Analysts"} match
            // allowed role "analysts".
            Set<String> userRoles = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            userRoles.addAll(authUser.getGroupNames());

            // Compare the user's groups, ignoring case, to those allowed for the topic;
            // no allowed roles means any user has the permission.
            List<String> topicAllowed = getTopicAllowedRoleNames();
            // Allowed when the topic lists no roles or any listed role is among the user's groups;
            // otherwise TOPIC_AUTHORIZATION_FAILED is returned.
            boolean allowed = topicAllowed == null
                    || topicAllowed.isEmpty()
                    || topicAllowed.stream().anyMatch(i -> userRoles.contains(i));
            if (exportLog.isDebugEnabled()) {
                if (allowed) {
                    exportLog.debug(this + ": user " + authUser.m_name + ", with roles " + userRoles +
                            " is allowed access to topic " + getTableName());
                } else {
                    exportLog.debug(this + ": user " + authUser.m_name + ", with roles " + userRoles +
                            " is denied access to topic " + getTableName());
                }
            }
            return allowed ? Errors.NONE : Errors.TOPIC_AUTHORIZATION_FAILED;
        }
    }

    /**
     * Runs in the ES so retention changes are ordered with pushes and deletions; any failure,
     * including an unparsable limit, crashes the local node.
     */
    public void applyTopicProfile(Table updatedTable, Map<String, TopicProfileType> profiles) {
        assert isTopic() : this + " should be a topic";
        m_es.execute(new Runnable() { @Override public void run() {
            try {
                TopicRetentionType retention = getConfiguredRetention(profiles);
                // Limits are compared after parsing, so two limit strings that parse to the same
                // value count as unchanged.
                long newLimit = retention != null ? parseRetentionLimit(retention) : 0;
                // Unchanged when the policy and parsed limit match, or when both old and new are
                // none; either case returns without touching the queue.
                if ((m_topicRetention != null && retention != null)) {
                    if (m_topicRetention.getPolicy() == retention.getPolicy() && m_topicRetentionLimit == newLimit) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this + ": unchanged retention ("
                                    + retention.getPolicy().name() + ", " + newLimit + ")");
                        }
                        return;
                    }
                } else if (m_topicRetention == null && retention == null) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(E3ExportDataSource.this + ": unchanged retention (NONE)");
                    }
                    return;
                }
                if (m_topicRetention != null) {
                    StringBuilder sb = new StringBuilder(E3ExportDataSource.this.toString())
                            .append(": changing ").append(m_topicRetention.getPolicy().name())
                            .append(" retention from ").append(m_topicRetention.getLimit())
                            .append(" to ").append(retention != null ? retention.getLimit() : "NONE");
                    exportLog.info(sb.toString());

                    // The old enforcement is stopped before the new policy is set;
                    // startStopTopicRetention restarts it afterwards only if this host is the
                    // partition leader.
                    if (m_committedBuffers.isRetentionPolicyEnforced()) {
                        m_committedBuffers.stopRetentionPolicyEnforcement();
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this + ": stopped retention ("
                                    + m_topicRetention.getPolicy().name() + ", " + m_topicRetention.getLimit() + ")");
                        }
                    }
                } else {
                    StringBuilder sb = new StringBuilder(E3ExportDataSource.this.toString())
                            .append(": using ").append(retention.getPolicy().name())
                            .append(" retention of ").append(retention != null ? retention.getLimit() : "NONE");
                    exportLog.info(sb.toString());
                }

                // when none is specified, topic becomes unlimited
                if (retention != null) {
                    m_committedBuffers.setRetentionPolicy(
                            convertPolicy(retention.getPolicy()),
                            newLimit);
                } else {
                    // A null retention leaves the topic unlimited.
                    m_committedBuffers.setRetentionPolicy(null);
                }
                startStopTopicRetention();

                // The applied retention and attributes are recorded only after the queue accepted
                // the new policy.
                m_topicRetention = retention;
                m_topicRetentionLimit = newLimit;
                m_topicAttributes = new E3TopicAttributes(updatedTable);
            } catch (Exception ex) {
                GaldeVo.crashLocalGaldeVo("Unable to apply topic profile on " + E3ExportDataSource.this, true, ex);
            }
        }});
    }

    /**
     * Resolves the retention for the topic's profile: no profile name, or a profile without
     * retention, gives the TIME default; a named profile that is missing from the map gives null,
     * which applyTopicProfile treats as unlimited.
     */
    TopicRetentionType getConfiguredRetention(Map<String, TopicProfileType> profiles) {
        TopicRetentionType retention = null;
        TopicProfileType profile = null;
        String profileName = m_topicAttributes.getTopicProfile();
        if (profileName != null) {
            profile = profiles.get(profileName);
            if (profile != null) {
                retention = profile.getRetention();
            } else if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " cannot find profile " + profileName + " no retention applicable");
            }
        }
        // profile != null here means a profile was found but had no retention; a name that was not
        // found keeps retention null.
        if (retention == null && (profileName == null || profile != null)) {
            // default to 7 days
            retention = new TopicRetentionType();
            retention.setPolicy(TopicRetentionPolicyEnum.TIME);
            retention.setLimit(TOPIC_DEFAULT_RETENTION);
        } else {
            assert retention == null || retention.getLimit() != null
                    : "profile " + (profileName == null ? "defaults" : profileName) + " has no retention limit";
        }
        return retention;
    }

    /**
     * Gap fill messages are forwarded to the manager, which serves other hosts' requests and this
     * host's own client session.
     */
    void handleGapFillMessage(GapFillMessage message) {
        m_gapFillManager.handleMessage(message);
    }

    /**
     * True only while no client gap session is active.
     */
    boolean canRequestGapFill() {
        return m_gapFillManager.canMakeRequest();
    }

    void requestGapFill(Collection<Integer> hostIds, Collection<Range<Long>> gaps) {
        m_gapFillManager.requestGapFill(hostIds, gaps);
    }

    /**
     * TIME limits are parsed as time spans and SIZE limits as byte counts; any other policy
     * throws.
     */
    private long parseRetentionLimit(TopicRetentionType retention)  throws RetentionPolicyMgr.RetentionLimitException {
        switch (retention.getPolicy()) {
            case TIME:
                return RetentionPolicyMgr.parseTimeLimit(retention.getLimit());
            case SIZE:
                return RetentionPolicyMgr.parseByteLimit(retention.getLimit());
            default:
                throw new RuntimeException(String.format("Unsupported retention policy \"%s\"", retention.getPolicy()));
        }
    }

    /**
     * Maps deployment policy to the deque's policy: TIME to TIME_MS, SIZE to MAX_BYTES; any other
     * throws.
     */
    private BinaryDeque.RetentionPolicyType convertPolicy(TopicRetentionPolicyEnum deploymentPolicy) {
        switch (deploymentPolicy) {
            case TIME:
                return BinaryDeque.RetentionPolicyType.TIME_MS;
            case SIZE:
                return BinaryDeque.RetentionPolicyType.MAX_BYTES;
            default:
                throw new RuntimeException(String.format("Unsupported retention policy \"%s\"", deploymentPolicy));
        }
    }

    /**
     * Server side answers other hosts' gap fill requests through a session manager; client side
     * holds at most one outgoing session, tracked by m_clientSession.
     */
    private final class GapFillManager {
        private final E3Messenger m_messenger;
        private final E3ServerGapSessionManager m_serverManager;
        /**
         * Volatile because it is set when a request starts and cleared by the gap writer's close,
         * which can run on other threads.
         */
        private volatile E3ClientGapSession m_clientSession;

        GapFillManager(E3Messenger messenger) {
            m_messenger = messenger;
            m_serverManager = new E3ServerGapSessionManager(m_es, GaldeVo.instance().getSES(false), m_messenger);
        }

        void handleMessage(GapFillMessage message) {
            assert m_tableName.equals(message.getStreamName()) && m_partitionId == message.getPartitionId();
            // A request opens a queue reader named after the requester's HSId and starts a server
            // session; if the reader cannot be opened, an error response goes back to the
            // requester.
            if (message instanceof GapFillRequest) {
                try {
                    String readerId = CoreUtils.hsIdToString(message.m_sourceHSId);
                    E3StreamBlockQueueReader reader = m_committedBuffers.openForRead(readerId, true);
                    m_serverManager.createSession(reader, (GapFillRequest) message);
                } catch (IOException e) {
                    exportLog.warn(E3ExportDataSource.this + ": Error opening stream block reader", e);
                    E3ServerGapSession.sendErrorResponse(m_messenger, message);
                }
            } else if (message instanceof GapFillContinue) {
                m_serverManager.continueSession((GapFillContinue) message);
            } else if (message instanceof GapFillResponse) {
                // A response with no client session, for instance one arriving after the session
                // closed, is logged and dropped.
                if (m_clientSession == null) {
                    exportLog.info(E3ExportDataSource.this + ": Received response message when there is no client session: " +
                            CoreUtils.hsIdToString(message.m_sourceHSId));
                } else {
                    m_clientSession.handleResponse((GapFillResponse) message);
                }
            } else {
                // Any other message type is treated as fatal for the local node.
                GaldeVo.crashLocalGaldeVo(E3ExportDataSource.this + ": Received unsuported gap fill message: " + message);
            }
        }

        /**
         * Sends one client session to the listed hosts for the given ranges; must only be called
         * when canMakeRequest is true.
         */
        void requestGapFill(Collection<Integer> hostIds, Collection<Range<Long>> ranges) {
            assert m_clientSession == null;
            // Maps each replica's host id to its HSId; Collectors.toMap throws
            // IllegalStateException if two replicas share a host id.
            Map<Integer, Long> hostToHsid = m_messenger.getReplicasFor(m_partitionId).stream()
                    .collect(Collectors.toMap(CoreUtils::getHostIdFromHSId, Function.identity()));
            ArrayList<Long> hsIds = new ArrayList<>(hostIds.size());
            // Hosts with no replica of this partition are skipped; if none remain the request is
            // abandoned without a session.
            for (Integer hostId : hostIds) {
                Long hsId = hostToHsid.get(hostId);
                if (hsId != null) {
                    hsIds.add(hsId);
                }
            }
            if (hsIds.isEmpty()) {
                exportLog.info(this + ": Could not find any hsIds to send a gap fill request to: " + hostIds);
                return;
            }
            E3GapWriter writer;
            try {
                writer = new E3GapWriter() {
                    // Wraps the queue's gap writer so each filled block is checked against the
                    // coordinator and reported to it.
                    E3GapWriter m_writer = m_committedBuffers.openGapWriter();

                    @Override
                    public void updateMetadata(PersistedMetadata metadata) throws IOException {
                        m_writer.updateMetadata(metadata);
                    }
                    @Override
                    public void offer(StreamBlock block) throws IOException {
                        // Blocks that end before the coordinator's start are dropped: with start
                        // 100, block [40,90] is skipped while [90,120] is written.
                        if (m_coordinator.getStartSeqNo() > block.lastSequenceNumber()) {
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug(E3ExportDataSource.this + ": Received block that is before first sequence number "
                                        + m_coordinator.getStartSeqNo() + ": " + block);

                            }
                            return;
                        }
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace(E3ExportDataSource.this + ": Filling gap with:  " + block);
                        }
                        m_writer.offer(block);
                        // After the write, the coordinator is told the range is filled.
                        m_coordinator.onFillRows(block.startSequenceNumber(), block.lastSequenceNumber());
                    }
                    @Override
                    public void close() throws IOException {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this + ": Closing gap writer");
                        }
                        // Clearing the session first lets canMakeRequest return true again;
                        // readers are then notified and the coordinator asked for fresh trackers.
                        m_clientSession = null;
                        m_writer.close();
                        m_readers.values().forEach(E3ExportDataSourceReader::onGapFillCompletion);
                        m_coordinator.requestTrackers();
                    }
                };
            } catch (IOException e) {
                exportLog.warn(E3ExportDataSource.this + ": Failed to open a new gap writer", e);
                return;
            }
            // The session is stored before start so responses arriving early are routed to it.
            m_clientSession = new E3ClientGapSession(
                    m_es, GaldeVo.instance().getSES(false), m_messenger, writer, m_tableName, m_partitionId, hsIds, ranges);
            m_clientSession.start();
        }

        boolean canMakeRequest() {
            // True when no client session is active; getTopicStatsRow also reads it.
            return m_clientSession == null;
        }
    }

    /**
     * Reported in toString and set through setStatus.
     */
    public enum StreamStatus
    {
        ACTIVE,
        DROPPED,
        BLOCKED,
    }

    /**
     * Topic states shown in the stats row; computed in getTopicStatsRow.
     */
    public enum TopicStatus
    {
        STABLE,
        BACKFILLING,
        BLOCKED,
        ORPHANED
    }

    /**
     * Builds the stats row in the ES; zero values such as no pushed rows or no timestamps are
     * reported as null.
     */
    public ListenableFuture<TopicStatsSource.StatsRow> getTopicStatsRow() {
        assert isTopic() : this + " should be a topic";
        return m_es.submit(new Callable<TopicStatsSource.StatsRow>() {
            @Override
            public TopicStatsSource.StatsRow call() throws Exception {
                Pair<Long, Long> firstOffset = getFirstSeqNoAndTimestamp();
                // A non-local partition is ORPHANED; a local one is BACKFILLING with gaps and
                // STABLE without.
                TopicStatus status = isLocalPartition() ?
                        getCoordinator().hasGaps() ? TopicStatus.BACKFILLING : TopicStatus.STABLE
                        : TopicStatus.ORPHANED;
                // Gaps with no gap fill session in progress are reported as BLOCKED rather than
                // BACKFILLING.
                if (status == TopicStatus.BACKFILLING && m_gapFillManager.canMakeRequest()) {
                    status = TopicStatus.BLOCKED;
                }
                String retentionStatus = null;
                if (m_topicRetention != null) {
                    // The retention column shows the configured limit string, or null when the
                    // topic is unlimited.
                    retentionStatus = m_topicRetention.getLimit();
                }
                return new TopicStatsSource.StatsRow(
                        getSiteId(),
                        getTableName(),
                        getPartitionId(),
                        firstOffset.getFirst() <= 0 ? null : firstOffset.getFirst(),
                        getTupleCount() == 0 ? null : getTupleCount(),
                        firstOffset.getSecond() == 0 ? null : firstOffset.getSecond(),
                        getLastQueuedTimestamp() == 0 ? null : getLastQueuedTimestamp(),
                        getBytesOnDisk(),
                        m_topicBytesFetched.get(),
                        status.name(),
                        Boolean.toString(getCoordinator().isMaster()),
                        m_topicAttributes.getTopicProfile(),
                        retentionStatus);
            }
        });
    }

    /**
     * Track bytes fetched from the topic for stats
     */
    public void updateTopicBytesFetched(int howMany) {
        // Adds the fetched byte count to the running total shown in topic stats.
        m_topicBytesFetched.addAndGet(howMany);
    }
}
