/*
 * Tracks one reader's position in the stream block queue of a single table partition and hands its
 * blocks to a client. poll returns the block holding the first unpolled sequence number and moves
 * that cursor past it, while acks (localAck, or onRemoteAck from replicas) release queue bytes up
 * to a sequence number and store it in the durable cursor. When coordinated, only the master
 * polls, and a missing range before the next stored block blocks polling as a gap until gap fill,
 * gap release or auto release clears it. Most state is guarded by the object monitor, and the
 * client sink is notified through onData and resumePolling.
 */
package org.galdevo.e3;

import com.google_voltpatches.common.collect.DiscreteDomain;
import com.google_voltpatches.common.collect.Range;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.Pair;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.ExportStatsBase;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.e3.consumer.PollBlock;
import org.galdevo.e3.consumer.PollStatus;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.StreamBlock;
import org.galdevo.snmp.SnmpTrapSender;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.DurableCursor;

public class E3ExportDataSourceReader implements E3MessengerEndPoint, E3DataSink {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    private final RateLimitedLogger exportLogLimitedDebug =
            new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), exportLog, Level.DEBUG);
    private final RateLimitedLogger exportLogLimitedWarn =
            new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), exportLog, Level.WARN);
    private static final VoltLogger consoleLog = new VoltLogger("CONSOLE");
    private final RateLimitedLogger consoleLogLimited =
            new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), consoleLog, Level.WARN);

    /**
     * Read once at class load; when true, enterBlocked releases a detected gap itself instead of
     * warning, but only once the cluster is complete.
     */
    private static final boolean ENABLE_AUTO_GAP_RELEASE = Boolean.getBoolean("ENABLE_AUTO_GAP_RELEASE");

    private final String m_readerId;
    private final E3ExportDataSource m_eds;
    private final TopicPartition m_topic;
    /**
     * Opened in the constructor; poll and rewind iterate it, seek and onGapFillCompletion
     * reposition it, and releaseBytes skips it past acked data.
     */
    private E3StreamBlockQueueReader m_sbqReader;
    private final E3DataSink m_clientDataSink;

    private volatile boolean m_isClosed;
    private volatile boolean m_isCoordinated;
    /**
     * Non-null means polling is blocked on this missing range. It is built with canonical over
     * longs, so a closed range [101, 150] is held as [101, 151), which is why the gap size in the
     * stats is taken from ExportSequenceNumberTracker.end rather than upperEndpoint.
     */
    private Range<Long> m_gap;
    /**
     * Next sequence number poll will hand out; an AtomicLong so that unsynchronized callers such
     * as onData, toString and getFirstUnpolledSeqNo read a current value.
     */
    private final AtomicLong m_firstUnpolledSeqNo;
    /**
     * Highest sequence number whose bytes were released; acks at or below it are refused by
     * releaseBytes.
     */
    private volatile long m_lastReleasedSeqNo;
    /**
     * Last commit value that was not NULL_COMMITTED_SEQNO; sent to replicas by
     * forwardLastCommittedSequenceNumber.
     */
    private volatile long m_lastCommittedSeqNo;
    /**
     * Durable cursor slot, looked up on first use by updateExportDurableCursor and dropped on
     * close.
     */
    private volatile Integer m_cursorSlot;

    /**
     * Highest acked timestamp seen, reported in stats and forwarded with the last committed
     * sequence number.
     */
    private long m_lastAckedTimestamp;

    /**
     * Interval statistics: these four reset each time getExportStatsRow is called with interval
     * true; the overall fields below accumulate across resets.
     */
    private long m_averageLatency;
    private long m_maxLatency;
    private long m_blocksSentSinceClear;
    private long m_totalLatencySinceClearInMS;
    private long m_overallBlocksSent;
    private long m_overallLatencyInMS;
    private long m_overallMaxLatency;

    public E3ExportDataSourceReader(String readerId, E3ExportDataSource eds, E3StreamBlockQueue sbq, boolean isCoordinated, E3DataSink clientDataSink) throws IOException {
        m_isClosed = false;
        m_isCoordinated = false;
        m_gap = null;
        m_firstUnpolledSeqNo = new AtomicLong(1L);
        m_lastReleasedSeqNo = 0L;
        m_lastCommittedSeqNo = 0L;
        m_cursorSlot = null;

        m_lastAckedTimestamp = 0L;

        m_averageLatency = 0L;
        m_maxLatency = 0L;
        m_blocksSentSinceClear = 0L;
        m_totalLatencySinceClearInMS = 0L;
        m_overallBlocksSent = 0L;
        m_overallLatencyInMS = 0L;
        m_overallMaxLatency = 0L;
        m_readerId = readerId;
        m_eds = eds;
        m_topic = new TopicPartition(eds.getTableName(), eds.getPartitionId());
        m_clientDataSink = clientDataSink;
        m_isCoordinated = isCoordinated;
        m_sbqReader = sbq.openForRead(readerId, m_eds.isTopic());
        // Starts at the coordinator's start sequence number with released set one below it, e.g.
        // start 101 gives released 100, so an ack for 100 or less is refused.
        m_firstUnpolledSeqNo.set(eds.getCoordinator().getStartSeqNo());
        m_lastReleasedSeqNo = m_firstUnpolledSeqNo.get() - 1L;
    }

    E3StreamBlockQueueReader getSbqReader() {
        return m_sbqReader;
    }

    @Override
    public String getId() {
        return m_readerId;
    }

    public TopicPartition getTopic() {
        return m_topic;
    }

    @Override
    public int getPartitionId() {
        return m_eds.getPartitionId();
    }

    public long getFirstUnpolledSeqNo() {
        return m_firstUnpolledSeqNo.get();
    }

    /**
     * Only moves the reader forward: with the cursor at 50, a start of 80 sets cursor 80 and
     * released 79 and records 79 in the durable cursor for non-topic streams; a start of 40 or 50
     * is ignored.
     */
    public synchronized void updateStartSeqNo(long startSeqNo) {
        if (startSeqNo <= m_firstUnpolledSeqNo.get()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " ignores startSeqNo: " + startSeqNo + ", current: " + m_firstUnpolledSeqNo.get());
            }

            return;
        } else {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " updates startSeqNo to: " + startSeqNo);
            }

            m_firstUnpolledSeqNo.set(startSeqNo);
            m_lastReleasedSeqNo = m_firstUnpolledSeqNo.get() - 1L;
            if (!m_eds.isTopic()) {
                updateExportDurableCursor(m_lastReleasedSeqNo);
            }

        }
    }

    public long getLastReleasedSeqNo() {
        return m_lastReleasedSeqNo;
    }

    public boolean isCoordinated() {
        return m_isCoordinated;
    }

    public void setCoordinated(boolean isCoordinated) {
        m_isCoordinated = isCoordinated;
    }

    /**
     * A second close only logs a warning and returns, so removeReader runs once; it is called
     * after the monitor is released.
     */
    public void close() throws IOException {
        synchronized(this) {
            if (m_isClosed) {
                exportLog.warn(this + " is already closed");
                return;
            }

            m_isClosed = true;
            m_sbqReader.close();
            m_cursorSlot = null;
        }

        m_eds.removeReader(m_readerId);
    }

    /**
     * Interval mode returns the since-clear average and max and folds those counts into the
     * overall totals before resetting them; otherwise the average spans both, e.g. 4 overall
     * blocks at 400 ms plus 2 recent at 100 ms gives 500 / 6 = 83.
     */
    public synchronized ExportStatsBase.ExportStatsRow getExportStatsRow(boolean interval, String targetName) {
        assert !m_eds.isTopic() : this + " cannot be queried for EXPORT stats";

        // Folds the current interval max into the overall max before either branch can reset it.
        if (m_maxLatency > m_overallMaxLatency) {
            m_overallMaxLatency = m_maxLatency;
        }

        long avgLatency;
        long maxLatency;
        if (interval) {
            avgLatency = m_averageLatency;
            maxLatency = m_maxLatency;
            m_overallBlocksSent += m_blocksSentSinceClear;
            m_overallLatencyInMS += m_totalLatencySinceClearInMS;
            m_blocksSentSinceClear = 0L;
            m_totalLatencySinceClearInMS = 0L;
            m_maxLatency = 0L;
            m_averageLatency = 0L;
        } else {
            if (m_blocksSentSinceClear + m_overallBlocksSent > 0L) {
                avgLatency = (m_totalLatencySinceClearInMS + m_overallLatencyInMS) / (m_blocksSentSinceClear + m_overallBlocksSent);
            } else {
                avgLatency = 0L;
            }

            maxLatency = m_overallMaxLatency;
        }

        boolean isTargetEnabled = !StringUtils.isEmpty(targetName);
        String exportingRole = (m_eds.getCoordinator() != null && m_eds.getCoordinator().isPartitionLeader() && isTargetEnabled) ? "TRUE" : "FALSE";

        long tupleCount = m_eds.getTupleCount();
        // Pending rows are the tuple count minus the released sequence number, narrowed to int.
        int tPend = (int) (tupleCount - m_lastReleasedSeqNo);

        E3ExportDataSource.StreamStatus status = isBlocked() ? E3ExportDataSource.StreamStatus.BLOCKED : m_eds.getStatus();

        long gapQueue = 0L;
        if (isBlocked()) {
            assert m_gap != null;
            // Size of the blocking gap, e.g. [101, 151) gives 151 - 101 + 1 under whatever end()
            // returns for that range.
            gapQueue = ExportSequenceNumberTracker.end(m_gap) - m_gap.lowerEndpoint() + 1L;
        }

        return new ExportStatsBase.ExportStatsRow(m_eds.getPartitionId(), m_eds.getSiteId(), m_eds.getTableName(), targetName, exportingRole, tupleCount, tPend, m_eds.getLastQueuedTimestamp(), m_lastAckedTimestamp, avgLatency, maxLatency, gapQueue, status.toString());
    }

    public synchronized Pair<PollStatus, PollBlock> poll() throws IOException {
        assert m_eds.isLocalPartition() : this + " should not poll an orphaned topic/partition";

        // Taken before m_gap is cleared, so enterBlocked runs only when the reader moves from
        // unblocked to blocked, not on every poll that meets the same gap.
        boolean wasBlocked = isBlocked();

        // Clearing here means a gap stays only if this poll finds it again.
        m_gap = null;
        if (m_isClosed) {
            if (exportLog.isDebugEnabled()) {
                exportLogLimitedDebug.log(this + " polled when closed", EstTime.currentTimeMillis());
            }

            return new Pair<>(PollStatus.CLOSED, null);
        }

        long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();

        if (m_isCoordinated && !isMaster()) {
            if (exportLog.isDebugEnabled()) {
                exportLogLimitedDebug.log(this + " is not master for " + firstUnpolledSeqNo, EstTime.currentTimeMillis());
            }

            return new Pair<>(PollStatus.NOT_MASTER, null);
        }

        StreamBlock unpolled_block;

        try {
            unpolled_block = null;

            Iterator<StreamBlock> iter = m_sbqReader.iterator();

            // Blocks are scanned in queue order: one containing the cursor is taken, one ending
            // before the cursor is skipped, and the first block starting after the cursor means
            // rows are missing.
            while(iter.hasNext()) {
                StreamBlock block = iter.next();
                if (firstUnpolledSeqNo >= block.startSequenceNumber() && firstUnpolledSeqNo <= block.lastSequenceNumber()) {
                    unpolled_block = block;
                    break;
                }

                if (firstUnpolledSeqNo > block.lastSequenceNumber()) {
                    // Block lies entirely before the first unpolled seqNo
                    continue;
                } else if (m_isCoordinated) {
                    // Coordinated readers stop at the missing rows, e.g. cursor 101 and next block
                    // [151, 200] record the gap [101, 151) and return GAP with no block.
                    m_gap = Range.closed(firstUnpolledSeqNo, block.startSequenceNumber() - 1L).canonical(DiscreteDomain.longs());
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " blocked on gap: " + m_gap);
                    }

                    if (!wasBlocked) {
                        enterBlocked();
                    }

                    return new Pair<>(PollStatus.GAP, null);
                }

                // Uncoordinated readers log the missing range and hand out the later block, so
                // with the same numbers the block [151, 200] is returned and the cursor becomes
                // 201.
                Range<Long> gap = Range.closed(firstUnpolledSeqNo, block.startSequenceNumber() - 1L).canonical(DiscreteDomain.longs());
                exportLog.info(this + " ignoring gap: " + gap + ", those rows should be provided by another node in the cluster");
                unpolled_block = block;
                break;
            }

            if (unpolled_block == null) {
                // No block at or after the cursor: OK with no data.
                return new Pair<>(PollStatus.OK, null);
            }

            PollBlock pb = new PollBlock(unpolled_block, m_eds.getTopicAllowedRoleNames());
            // The cursor moves past the block as soon as it is handed out, before any ack; rewind
            // can move it back and releaseBytes keeps it at or above released + 1.
            m_firstUnpolledSeqNo.set(unpolled_block.lastSequenceNumber() + 1L);
            return new Pair<>(PollStatus.OK, pb);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) {
                GaldeVo.crashLocalGaldeVo("Error attempting to find unpolled export data on " + this, true, e);
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Does nothing until the cluster is complete; then either releases the gap itself or, for
     * non-topic streams, emits a rate-limited warning to the export and console logs and an SNMP
     * trap if a sender exists.
     */
    private void enterBlocked() {
        GaldeVoInterface galdevo = GaldeVo.instance();
        if (galdevo.isClusterComplete()) {
            if (ENABLE_AUTO_GAP_RELEASE) {
                this.releaseGap();
            } else if (!m_eds.isTopic()) {
                String warnMsg = "Export is blocked, missing rows " + m_gap + " from " + m_eds.toString() + ". Please rejoin any nodes missing from the cluster or use the 'voltadmin export release' command to skip the missing data.";
                exportLogLimitedWarn.log(warnMsg, EstTime.currentTimeMillis());
                consoleLogLimited.log(warnMsg, EstTime.currentTimeMillis());
                SnmpTrapSender snmp = GaldeVo.instance().getSnmpTrapSender();
                if (snmp != null) {
                    snmp.streamBlocked(warnMsg);
                }
            }

        }
    }

    /**
     * Only acks with seq above zero are handled. Latency is measured against nowMs, so
     * startTimestamp must come from the same System.nanoTime based clock.
     */
    public synchronized void localAck(long seq, long commit, long ackedTimestamp, long commitTxnId, long startTimestamp) {
        assert !m_eds.isTopic() : this + " should not handle a local ack";

        if (seq > 0L) {
            try {
                assert startTimestamp != 0L;

                long elapsedMS = nowMs() - startTimestamp;
                ++m_blocksSentSinceClear;
                m_totalLatencySinceClearInMS += elapsedMS;
                // m_maxLatency tracks the highest running average, not the slowest block: blocks
                // at 30 ms then 10 ms give averages 30 then 20, leaving the max at 30.
                m_averageLatency = m_totalLatencySinceClearInMS / m_blocksSentSinceClear;
                if (m_averageLatency > m_maxLatency) {
                    m_maxLatency = m_averageLatency;
                }

                handleExportAck(seq, commit, ackedTimestamp);
                // Replicas receive the commit only when this reader is coordinated and the commit
                // is real.
                if (m_isCoordinated && commit != ExportDataSource.NULL_COMMITTED_SEQNO) {
                    E3ExportManager.getMessenger().forwardAck(this, commit, ackedTimestamp, m_sbqReader.getInitialGenerationId());
                }

                // Rows up to the committed transaction are passed to the migrate deleter when the
                // stream has one.
                if (commitTxnId > 0L && m_eds.getMigrateRowsDeleter() != null) {
                    m_eds.getMigrateRowsDeleter().delete(commitTxnId);
                }
            } catch (IOException e) {
                GaldeVo.crashLocalGaldeVo("IO Error attempting to release export bytes on " + this, true, e);
            } catch (Exception e) {
                exportLog.error("Error attempting to release export bytes on " + this, e);
            }

        }
    }

    /**
     * The durable cursor, ack timestamp and coordinator are updated only when releaseBytes
     * actually advanced, so duplicate or stale acks change nothing here; the cursor stores seq,
     * not commit.
     */
    private void handleExportAck(long seq, long commit, long ackedTimestamp) throws IOException {
        if (releaseBytes(seq, commit)) {
            updateExportDurableCursor(seq);
            m_lastAckedTimestamp = Math.max(m_lastAckedTimestamp, ackedTimestamp);
            if (m_isCoordinated) {
                m_eds.getCoordinator().onReleasedSeqNo(seq);
            }

        }
    }

    @Override
    public void onRemoteAck(long generation, long seqNo, long ackedTimestamp) {
        assert !m_eds.isTopic() : this + " should not handle a remote ack";

        // Acks from a generation older than the one this stream was created in are dropped.
        if (generation < m_eds.getGenerationIdCreated()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Ignored stale remote ack for " + m_eds.toString() + " , sequence number: " + seqNo + ", generationIdCreated: " + generation);
            }

        } else {
            // Captured before the ack is applied, so an ack reaching or passing the previous
            // release point triggers a mastership check, e.g. released 100 and an ack for 120.
            long lastReleasedSeqNo = m_lastReleasedSeqNo;
            onRemoteAckImpl(seqNo, ackedTimestamp);
            if (seqNo >= lastReleasedSeqNo) {
                handleMastershipTransition();
            }

        }
    }

    /**
     * Remote acks use the acked sequence number as both release and commit value.
     */
    private synchronized void onRemoteAckImpl(long seqNo, long ackedTimestamp) {
        if (m_isClosed) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " is closed and ignores a remote ack to " + seqNo);
            }

        } else {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " received remote ack to " + seqNo);
            }

            try {
                handleExportAck(seqNo, seqNo, ackedTimestamp);
            } catch (IOException e) {
                GaldeVo.crashLocalGaldeVo("IO Error attempting to release export bytes on " + this, true, e);
            } catch (Exception e) {
                exportLog.error("Error attempting to release export bytes on " + this, e);
            }

        }
    }

    /**
     * Checks mastership under the monitor but calls resumePolling after leaving it.
     */
    private void handleMastershipTransition() {
        boolean isMaster = false;
        synchronized(this) {
            isMaster = m_isCoordinated && isMaster();
        }

        if (isMaster) {
            this.resumePolling();
        }

    }

    /**
     * Only moves the cursor backwards, clamped to the first block still in the queue and to
     * released + 1, e.g. cursor 300, released 150, first block at 120 and a rewind to 100 gives
     * 120 then 151. Failures are logged and leave the cursor unchanged.
     */
    public synchronized void rewind(long seq) {
        long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();
        if (seq >= firstUnpolledSeqNo) {
            if (exportLog.isTraceEnabled()) {
                exportLog.debug(this + " ignores rewind to " + seq + " (current: " + firstUnpolledSeqNo + ")");
            }

        } else {
            try {
                Iterator<StreamBlock> iter = m_sbqReader.iterator();
                if (iter.hasNext()) {
                    long firstSeqNo = iter.next().startSequenceNumber();
                    if (seq < firstSeqNo) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(this + " adjusts rewind to " + firstSeqNo + " instead of " + seq);
                        }

                        seq = firstSeqNo;
                    }
                }

                if (seq <= m_lastReleasedSeqNo) {
                    seq = m_lastReleasedSeqNo + 1L;
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " adjusts rewind of last released seqNo to " + m_lastReleasedSeqNo);
                    }
                }

                m_firstUnpolledSeqNo.set(seq);
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + " rewinds to " + seq);
                }
            } catch (Exception e) {
                exportLog.error(this + " failed to rewind to " + seq + " (current: " + firstUnpolledSeqNo + ")", e);
            }

        }
    }

    /**
     * Topic streams only; returns false below the coordinator's start sequence number or when the
     * queue lacks the offset.
     */
    public synchronized boolean seek(long seq) {
        assert m_eds.isTopic() : this + " should not handle a seek";

        try {
            if (seq < m_eds.getCoordinator().getStartSeqNo()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + " cannot seek to " + seq + ", below starting sequence number: " + m_eds.getCoordinator().getStartSeqNo());
                }

                return false;
            }

            // Seeking one past the last row positions the queue on the last row while the cursor
            // still goes past it, e.g. tuple count 500 and seq 501 seek the queue to 500 and set
            // cursor 501 and released 500.
            long seekSeq = seq == m_eds.getTupleCount() + 1L ? seq - 1L : seq;
            m_sbqReader.seek(seekSeq);
            m_firstUnpolledSeqNo.set(seq);
            m_lastReleasedSeqNo = m_firstUnpolledSeqNo.get() - 1L;
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Seek to " + seq + " on " + this);
            }

            return true;
        } catch (BinaryDequeReader.NoSuchOffsetException e) {
            exportLog.warn(this + " failed to seek to " + seq + " (current: " + m_firstUnpolledSeqNo.get() + ")");
        } catch (Exception e) {
            exportLog.error(this + " failed to seek to " + seq + " (current: " + m_firstUnpolledSeqNo.get() + ")", e);
        }

        return false;
    }

    /**
     * Resends the last committed sequence number and ack timestamp to replicas, only when
     * coordinated; errors are logged.
     */
    public synchronized void forwardLastCommittedSequenceNumber() {
        assert !m_eds.isTopic() : this + " should not forward acks to other replicas";

        try {
            if (m_isCoordinated) {
                E3ExportManager.getMessenger().forwardAck(this, m_lastCommittedSeqNo, m_lastAckedTimestamp, m_sbqReader.getInitialGenerationId());
            }
        } catch (Exception e) {
            exportLog.error("Error attempting to forward last committed seqNo" + this, e);
        }

    }

    /**
     * Skipped for NULL_COMMITTED_SEQNO and for partitions that are not local, and when the export
     * manager has no current cursor.
     */
    private void updateExportDurableCursor(long lastCommittedSeqNo) {
        if (lastCommittedSeqNo != ExportDataSource.NULL_COMMITTED_SEQNO && m_eds.isLocalPartition()) {
            DurableCursor durableCursor = ((E3ExportManager)GaldeVo.getExportManager()).getCurrentCursor();
            if (durableCursor != null) {
                if (m_cursorSlot == null) {
                    m_cursorSlot = durableCursor.slotForBlockId(m_topic.partition(), m_topic.topic());
                }

                durableCursor.updateCursor(m_cursorSlot, lastCommittedSeqNo);
            }

        }
    }

    /**
     * Refuses a release at or below the last one and returns false; otherwise releases queue data
     * through releaseSeqNo and returns true.
     */
    public synchronized boolean releaseBytes(long releaseSeqNo, long committedSeqNo) throws IOException {
        if (releaseSeqNo <= m_lastReleasedSeqNo) {
            return false;
        } else {
            m_sbqReader.skipPast(releaseSeqNo);
            m_lastReleasedSeqNo = releaseSeqNo;
            if (committedSeqNo != ExportDataSource.NULL_COMMITTED_SEQNO) {
                m_lastCommittedSeqNo = committedSeqNo;
            }

            // Keeps the cursor ahead of released data: cursor 101 and release 150 move it to 151,
            // while a cursor at 300 stays.
            m_firstUnpolledSeqNo.set(Math.max(m_firstUnpolledSeqNo.get(), releaseSeqNo + 1L));
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " is released to " + releaseSeqNo + ", committed to " + m_lastCommittedSeqNo + ", m_sbqReader.isEmpty() " + m_sbqReader.isEmpty());
            }

            return true;
        }
    }

    @Override
    public String toString() {
        return "Reader " + m_readerId + " (coordinated: " + m_isCoordinated + ", polling: " + m_firstUnpolledSeqNo.get() + ")";
    }

    public synchronized boolean isBlocked() {
        return m_gap != null;
    }

    public synchronized Range<Long> getGap() {
        return m_gap;
    }

    /**
     * Resumes the client only when isGapReleased actually moved the cursor past a gap.
     */
    public void releaseGap() {
        if (this.isGapReleased()) {
            this.resumePolling();
        }

    }

    /**
     * Called once a gap fill finishes. A master with no gap returns at once; otherwise the queue
     * is re-seeked to the cursor and a master checks whether the first block still starts beyond
     * it.
     */
    void onGapFillCompletion() {
        boolean isMaster;
        synchronized(this) {
            isMaster = this.isMaster();
            if (isMaster && m_gap == null) {
                return;
            }

            long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();

            try {
                m_sbqReader.seek(firstUnpolledSeqNo);
                if (isMaster) {
                    StreamBlock block = m_sbqReader.peek();
                    if (block.startSequenceNumber() > firstUnpolledSeqNo) {
                        // The gap remains, e.g. cursor 101 with the next block at 151 re-records
                        // [101, 151), and polling is not resumed.
                        m_gap = Range.closed(firstUnpolledSeqNo, block.startSequenceNumber() - 1L).canonical(DiscreteDomain.longs());
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(this + ": gap still exists: " + m_gap);
                        }

                        return;
                    }
                }
            } catch (BinaryDequeReader.NoSuchOffsetException e) {
                // A cursor past the end of the stream counts as no gap.
                exportLog.debug(this + ": firstUnpolledSeqNo is beyond end of stream: " + firstUnpolledSeqNo);
            } catch (IOException e) {
                GaldeVo.crashLocalGaldeVo(this + ": Error attempting to reevalute gap", true, e);
            }

            // Non-masters always reach here, so their gap is cleared but only a master resumes
            // polling.
            m_gap = null;
        }

        if (isMaster) {
            this.resumePolling();
        }

    }

    /**
     * m_gap is cleared before any other check, so even a refused release leaves the reader
     * unblocked until the next poll finds the gap again.
     */
    private synchronized boolean isGapReleased() {
        if (m_gap == null) {
            exportLog.warn(this + " is not blocked on a gap, ignoring gap release.");
            return false;
        } else {
            m_gap = null;
            if (!m_isCoordinated) {
                exportLog.warn(this + " is not coordinated, ignoring gap release.");
                return false;
            } else {
                E3ExportCoordinator coordinator = m_eds.getCoordinator();
                // Only a coordinated partition leader skips data: the cursor jumps to the first
                // queued block's start, e.g. cursor 101 and first block at 151 set the cursor to
                // 151 and return true.
                if (coordinator != null && coordinator.isPartitionLeader()) {
                    long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();

                    try {
                        Iterator<StreamBlock> iter = m_sbqReader.iterator();
                        if (!iter.hasNext()) {
                            exportLog.warn(this + " has no blocks, ignoring gap release, first unpolled seqNo: " + firstUnpolledSeqNo);
                            return false;
                        } else {
                            StreamBlock block = iter.next();
                            if (firstUnpolledSeqNo >= block.startSequenceNumber()) {
                                exportLog.warn(this + " had no gap, ignoring gap release, first unpolled seqNo: " + firstUnpolledSeqNo + ", first unpolled block: [" + block.startSequenceNumber() + ", " + block.lastSequenceNumber() + "]");
                                return false;
                            } else {
                                m_firstUnpolledSeqNo.set(block.startSequenceNumber());
                                exportLog.info(this + " Skipping over gap [" + firstUnpolledSeqNo + '-' + m_firstUnpolledSeqNo.get() + "]  in export queue for table " + m_eds.getTableName() + ", partition " + m_eds.getPartitionId());
                                return true;
                            }
                        }
                    } catch (RuntimeException e) {
                        if (e.getCause() instanceof IOException) {
                            GaldeVo.crashLocalGaldeVo("Error attempting to find unpolled export data on " + this, true, e);
                            return false;
                        } else {
                            throw e;
                        }
                    }
                } else {
                    exportLog.warn(this + " is not partition leader, ignoring gap release.");
                    return false;
                }
            }
        }
    }

    @Override
    public void onData(long startSeqNo, long lastSeqNo) {
        if (m_clientDataSink == null) {
            return;
        }

        long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();
        if (startSeqNo <= firstUnpolledSeqNo && firstUnpolledSeqNo <= lastSeqNo) {
            m_clientDataSink.onData(startSeqNo, lastSeqNo);
        } else if (exportLog.isTraceEnabled()) {
            exportLog.trace(this + " has no data to notify for [" + startSeqNo + ", " + lastSeqNo + "]");
        }
    }

    @Override
    public void resumePolling() {
        if (m_clientDataSink == null) {
            return;
        }

        m_clientDataSink.resumePolling();
    }

    /**
     * Delegates to the coordinator; callers in this class read it under the monitor.
     */
    private boolean isMaster() {
        return m_eds.getCoordinator().isMaster();
    }

    /**
     * Milliseconds from the monotonic nanosecond clock, not wall-clock time, so only differences
     * between two readings are meaningful.
     */
    private static long nowMs() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }
}
