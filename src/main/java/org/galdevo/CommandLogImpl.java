/*
 * Records transaction initiations and fault events durably. Callers on any thread call log(),
 * which, while holding m_writerLock, queues a task for the writer thread and updates backpressure
 * counters. The writer thread turns queued tasks into checksummed entries in direct buffers. It
 * hands full buffers to the single IO thread, which writes them page-padded into segments loaned
 * from a segment pool. A scheduler thread, or the writer after too many tasks, starts a sync: an
 * IO-thread stage hands an fsync to the sync thread, which then tells durability listeners their
 * transactions are durable. initForRejoin must run before anything is logged, and successful
 * truncation snapshots hand covered segments back to the pool.
 */
package org.galdevo;

import com.google_voltpatches.common.base.Charsets;
import com.google_voltpatches.common.base.Stopwatch;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.collect.ImmutableSortedMap;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hadoop_voltpatches.util.PureJavaCrc32C;
import org.apache.zookeeper_voltpatches.AsyncCallback;
import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Bits;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.InstanceId;
import org.voltcore.utils.LatencyWatchdog;
import org.voltcore.utils.Pair;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TransactionTask;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.messaging.Iv2InitiateTaskMessage;
import org.galdevo.utils.PosixAdvise;
import org.galdevo.utils.SegmentPool;
import org.galdevo.utils.SegmentPoolIntf;
import org.galdevo.utils.VoltFile;

import vanilla.java.affinity.impl.PosixJNAAffinity;

/**
 * Command log that writes transaction initiations to log segments on disk
 * and also provides iv2 fault logging.
 *
 */
public final class CommandLogImpl implements CommandLog, SnapshotCompletionInterest
{
    //If PREALLOCATE_ALL_CL_SEGMENTS=true, all log segments are allocated up front
    //even when logging asynchronously
    public static final boolean PREALLOCATE_ALL_CL_SEGMENTS = Boolean.getBoolean("PREALLOCATE_ALL_CL_SEGMENTS");

    private static final VoltLogger log = new VoltLogger("HOST");

    /*
     * Guards offering tasks to the writer and the backpressure counters
     */
    private final ReentrantLock m_writerLock = new ReentrantLock();
    /**
     * One worker thread, so fsync tasks run one at a time in the order they were submitted. Being
     * static, it is shared by every instance of this class.
     */
    private static final ExecutorService SYNC_THREAD = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            CoreUtils.getThreadFactory(null, "Command Log Sync", 1024 * 256, false, null));
    /**
     * One worker thread that runs segment writes, segment changes, the first stage of each sync
     * and segment returns in submission order. Segment state such as m_channel, m_channelPosition
     * and m_segments is changed from this thread, and that ordering is what the writer relies on.
     */
    private static final ExecutorService IO_THREAD = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            CoreUtils.getThreadFactory(null, "Command Log IO", 1024 * 256, false, null));
    /* The checksum algorithm is CRC32C. */
    public static final byte CL_VERSION = 7;
    //Not private for testing
    public static final Semaphore m_testProcessedUnfaultedSites = new Semaphore(0);
    /**
     * A retired segment file, the highest txn id per partition known when it was retired, and its
     * size. snapshotCompleted compares these ids with a truncation snapshot's ids to decide
     * whether the file can go back to the pool.
     */
    private static class SegmentContainer {
        private final File m_segmentFile;
        private final Map<Integer, Long> m_maxLastSeenTxnIdPerPartition;
        private final long m_segmentSize;

        public SegmentContainer(final File segmentFile, final Map<Integer, Long> maxLastSeenTxnIdPerPartition, final long size) {
            m_segmentFile = segmentFile;
            // The map is copied into an immutable sorted map, so later changes to the caller's map
            // do not reach the retained record.
            m_maxLastSeenTxnIdPerPartition = ImmutableSortedMap.copyOf(maxLastSeenTxnIdPerPartition);
            m_segmentSize = size;
        }
    }

    /**
     * Cache of procedure-name bytes, read and rebuilt only by the writer thread. A new name
     * rebuilds the whole immutable map with one more entry.
     */
    private ImmutableMap<String, byte[]> m_utf8Cache = ImmutableMap.of();
    /**
     * Stands in for a null involvedPartitions array, so the entry always carries a partition
     * count, which is zero in that case.
     */
    private final int m_emptyInvolvedPartitions[] = new int[0];

    private SegmentPoolIntf m_segmentPool;
    /**
     * Retired segments, oldest first. They are appended in getNewSegment and removed from the
     * front by snapshotCompleted, and both run on the IO thread.
     */
    private final ArrayDeque<SegmentContainer> m_segments = new ArrayDeque<SegmentContainer>();
    /**
     * The configured segment count, kept even when asynchronous mode shrinks the pool to one
     * segment. getNewSegment uses it to decide when to ask for a truncation snapshot.
     */
    private int m_initialSegmentTargetCount;

    private final int m_syncInterval;

    private int m_defaultSegmentSize;
    /**
     * Size of the segment being written now. It starts at the default size and can grow when one
     * drained buffer does not fit in a default segment.
     */
    private long m_segmentSizeInBytes;
    private final int m_maxEntriesBetweenFsync;
    private final boolean m_synchronous;

    /**
     * Total is 4 + 1 + 1 + 4 + 8 = 18 bytes, but completeEntry and getTopologyBuffer lay it out as
     * CRC at bytes 0–3, length at 4–7, version at 8, type at 9 and sequence number at 10–17.
     */
    public static final int m_headerSize =
            Integer.BYTES + // Message length header
            Byte.BYTES + // version
            Byte.BYTES + // LogEntryType
            Integer.BYTES + //CRC32C
            Long.BYTES; // Sequence number

    /**
     * Wraps a direct buffer container. When m_needRecycle is true, the buffer goes back to
     * m_bufferPool after the IO thread writes it; when false, it is discarded after that single
     * use.
     */
    private static class  LogBuffer {
        private DBBPool.BBContainer m_cont;
        private boolean m_needRecycle;
        public LogBuffer(DBBPool.BBContainer cont, boolean needRecycle) {
            m_cont = cont;
            m_needRecycle = needRecycle;
        }
        public DBBPool.BBContainer container() {
            return m_cont;
        }
        public ByteBuffer b() {
            return m_cont.b();
        }
        public boolean needRecycle()
        {
            return m_needRecycle;
        }
        public void discard() {
            m_cont.discard();
        }
    }

    /**
     * Buffers free for the writer to fill. drainBuffer blocks in take() once every pooled buffer
     * is queued on the IO thread, which holds the writer back to the speed of the disk.
     */
    private final LinkedTransferQueue<LogBuffer> m_bufferPool =
            new LinkedTransferQueue<LogBuffer>();
    /**
     * Default 4 MiB per buffer. initForRejoin caps it at the segment size.
     */
    private static final int CL_STARTING_BUFFER_SIZE =
            Integer.getInteger("CL_STARTING_BUFFER_SIZE", 1024 * 1024 * 4);
    private static final int CL_NUM_BUFFERS = Integer.getInteger("CL_NUM_BUFFERS", 32);
    /**
     * The buffer the writer thread is filling now. drainBuffer replaces it each time it hands one
     * to the IO thread.
     */
    private LogBuffer m_buffer;
    private File m_currentSegment;
    private FileDescriptor m_fd;
    private FileChannel m_channel;
    /**
     * Next write offset in the current segment. After a padded write it is moved back over the
     * padding, so the next buffer overwrites those filler bytes.
     */
    private long m_channelPosition;

    /**
     * Incremented once per entry in completeEntry. Topology entries always carry 0.
     */
    private long m_sequenceNumber = 0;

    /**
     * Set by the scheduler before it asks for a sync and cleared when that sync finishes or needs
     * no fsync, so at most one scheduled sync is in flight.
     */
    private final AtomicBoolean m_haveOutstandingSync = new AtomicBoolean();
    private Iv2FaultLog m_iv2FaultLog;

    private final File m_logPath;

    private boolean m_initialized = false;
    private ImmutableSet<Integer> m_decommissionedPartitions = ImmutableSet.of();

    /**
     * Volatile because the IO thread writes these counts and populateCommandLogStats reads them
     * from another thread without locking.
     */
    private volatile  int m_segmentCount;
    private volatile int m_loanedSegmentCount;

    /*
     * Data that is initialized for every IV2 command log.
     */
    private ImmutableMap<Integer, IV2Counters> m_lastTxnIdForPartition = null;
    /**
     * A mutable holder, so per-partition txn ids can be updated in place inside the immutable map.
     */
    private static class IV2Counters {
        long txnId = Long.MIN_VALUE;
    }
    /**
     * Txn id given at initialization, written as maxLastSeenTxn in every topology entry.
     */
    private long m_initialSnapshotTxnId = Long.MIN_VALUE;

    private TopologyLogEntry m_topologyEntry;


    private static final VoltLogger LOG = new VoltLogger("LOGGING");

    //This is how we pass counters of outstanding data to the FileWriter thread
    private static final int OUTSTANDING_BYTES_INDEX = 7;
    private static final int OUTSTANDING_TXNS_INDEX = 8;

    //These counters are for tracking back pressure.
    private final long m_backpressureCounters[] = new long[16];

    /**
     * Once the writer has processed more than these amounts since its last reconciliation, it
     * reconciles the counters and releases backpressure if the remaining totals fall below them.
     */
    private static final int REPORT_AT_TXNS = Integer.getInteger("CL_REPORT_AT_TXNS", 5000);
    private static final int REPORT_AT_BYTES = Integer.getInteger("CL_REPORT_AT_BYTES", 16 * 1024 * 1024);
    //Back pressure is raised at 10,000 transactions or 32mb of outstanding bytes
    private static final int BLOCK_AT_TXNS = Integer.getInteger("CL_BLOCK_AT_TXNS", 10000);
    /**
     * Callers get a pending future once outstanding work passes these limits. Because release
     * needs the lower REPORT limits, the state does not flip back and forth near a single
     * threshold.
     */
    private static final int BLOCK_AT_BYTES = Integer.getInteger("CL_BLOCK_AT_BYTES", 32 * 1024 * 1024);

    /**
     * Runs as the body of m_writerThread and executes m_tasks strictly in order. Buffers and
     * listener task lists are handled on this thread, file I/O on IO_THREAD and fsyncs on
     * SYNC_THREAD. m_segmentAwaitingSync and m_segmentsToClose are written from the IO thread.
     */
    private final class FileWriter implements Runnable {
        private final LinkedTransferQueue<Runnable> m_tasks = new LinkedTransferQueue<Runnable>();
        /**
         * Channel holding writes not yet forced. drainBuffer sets it, and the IO stage of
         * syncLogInternal takes it and clears it.
         */
        private FileChannel m_segmentAwaitingSync = null;
        /**
         * File descriptors and channels of retired segments that the next sync must force, fadvise
         * and close. It is created lazily and set back to null when a sync takes it.
         */
        private List<Pair<FileDescriptor, FileChannel>> m_segmentsToClose = null;
        /**
         * Counts every task run, not only writes. doTasksBetweenFsyncTracking compares it with
         * m_maxEntriesBetweenFsync.
         */
        private int m_tasksExecuted = 0;
        /**
         * Transactions and bytes seen since the last reconciliation. Bytes use the same sizing as
         * the callers, so both sides of the counter cancel out.
         */
        private int m_transactionsWritten = 0;
        private int m_bytesWritten = 0;
        /**
         * Immutable set that registration replaces as a whole, so a sync iterating the old set is
         * not disturbed.
         */
        private ImmutableSet<DurabilityListener> m_activeListeners = null;

        //Handed out while backpressured and completed once backpressure clears
        private SettableFuture<Object> m_syncedFuture = null;

        private long m_fsyncStartTimeStamp = 0;

        /**
         * Average gap in ms between fsync starts. The sync thread writes it and stats readers read
         * it, hence volatile.
         */
        private volatile float m_fsyncGapAvg = 0;

        /**
         * Holds up to the last 10 fsync gaps, oldest first, so the oldest can be dropped from the
         * moving average.
         */
        private final Queue<Integer> m_fsyncGapRecord = new LinkedList<Integer>();

        private FileWriter() {
            ImmutableSet.Builder<DurabilityListener> builder = ImmutableSet.builder();
            m_activeListeners = builder.build();
        }

        /**
         * Not synchronized with the writer thread. A listener joins the sync that next reads
         * m_activeListeners.
         */
        public void registerDurabiltyListener(DurabilityListener dl) {
            ImmutableSet.Builder<DurabilityListener> builder = ImmutableSet.builder();
            builder.addAll(m_activeListeners);
            builder.add(dl);
            m_activeListeners = builder.build();
        }

        /**
         * Any exception other than the termination signal crashes the process, since a dead writer
         * would stop all logging.
         */
        @Override
        public void run() {
            try {
                //If no segment is open yet, get one before processing tasks
                if (m_channel == null) {
                    // Copied on the writer thread so the IO thread gets fixed per-partition values
                    // for the topology entry.
                    final NavigableMap<Integer, Long> lastTxnIdForPartition = copyLastTxnIdForPartition();

                    // The first segment is requested on the single IO thread before any task runs,
                    // so any drain queued later finds an open channel.
                    IO_THREAD.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getNewSegment(lastTxnIdForPartition, m_segmentSizeInBytes);
                                //The fresh segment holds nothing that needs a sync
                                m_segmentAwaitingSync = null;
                            } catch (Throwable t) {
                                GaldeVo.crashLocalGaldeVo("Unable to get new segment in command log", true, t);
                            }
                        }
                    });
                }
                // Order per pass: an inline fsync if the task count is high, then reconciling
                // backpressure, then waiting for and running the next task.
                while (true) {
                    doTasksBetweenFsyncTracking();
                    doBackpressureTracking(false);

                    // Blocks until a task is available.
                    Runnable task = CoreUtils.queueSpinTake(m_tasks);

                    task.run();
                    m_tasksExecuted++;
                }
            } catch (TerminateThreadException e) {
                if (!m_tasks.isEmpty()) {
                    GaldeVo.crashLocalGaldeVo("Attempted to terminate a log thread with pending log tasks", true, e);
                }
                assert(m_tasks.isEmpty());
                return;
            } catch (Throwable t) {
                GaldeVo.crashLocalGaldeVo("Unexepected exception from log task", true, t);
            }
        }

        /*
         * If too many tasks have been executed since the last fsync, make the sync
         * scheduler skip its next wakeup and sync right away.
         */
        private void doTasksBetweenFsyncTracking() {
            // Example: with m_maxEntriesBetweenFsync at 200, the 201st task since the last reset
            // syncs inline. The flag and notify make the scheduler restart its full interval wait
            // instead of firing another sync right after this one.
            if (m_tasksExecuted > m_maxEntriesBetweenFsync) {
                synchronized (m_syncThreadCondition) {
                    m_syncThreadShouldSkipOnce = true;
                    m_syncThreadCondition.notify();
                }
                // Reset before the sync, so tasks the sync itself triggers start a new count.
                m_tasksExecuted = 0;
                syncLogInternal();
            }
        }

        /**
         * Subtracts what the writer handled since the last call from the caller-side counters.
         * Example: 12000 outstanding with 5001 written gives 6999, still at least 5000, so the
         * future stays pending. The next 5001 leaves 1998 and releases it. forceReport, used by
         * every sync, reconciles and releases whatever the counts.
         */
        private void doBackpressureTracking(boolean forceReport) {
            if (m_synchronous) return; //Synchronous logging doesn't back pressure
            if (m_transactionsWritten > REPORT_AT_TXNS || m_bytesWritten > REPORT_AT_BYTES || forceReport) {
                long outstandingBytes = 0;
                long outstandingTxns = 0;
                // The lock is held so the counters are not changed by a log caller halfway through
                // this read-modify-write.
                CoreUtils.spinLock(m_writerLock);
                try {
                    outstandingTxns = m_backpressureCounters[OUTSTANDING_TXNS_INDEX];
                    outstandingBytes = m_backpressureCounters[OUTSTANDING_BYTES_INDEX];
                    outstandingTxns -= m_transactionsWritten;
                    outstandingBytes -= m_bytesWritten;
                    m_backpressureCounters[OUTSTANDING_TXNS_INDEX] = outstandingTxns;
                    m_backpressureCounters[OUTSTANDING_BYTES_INDEX] = outstandingBytes;

                    //Change back pressure status based on the values now
                    if ((outstandingTxns < REPORT_AT_TXNS && outstandingBytes < REPORT_AT_BYTES) || forceReport) {
                        if (m_syncedFuture != null) {
                            SettableFuture<Object> fut = m_syncedFuture;
                            m_syncedFuture = null;
                            fut.set(null);
                        }
                    }
                } finally {
                    m_writerLock.unlock();
                }

                // Bytes and transactions are counted together on both sides, so both should reach
                // zero at the same moment. A negative value or only one reaching zero means the
                // two sides went out of step, which is logged at most once a minute.
                if (outstandingBytes < 0 ||
                        outstandingTxns < 0 ||
                        (outstandingBytes == 0 && outstandingTxns != 0) ||
                        (outstandingTxns == 0 && outstandingBytes != 0)) {
                    String msgformat = "Command log backpressure tracking went negative %d, %d";
                    RateLimitedLogger.tryLogForMessage(
                            System.currentTimeMillis(),
                            1,
                            TimeUnit.MINUTES,
                            log,
                            Level.ERROR,
                            msgformat,
                            outstandingTxns,
                            outstandingBytes);

                    outstandingBytes = Math.max(0, outstandingBytes);
                    outstandingTxns = Math.max(0, outstandingTxns);
                }

                // Starts a new window for the REPORT thresholds.
                m_transactionsWritten = 0;
                m_bytesWritten = 0;
            }
        }

        /*
         * Shut down the file writer thread by scheduling a final sync,
         * then a task which causes the writer thread to go away,
         * and then waiting for the writer, IO and sync threads to finish.
         */
        private final void shutdown() throws InterruptedException {
            m_tasks.offer(new Runnable() {
                @Override
                public void run() {
                    syncLogInternal();
                }
            });

            m_tasks.offer(new Runnable() {
                @Override
                public void run() {
                    throw new TerminateThreadException();
                }
            });

            m_writerThread.join();
            try {
                IO_THREAD.submit(CoreUtils.EMPTY_RUNNABLE).get();
                SYNC_THREAD.submit(CoreUtils.EMPTY_RUNNABLE).get();
            } catch (Throwable e) {
                //Don't care
            }
        }

        /*
         * Make sure the current buffer has room for the entry plus a page,
         * draining it or replacing it with a larger one if not
         */
        private final void ensureSpace(int required) {
            required += Bits.pageSize();
            ByteBuffer mbuffer = m_buffer.b();
            if (mbuffer.remaining() < required) {
                drainBuffer();
                mbuffer = m_buffer.b();
                // Reached when a fresh pooled buffer is still smaller than the entry. Below about
                // 50 MB, the pooled buffer is replaced by a recyclable one of the required size.
                // Above that, the pooled buffer goes back and a one-off buffer is used. Either way
                // the pool keeps the same number of buffers.
                if (mbuffer.remaining() < required) {
                    if (required < (50 * 1024 * 1024) - 4096) {
                        m_buffer.discard();
                        m_buffer = new LogBuffer(DBBPool.allocateUnsafeByteBuffer(required), true);
                    } else {
                        m_bufferPool.offer(m_buffer);
                        m_buffer = new LogBuffer(DBBPool.allocateUnsafeByteBuffer(required), false);
                    }
                }
            }
        }

        /*
         * Retire the current segment, if any, and loan a new segment from the pool
         * starting with a topology entry
         */
        private void getNewSegment(final Map<Integer, Long> lastTxnIdForPartition, final long requiredSize) throws IOException {
            final Stopwatch stopwatch = Stopwatch.createStarted();
            if (m_channel != null) {
                if (m_segmentsToClose == null) {
                    m_segmentsToClose = new LinkedList<Pair<FileDescriptor, FileChannel>>();
                }
                final Pair<FileDescriptor, FileChannel> p = Pair.of(m_fd, m_channel);
                m_segmentsToClose.add(p);
                m_segments.offer(new SegmentContainer(m_currentSegment, lastTxnIdForPartition, m_segmentSizeInBytes));
            }
            //Once half of the segments are in use, request a truncation snapshot to free them up
            if (m_segments.size() >= (Math.max(m_segmentPool.getNumSegments(), m_initialSegmentTargetCount) / 2)) {
                requestTruncationSnapshot(false);
            }

            // A null loan means the pool has nothing to hand out, and the process is crashed
            // rather than losing entries.
            m_currentSegment = m_segmentPool.loanSegment(requiredSize);
            if (m_currentSegment == null) {
                GaldeVo.crashLocalGaldeVo("Ran out of command log segments", false, null);
            }
            RandomAccessFile ras = new RandomAccessFile(m_currentSegment, "rw");
            m_channel = ras.getChannel();
            m_fd = ras.getFD();
            m_channelPosition = 0;

            //Write the topology buffer synchronously
            final ByteBuffer topologyBuffer = getTopologyBuffer(lastTxnIdForPartition);
            topologyBuffer.clear();
            while (topologyBuffer.hasRemaining()) {
                final int written = m_channel.write(topologyBuffer, m_channelPosition);
                m_channelPosition += written;
            }
            m_channel.force(false);

            m_segmentCount = m_segmentPool.getNumSegments();
            // Counts the retired segments plus the one just loaned.
            m_loanedSegmentCount = m_segments.size() + 1;
            m_segmentSizeInBytes = requiredSize;
            LOG.info("Loaned out log segment " + m_currentSegment + " took " + stopwatch.elapsed(TimeUnit.MICROSECONDS) + " microseconds");
        }

        /*
         * Schedule a task for the writer thread to write an initiation entry for the transaction
         */
        private final void writeSPIIv2(final Iv2InitiateTaskMessage message, final long spHandle,
                final int[] involvedPartitions, final DurabilityListener listener, final TransactionTask durabilityTask) {
            m_tasks.offer(new Runnable() {
                @Override
                public void run() {
                    writeSPIIv2Internal(message, spHandle, involvedPartitions, listener, durabilityTask);
                }
            });
        }

        /**
         * The listener records the task before any early return, so transactions that are not
         * logged still complete at the next sync.
         */
        private void stashDurabilityHandle(DurabilityListener listener, TransactionTask durabilityTask) {
            assert(listener != null);
            listener.addTransaction(durabilityTask);
        }

        /**
         * The per-window counters are updated before filtering because log callers count every
         * non-null message the same way. A message without params counts as 1 byte on both sides.
         */
        private void writeSPIIv2Internal(final Iv2InitiateTaskMessage message, final long spHandle,
                final int[] involvedPartitions, final DurabilityListener listener, final TransactionTask durabilityTask) {
            LatencyWatchdog.pet();

            stashDurabilityHandle(listener, durabilityTask);

            if (message == null) {
                return;
            }

            final long txnId = message.getTxnId();
            final String name = message.getStoredProcedureName();

            // The lookup finds nothing for user procedures, so every check on sysproc below
            // applies only to system procedures.
            SystemProcedureCatalog.Config sysproc = SystemProcedureCatalog.listing.get(name);

            int involvedPartitionsToLog[] = involvedPartitions;
            if (involvedPartitionsToLog == null) {
                involvedPartitionsToLog = m_emptyInvolvedPartitions;
            }


            final ByteBuffer params = message.getSerializedParams();

            int paramsLength = 0;
            if (params != null) {
                params.position(0);
                paramsLength = params.remaining();
                m_bytesWritten += paramsLength;
            } else {
                m_bytesWritten++;
            }
            m_transactionsWritten++;


            // System procedures not marked durable are counted but leave no entry.
            if (sysproc != null && !sysproc.isDurable()) return;

            /*
             * Read only transactions should not be logged.
             */
            if (sysproc == null && message.isReadOnly()) {
                return;
            }
            if (sysproc != null && sysproc.getEverysite()) {
                GaldeVo.crashLocalGaldeVo("Can't command log " + name + " because it is an every site procedure", true, null);
            }

            // The order check uses the partition encoded in the txn id. The partition written into
            // the entry comes from spHandle.
            noteSPIFromPartition(txnId, TxnEgo.getPartitionId(txnId));

            final int partitionId = TxnEgo.getPartitionId(spHandle);

            byte nameBytes[] = m_utf8Cache.get(name);
            if (nameBytes == null) {
                nameBytes = name.getBytes(Charsets.UTF_8);
                m_utf8Cache = ImmutableMap.<String, byte[]>builder()
                        .putAll(m_utf8Cache)
                        .put(name.intern(), nameBytes).build();
            }

            // 40 = 18-byte header + 8 txnId + 8 uniqueId + 4 partitionId + 2 count. Example: 2
            // partitions, a 10-byte name and 100 bytes of params give 40 + 8 + 4 + 10 + 100 = 162
            // bytes.
            final int size =
                     40 + //header, txnId, uniqueId, partitionId and partition count
                     4 * involvedPartitionsToLog.length +
                     4 + nameBytes.length +
                     paramsLength;

            ensureSpace(size);
            ByteBuffer mbuffer = m_buffer.b();
            final int entryStart = mbuffer.position();
            // The header is skipped here and filled in by completeEntry once the entry length is
            // known.
            mbuffer.position(entryStart + m_headerSize);
            mbuffer.putLong(txnId);
            final long uniqueId = message.getUniqueId();
            mbuffer.putLong(uniqueId);
            mbuffer.putInt(partitionId);
            mbuffer.putShort((short)involvedPartitionsToLog.length);
            for (int pid : involvedPartitionsToLog)
                mbuffer.putInt(pid);
            mbuffer.putInt(nameBytes.length);
            mbuffer.put(nameBytes);
            if (params != null) {
                // Copies from position 0, which was set above, to the params' limit.
                mbuffer.put(params);
            }

            completeEntry(LogEntryType.INITIATION, entryStart);
        }

        /**
         * The multipartition initiator's id only moves forward by taking the maximum. Any other
         * partition must receive strictly increasing txn ids, and an equal or lower one crashes
         * the process, since replay depends on that order.
         */
        private final void noteSPIFromPartition(final long txnId, int partitionId)
        {
            IV2Counters counters = m_lastTxnIdForPartition.get(partitionId);
            //16383 is the partition id of the multipartition initiator
            if (partitionId == MpInitiator.MP_INIT_PID) {
                counters.txnId = Math.max(txnId, counters.txnId);
            } else {
                if (txnId <= counters.txnId) {
                    GaldeVo.crashLocalGaldeVo(
                            String.format("Command log received a transaction with a lower txnid (%s) then " +
                                    "a previously logged txnid (%s) for partition %d",
                                    TxnEgo.txnIdToString(txnId),
                                    TxnEgo.txnIdToString(counters.txnId),
                                    partitionId),
                                    false, null);
                } else
                {
                    counters.txnId = txnId;
                }
            }
        }

        /*
         * Insert the CRC, set the length, set the sequence number,
         * and update the buffer portion of the continer
         */
        private void completeEntry(LogEntryType entryType, final int entryStart) {
            ByteBuffer mbuffer = m_buffer.b();
            mbuffer.limit(mbuffer.position());
            mbuffer.position(entryStart + 4);
            mbuffer.putInt(mbuffer.remaining() - 4);//Don't include length itself
            mbuffer.put(CL_VERSION);
            mbuffer.put(entryType.asByte());
            mbuffer.putLong(m_sequenceNumber++);
            //Calculate CRC over everything after the CRC field
            final int crc = (int)DBBPool.getCRC32C( m_buffer.container().address(), entryStart + 4, mbuffer.limit() - (entryStart + 4));
            mbuffer.putInt(entryStart, crc);

            mbuffer.position(mbuffer.limit());
            mbuffer.limit(mbuffer.capacity());
        }

        /*
         * Schedule a task for the IO thread to write the current buffer to the segment,
         * and take a fresh buffer from the pool.
         */
        private void drainBuffer() {
            if (m_buffer.b().position() == 0) {
                return;
            }

            // Taken at drain time so a segment retired by this drain records ids that include
            // everything written into it.
            final Map<Integer, Long> lastTxnIdForPartition = copyLastTxnIdForPartition();

            final LogBuffer cont = m_buffer;
            IO_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ByteBuffer mbuffer = cont.b();
                        mbuffer.flip();

                        final int pageSize = Bits.pageSize();

                        /*
                         * Check to see if we need to make a new segment
                         */
                        if (m_segmentSizeInBytes - m_channelPosition < (mbuffer.remaining() + pageSize)) {
                            long segmentSize = 0;
                            if (mbuffer.remaining() + pageSize > m_segmentSizeInBytes) {
                                long mbInBytes = 1024 * 1024;
                                segmentSize = ((mbuffer.remaining() + pageSize + (mbInBytes - 1)) / mbInBytes) * mbInBytes;
                            } else {
                                segmentSize = m_segmentSizeInBytes;
                            }
                            getNewSegment(lastTxnIdForPartition, segmentSize);
                        }

                        /*
                         * Work out how much padding reaches the next page boundary.
                         */
                        final int originalLimit = mbuffer.limit();
                        // Example: position 300, 5000 bytes and 4096-byte pages give 5300 % 4096 =
                        // 1204, so 2892 filler bytes end the write on the 8192 boundary. The page
                        // ensureSpace reserved guarantees the buffer has room for the filler.
                        final long slackBytes = (m_channelPosition + originalLimit) % pageSize;
                        int pageSlack = 0;
                        if (slackBytes != 0) {
                            pageSlack = pageSize - (int)slackBytes;
                        }

                        /*
                         * Pad the limit up to the page size,
                         */
                        mbuffer.limit(originalLimit + pageSlack);

                        assert((m_channelPosition + mbuffer.limit()) % pageSize == 0);
                        assert(m_segmentSizeInBytes - m_channelPosition >= mbuffer.remaining());

                        //Write it to the segment
                        while (mbuffer.hasRemaining()) {
                            final int written = m_channel.write(mbuffer, m_channelPosition);
                            m_channelPosition += written;
                        }

                         /*
                         * Set the segment for the next fsync
                         */
                        FileWriter.this.m_segmentAwaitingSync = m_channel;

                        //Move the position back to where it was before we padded the buffer
                        m_channelPosition -= pageSlack;

                        // Recyclable buffers go back to the pool only after the write, so the
                        // writer never refills a buffer still being written.
                        mbuffer.clear();
                        if (cont.needRecycle()) {
                            m_bufferPool.offer(cont);
                        } else {
                            cont.discard();
                        }
                    } catch (InterruptedIOException e) {
                    } catch (Throwable t) {
                         GaldeVo.crashLocalGaldeVo("Error draining commmand log buffer", true, t);
                    }
                }
            });

            try {
                m_buffer = m_bufferPool.take();
            } catch (InterruptedException e) {
                throw new TerminateThreadException(e);
            }
        }

        /*
         * Schedule a task for the writer thread to do an fsync.
         */
        private final void syncLog() {
            m_tasks.offer(new Runnable() {
                @Override
                public void run() {
                    syncLogInternal();
                }
            });
        }

        /**
         * Draining first queues the last buffer's write ahead of this sync's IO stage, so the
         * fsync covers it. startNewTaskList takes each listener's pending transactions, which are
         * then reported after the fsync. In synchronous mode the size hint is the largest listener
         * backlog, at least 16, plus 10%: 200 becomes 220. Otherwise it is 0.
         */
        private void syncLogInternal() {
            drainBuffer();
            doBackpressureTracking(true);
            int max = 0;
            if (m_synchronous) {
                max = 16;
                for (DurabilityListener dl : m_activeListeners) {
                    max = Math.max(max, dl.getNumberOfTasks());
                }
                max = (int)((max * 1.1));
            }
            final ArrayList<Pair<DurabilityListener, CompletionChecks>> durableTransactions = new ArrayList<>(m_activeListeners.size());
            for (final DurabilityListener dl : m_activeListeners) {
                durableTransactions.add(Pair.of(dl, dl.startNewTaskList(max)));
            }

            // Runs after every earlier write on the IO thread, so m_segmentAwaitingSync reflects
            // them. The fsync goes to the sync thread so later buffers keep being written while it
            // runs.
            IO_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    /*
                     * No segment is awaiting sync, so the listeners can be
                     * notified right away without an fsync.
                     */
                    if (m_segmentAwaitingSync == null) {
                        assert(m_segmentsToClose == null);
                        for (Pair<DurabilityListener, CompletionChecks> cc : durableTransactions) {
                            cc.getFirst().processDurabilityChecks(cc.getSecond());
                        }
                        m_haveOutstandingSync.set(false);
                        return;
                    }

                    final FileChannel segmentAwaitingSync = FileWriter.this.m_segmentAwaitingSync;
                    final List<Pair<FileDescriptor, FileChannel>> segmentsToClose = m_segmentsToClose;
                    FileWriter.this.m_segmentAwaitingSync = null;
                    FileWriter.this.m_segmentsToClose = null;
                    // Reads the channels taken by the IO stage, so a later segment change or write
                    // does not alter what this fsync covers.
                    Runnable syncTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //Track a moving average of the gap between the last 10 fsyncs
                                long curTimeStamp = System.currentTimeMillis();

                                // Example: ten gaps averaging 100 ms, a new gap of 120 and a
                                // dropped oldest gap of 80 give (100 * 10 + 120 - 80) / 10 = 104.
                                if (m_fsyncStartTimeStamp != 0) {
                                    int fsyncGap = (int) (curTimeStamp - m_fsyncStartTimeStamp);
                                    int recordSize = m_fsyncGapRecord.size();
                                    int newSize = recordSize + 1;
                                    int reductionAmount = 0;
                                    m_fsyncGapRecord.offer(fsyncGap);
                                    if (recordSize == 10) {
                                        newSize = recordSize;
                                        reductionAmount = m_fsyncGapRecord.poll();
                                    }

                                    m_fsyncGapAvg = (m_fsyncGapAvg * recordSize + fsyncGap - reductionAmount) / newSize;

                                }
                                m_fsyncStartTimeStamp = curTimeStamp;

                                if (segmentAwaitingSync != null) {
                                    // force(false) flushes file content without requiring a
                                    // metadata flush.
                                    segmentAwaitingSync.force(false);
                                }
                                if (segmentsToClose != null) {
                                    for (final Pair<FileDescriptor, FileChannel> p : segmentsToClose) {
                                        final FileChannel fc = p.getSecond();
                                        fc.force(false);
                                        // A retired segment is forced before the DONTNEED advice
                                        // and close are sent to the IO thread, so its cached pages
                                        // are dropped only once they are on disk.
                                        Runnable fadviseRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    long retval = PosixAdvise.fadvise( p.getFirst(), 0, fc.size(), PosixAdvise.POSIX_FADV_DONTNEED);
                                                    if (retval != 0) {
                                                        log.info("Failed to fadvise DONTNEED completed commandlog segment, this is harmless: " + retval);
                                                    }
                                                    fc.close();
                                                } catch (Throwable t) {
                                                    GaldeVo.crashLocalGaldeVo("Unexpected exception while attempting to sync log", true, t);
                                                }
                                            }
                                        };
                                        IO_THREAD.execute(fadviseRunnable);
                                    }
                                }

                                //Something has been synced report it!
                                for (Pair<DurabilityListener, CompletionChecks> cc : durableTransactions) {
                                    cc.getFirst().processDurabilityChecks(cc.getSecond());
                                }
                            } catch (InterruptedIOException e) {
                            } catch (Throwable t) {
                                GaldeVo.crashLocalGaldeVo("Unexpected exception while attempting to sync log", true, t);
                            } finally {
                                // Cleared in finally, so even a failed or interrupted fsync lets
                                // the scheduler ask for the next sync.
                                m_haveOutstandingSync.set(false);
                            }
                        }
                    };
                    SYNC_THREAD.execute(syncTask);
                }
            });

        }

        /*
         * Schedule a task for the writer thread to write a fault log entry
         */
        private final SettableFuture<Boolean> writeIv2Fault(final Iv2FaultLogEntry entry) {
            final SettableFuture<Boolean> written = SettableFuture.create();
            m_tasks.offer(new Runnable() {
                @Override
                public void run() {
                    writeIv2FaultInternal(entry, written);
                }
            });
            return written;
        }

        /**
         * An IOException sets the future to false and crashes. Any other exception sets false and
         * is rethrown, ending in the run loop's crash handler.
         */
        private void writeIv2FaultInternal(final Iv2FaultLogEntry entry, final SettableFuture<Boolean> written) {
            try {
                m_iv2FaultLog.logIv2FaultEntry(entry);
                written.set(true);
            } catch (IOException e) {
                written.set(false);
                GaldeVo.crashLocalGaldeVo("Unable to log fault", true, e);
            } catch (Exception e) {
                written.set(false);
                throw e;
            }
        }

        /**
         * Queued rather than called directly, so the listener is set up in order with the
         * transactions already queued.
         */
        public void initializeLastDurableUniqueId(final DurabilityListener listener, final long uniqueId) {
            m_tasks.offer(new Runnable() {
                @Override
                public void run() {
                    listener.initializeLastDurableUniqueId(uniqueId);
                }
            });
        }

        /*
         * Schedule a task to return covered segments to the pool after a truncation
         * snapshot is complete. Returns a latch that will be counted down after the task is done.
         */
        public CountDownLatch snapshotCompleted(final SnapshotCompletionEvent event) {
            final Map<Integer, Long>txnIds = event.partitionTxnIds;
            final String requestId = event.requestId;
            final CountDownLatch latch = new CountDownLatch(1);

            final Runnable returnRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        TreeMap<Integer, Long> partitionTxnIds = new TreeMap<Integer, Long>();
                        partitionTxnIds.putAll(txnIds);
                        SegmentContainer cont = null;
                        while ( (cont = m_segments.peek()) != null) {
                            Stopwatch stopwatch = Stopwatch.createStarted();
                            boolean hasUncoveredPartitionStream = false;
                            boolean showHorribleError = false;
                            int missingPartitionCount = 0;
                            int lastSeenPartiitonCount = cont.m_maxLastSeenTxnIdPerPartition.size();

                            for (Map.Entry<Integer, Long> e : cont.m_maxLastSeenTxnIdPerPartition.entrySet()) {
                                if (partitionTxnIds.get(e.getKey()) == null) {
                                    if (getDecommissionedPartitions().contains(e.getKey())) {
                                        //skip count, partition has been decommissioned
                                        continue;
                                    }
                                    missingPartitionCount++;
                                } else if (e.getValue() >= partitionTxnIds.get(e.getKey())) {
                                    hasUncoveredPartitionStream = true;
                                    break;
                                }
                            }

                            // If every recorded partition is missing from the snapshot, the
                            // segment is still returned. Only a partial gap is treated as a
                            // consistency failure that stops the scan.
                            if (missingPartitionCount > 0 && missingPartitionCount != lastSeenPartiitonCount) {
                                // only some partitions are missing from the snapshot
                                showHorribleError = true;
                            }

                            if (showHorribleError) {
                                // show error and break out (no further processing)
                                LOG.error("An internal error has occurred. A consistency check of the command logs has "+
                                        "failed and the durability of your database is jeopardized. Please contact GaldeVo support.");
                                break;
                            }  else if (hasUncoveredPartitionStream) {
                                break;
                            } else {
                                m_segments.poll();
                                try {
                                    // The flag passed says whether this segment was larger than
                                    // the current segment size.
                                    m_segmentPool.returnSegment(cont.m_segmentFile, cont.m_segmentSize > m_segmentSizeInBytes);
                                    m_segmentCount = m_segmentPool.getNumSegments();
                                    m_loanedSegmentCount = m_segments.size() + (m_currentSegment != null ? 1 : 0);
                                    LOG.info("Returned command log segment " + cont.m_segmentFile +
                                            " took " + stopwatch.elapsed(TimeUnit.MICROSECONDS) + " microseconds");
                                } catch (IOException e) {
                                    GaldeVo.crashLocalGaldeVo("Exception while returning a log segment to the pool", false, e);
                                }
                            }
                        }

                        // While rejoining with no data pending, finishing this truncation also
                        // reports recovery complete for this request id.
                        if (GaldeVo.instance().rejoining() && !GaldeVo.instance().rejoinDataPending()) {
                            GaldeVo.instance().recoveryComplete(requestId);
                            m_testProcessedUnfaultedSites.release();
                        }
                    } finally {
                        // Counted down in finally, so a waiter is released even if returning
                        // segments fails.
                        latch.countDown();
                    }
                }
            };

            m_tasks.offer(new Runnable() {
                @Override
                public void run() {
                    IO_THREAD.execute(returnRunnable);
                }
            });

            return latch;
        }
    }

    /*
     * Thrown to make the writer thread exit.
     */
    private class TerminateThreadException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public TerminateThreadException() {
            super();
        }
        public TerminateThreadException(InterruptedException e) {
            super(e);
        }
    };


    private final FileWriter m_writer = new FileWriter();
    private final Thread m_writerThread = new Thread(m_writer, "Command Log Processor");
    /**
     * Guarded by m_syncThreadCondition. Set by the writer after an inline sync, so the scheduler's
     * next wakeup only restarts its wait.
     */
    private boolean m_syncThreadShouldSkipOnce = false;

    private final Object m_syncThreadCondition = new Object();
    /**
     * Parsed by Long.decode as a CPU affinity mask. It is set in initForRejoin before any thread
     * that reads it is started.
     */
    private String m_coreBinding = null;
    /**
     * Waits up to m_syncInterval per cycle. A wakeup that finds the skip flag restarts the wait.
     * It asks for a sync only once initialized and with no sync outstanding. An interrupt, which
     * shutdown sends, ends the thread.
     */
    private final Thread m_syncSchedulerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            if (m_coreBinding != null) {
                PosixJNAAffinity.INSTANCE.setAffinity(Long.decode(m_coreBinding));
            }
            try {
                while (true) {
                    while (true) {
                        try {
                            synchronized (m_syncThreadCondition) {
                                m_syncThreadCondition.wait(m_syncInterval);
                                if (m_syncThreadShouldSkipOnce) {
                                    m_syncThreadShouldSkipOnce = false;
                                    continue;
                                } else {
                                    break;
                                }
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                    if (m_haveOutstandingSync.get()) {
                        continue;
                    }

                    if (!m_initialized) {
                        continue;
                    }

                    m_haveOutstandingSync.set(true);
                    m_writer.syncLog();
                }
            } catch (Exception e) {
                GaldeVo.crashLocalGaldeVo("Unexpected exception in log sync thread", true, e);
            }
        }
    }, "Command Log Sync Scheduler");

    private final VoltFile m_internalSnapshotPath;

    /**
     * Only stores configuration. Directories, buffers, the pool and threads are set up by
     * initForRejoin.
     */
    public CommandLogImpl(
            boolean synchronous,
            int syncInterval,
            int maxEntriesBetweenFsync,
            String logPath,
            String internalSnapshotPath) {
        m_syncInterval = syncInterval;
        m_maxEntriesBetweenFsync = maxEntriesBetweenFsync;
        m_synchronous = synchronous;
        m_logPath = new VoltFile(logPath);
        m_internalSnapshotPath = new VoltFile(internalSnapshotPath);
    }

    @Override
    public void init(int logSize, long txnId, String coreBinding, Map<Integer, Long> perPartitionTxnIds) {
        initForRejoin(logSize, txnId, false, coreBinding, perPartitionTxnIds);
    }

    @Override
    public void registerDurabilityListener(DurabilityListener dl) {
        m_writer.registerDurabiltyListener(dl);
    }

    @Override
    public boolean needsInitialization() {
        return !m_initialized;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Before initialization nothing is recorded and a completed future is returned. Synchronous
     * mode returns null. Asynchronous mode returns a future that is pending while backpressured.
     * The lock keeps queueing and counter updates in one order as seen by the writer's
     * reconciliation.
     */
    @Override
    public ListenableFuture<Object> log(Iv2InitiateTaskMessage message, long spHandle,
            int[] involvedPartitions, DurabilityListener listener, TransactionTask durabilityTask) {
        if (m_initialized) {
            CoreUtils.spinLock(m_writerLock);
            try {
                m_writer.writeSPIIv2(message, spHandle, involvedPartitions, listener, durabilityTask);
                if (m_synchronous) {
                    return null;
                }
                return doBackPressureTracking(message);
            } finally {
                m_writerLock.unlock();
            }
        }
        return CoreUtils.COMPLETED_FUTURE;
    }

    private final RateLimitedLogger m_backpressureLogger = new RateLimitedLogger(TimeUnit.MINUTES.toNanos(5), log, Level.WARN);

    /*
     * Upstream wants to know if it should flow control some
     * SPIs until this one becomes durable.
     */
    private ListenableFuture<Object> doBackPressureTracking(Iv2InitiateTaskMessage message) {
        if (message == null) return CoreUtils.COMPLETED_FUTURE;

        long sizeInBytes = 1;
        final ByteBuffer params = message.getSerializedParams();
        if (params != null) {
            sizeInBytes = params.position(0).remaining();
        }

        long outstandingBytes = m_backpressureCounters[OUTSTANDING_BYTES_INDEX] += sizeInBytes;
        long outstandingTxns = m_backpressureCounters[OUTSTANDING_TXNS_INDEX]++;
        if (outstandingBytes <= BLOCK_AT_BYTES && outstandingTxns <= BLOCK_AT_TXNS) {
            return CoreUtils.COMPLETED_FUTURE;
        } else {
            if (m_writer.m_syncedFuture == null) {
                m_writer.m_syncedFuture = SettableFuture.create();
                m_backpressureLogger.log("Command log backpressured. This message is rate limited to once every five minutes.", System.nanoTime());
            }
            return m_writer.m_syncedFuture;
        }
    }

    /*
     * Shut down the command log by stopping the sync scheduler, then the writer thread,
     * and then discarding the buffers
     */
    @Override
    public void shutdown() throws InterruptedException {
        if (m_syncSchedulerThread.getState() == Thread.State.NEW) {
            return;
        }

        m_syncSchedulerThread.interrupt();
        m_syncSchedulerThread.join();
        m_writer.shutdown();

        //Discard the buffers
        LogBuffer cont = null;
        while ((cont = m_bufferPool.poll()) != null) {
            cont.discard();
        }
        if (m_buffer != null) {
            m_buffer.discard();
        }
    }

    /**
     * Log an Iv2Fault
     */
    @Override
    public SettableFuture<Boolean> logIv2Fault(long writerHSId, Set<Long> survivorHSId, int partitionId, long spHandle) {
        return logIv2Fault(writerHSId, survivorHSId, partitionId, spHandle, LogEntryType.IV2FAULT);
    }

    @Override
    public SettableFuture<Boolean> logIv2Fault(long writerHSId, Set<Long> survivorHSId,
            int partitionId, long spHandle, LogEntryType entryType) {

        Iv2FaultLogEntry entry =
                new Iv2FaultLogEntry(Long.MIN_VALUE, writerHSId, survivorHSId, partitionId, spHandle, entryType);
        if (!m_initialized) {
            return null;
        }
        SettableFuture<Boolean> written = null;
        m_writerLock.lock();
        try {
            written = m_writer.writeIv2Fault(entry);
        } finally {
            m_writerLock.unlock();
        }
        return written;
    }

    @Override
    public void initializeLastDurableUniqueId(final DurabilityListener listener, final long uniqueId) {
        if (m_initialized) {
            CoreUtils.spinLock(m_writerLock);
            m_writer.initializeLastDurableUniqueId(listener, uniqueId);
            m_writerLock.unlock();
        }
    }

    /*
     * Generate a buffer that describes the topology of command logging. For each partition
     * the partition id and last seen txnid is logged. Every segment starts with this entry
     * so that partitions describe themselves after any truncation.
     */
    public ByteBuffer getTopologyBuffer(final Map<Integer, Long> lastTxnIdForPartition) {
        byte jsonBytes[] = null;
        try {
            m_topologyEntry.maxLastSeenTxn = m_initialSnapshotTxnId;
            for (Map.Entry<Integer, Long> entry : lastTxnIdForPartition.entrySet()) {
                m_topologyEntry.maxLastSeenTxnByPartition.put(entry.getKey(), entry.getValue());
                m_topologyEntry.localPartitions.add(entry.getKey());
            }
            jsonBytes = m_topologyEntry.serializePayload();
            LOG.debug("New topology JSON is " + m_topologyEntry.toString());
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Exception creating topology buffer", true, e);
        }

        ByteBuffer topologyBuffer = ByteBuffer.allocate(m_headerSize + jsonBytes.length);
        topologyBuffer.position(4);
        topologyBuffer.putInt(topologyBuffer.remaining() - 4);
        topologyBuffer.put(CL_VERSION);
        topologyBuffer.put(LogEntryType.TOPOLOGY.asByte());
        topologyBuffer.putLong(0);
        topologyBuffer.put(jsonBytes);

        final PureJavaCrc32C crc = new PureJavaCrc32C();
        crc.update(topologyBuffer.array(), 4, topologyBuffer.capacity() - 4);
        topologyBuffer.putInt(0, (int)crc.getValue());

        assert(topologyBuffer.capacity() < (1024 * 1024));

        return topologyBuffer;
    }

    /**
     * Asynchronously reads the children of the request node. A new persistent sequential request
     * node is created, on the IO thread, only when no request is pending or queueIfPending is set.
     * ZooKeeper errors in the callbacks are only logged. Only an exception from issuing the exists
     * call crashes the process.
     */
    @Override
    public void requestTruncationSnapshot(final boolean queueIfPending) {
        final ZooKeeper zk = GaldeVo.instance().getHostMessenger().getZK();

        try {
            LOG.info("Requesting truncation snapshot");
            zk.exists(
                    "/db/request_truncation_snapshot",
                    false,
                    new AsyncCallback.StatCallback() {
                        @Override
                        public void processResult(int rc, String path,
                                Object ctx, Stat stat) {
                            if (rc != KeeperException.Code.OK.intValue()) {
                                KeeperException.Code code = KeeperException.Code.get(rc);
                                LOG.warn("Don't expect this ZK response on truncation snapshot request: " + code);
                            }

                            /*
                             * Only create a request node if none is pending, unless
                             * the caller asked to queue one anyway.
                             */
                            if (queueIfPending || stat.getNumChildren() == 0) {
                                IO_THREAD.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        zk.create(VoltZK.request_truncation_snapshot_node,
                                                null,
                                                ZooDefs.Ids.OPEN_ACL_UNSAFE,
                                                CreateMode.PERSISTENT_SEQUENTIAL,
                                                new AsyncCallback.StringCallback() {
                                            @Override
                                            public void processResult(int rc, String path,
                                                    Object ctx, String name) {
                                                if (rc != KeeperException.Code.OK.intValue()) {
                                                    KeeperException.Code code = KeeperException.Code.get(rc);
                                                    LOG.warn("Don't expect this ZK response when requesting a truncation snapshot " + code);
                                                }

                                            }
                                        }, null);
                                    }
                                });
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Requesting a truncation snapshot via ZK should always succeed", true, e);
        }
    }

    /**
     * Method of SnapshotCompletionInterest
     */
    @Override
    public CountDownLatch snapshotCompleted(SnapshotCompletionEvent event) {
        if (event.truncationSnapshot && event.didSucceed) {
            if (m_initialized) {
                return m_writer.snapshotCompleted(event);
            } else {
                return new CountDownLatch(0);
            }
        } else {
            return new CountDownLatch(0);
        }
    }

    /**
     * Must run once, before logging. In order, it sets up txn ids, registers for snapshot events,
     * checks the log path, creates the segments and faults directories, fills the buffer pool,
     * sizes the segment pool, builds the topology entry, then starts the scheduler and writer
     * threads.
     */
    @Override
    public void initForRejoin(int logSize, long txnId, boolean isRejoin, String coreBinding, Map<Integer, Long> perPartitionTxnIds) {
        //Can only be initialized once
        assert !m_initialized;

        /*
         * Construct the mapping of partitons to txnids
         */
        ImmutableMap.Builder<Integer, IV2Counters> builder = ImmutableMap.builder();
        for (Map.Entry<Integer, Long> e : perPartitionTxnIds.entrySet()) {
            IV2Counters counters = new IV2Counters();
            counters.txnId = e.getValue().longValue();
            LOG.debug("Initial transaction id for partition " + e.getKey() + " is " + TxnEgo.txnIdSeqToString(counters.txnId));
            builder.put(e.getKey(), counters);
        }
        m_lastTxnIdForPartition = builder.build();
        m_initialSnapshotTxnId = txnId;

        //Get notified when a snapshot runs so we can actually trim the command logs
        GaldeVo.instance().getSnapshotCompletionMonitor().addInterest(this);

        //Required to build the on-demand topology json string for command log segments
        NativeLibraryLoader.loadGaldeVo();


        if (!m_logPath.exists()) {
            GaldeVo.crashLocalGaldeVo("Log path " + m_logPath +
                    " does not exists", false, null);
        }
        if (!m_logPath.isDirectory()) {
            GaldeVo.crashLocalGaldeVo("Log path " + m_logPath +
                    " exists but is not a directory", false, null);
        }

        if (!m_logPath.canRead() || !m_logPath.canWrite() || !m_logPath.canExecute()) {
            if (!m_logPath.canRead()) {
                GaldeVo.crashLocalGaldeVo("Log path " + m_logPath +
                        " is not readable", false, null);
            }
            if (!m_logPath.canWrite()) {
                GaldeVo.crashLocalGaldeVo("Log path " + m_logPath +
                        " is not writable", false, null);
            }
            if (!m_logPath.canExecute()) {
                GaldeVo.crashLocalGaldeVo("Log path " + m_logPath +
                        " is not executable", false, null);
            }
        }

        final File segmentPath = new VoltFile(m_logPath, "segments");
        if (!segmentPath.exists() && !segmentPath.mkdir()) {
            GaldeVo.crashLocalGaldeVo("Unable to create " + segmentPath.getAbsolutePath(), false, null);
        }

        if (!segmentPath.isDirectory()) {
            GaldeVo.crashLocalGaldeVo(segmentPath.getAbsolutePath() + " is not a directory.", false, null);
        }

        final File faultLogPath = new VoltFile(m_logPath, "faults");
        try {
            if (isRejoin) {
                // On rejoin, earlier fault entries are deleted before the fault log is opened.
                VoltFile.recursivelyDelete(faultLogPath);
            }
            m_iv2FaultLog = new Iv2FaultLog(faultLogPath);
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Error initializing fault log", true, e);
        }

        int numSegments = 0;
        try {
            m_defaultSegmentSize = Integer.valueOf(System.getProperty("LOG_SEGMENT_SIZE", "128"));
            m_segmentSizeInBytes = m_defaultSegmentSize  * 1024 * 1024;

            //Create multiple buffers to hold the log so that writes can be parallelized
            //and writing won't block command logging in GaldeVo
            for (int ii = 0; ii < CL_NUM_BUFFERS; ii++) {
                LogBuffer buffer =
                        new LogBuffer(
                                DBBPool.allocateUnsafeByteBuffer(Math.min(CL_STARTING_BUFFER_SIZE, m_segmentSizeInBytes)),
                                true);
                m_bufferPool.offer(buffer);
            }
            // One pooled buffer becomes the writer's current buffer, leaving CL_NUM_BUFFERS minus
            // one in the pool.
            m_buffer = m_bufferPool.poll();

            // The segment count is logSize divided by the segment size, rounded up, with a minimum
            // of 3. Example: 1000 with 128 MB segments gives 7 plus 1 for the remainder, so 8.
            int defaultCount = Math.max(3, ((logSize % m_defaultSegmentSize > 0 ? 1 :0) + (logSize / m_defaultSegmentSize)));
            numSegments = Integer.valueOf(System.getProperty("LOG_SEGMENTS", Integer.toString(defaultCount)));
            m_initialSegmentTargetCount = numSegments;
            // Asynchronous logging without preallocation starts with a single segment. The target
            // count is kept for the truncation threshold.
            if (!m_synchronous && !PREALLOCATE_ALL_CL_SEGMENTS) {
                numSegments = 1;
            }

            m_segmentPool = new SegmentPool(segmentPath, m_defaultSegmentSize, true, !m_synchronous);
            // On rejoin, segments left loaned from before are returned without being read.
            if (isRejoin) {
                //Get rid of any segments that were in use before the rejoin. Some or all of them
                //might have data the rejoining node doesn't have. Those segments need to be treated as non-existent
                for (final File f : m_segmentPool.getLoanedSegments()) {
                    m_segmentPool.returnSegment(f);
                }
            } else {
                //Segments still in use at this point hold user data, report it
                if (!m_segmentPool.getLoanedSegments().isEmpty()) {
                    LOG.fatal("Attempted to intialize the command log system with a log segment pool that contains user data. First attempt recovery or clear the pool");
                }
            }
            m_segmentPool.resize(numSegments);
            m_segmentCount = m_segmentPool.getNumSegments();
            m_loanedSegmentCount = m_segments.size() + (m_currentSegment != null ? 1 : 0);
        } catch (IOException e) {
            GaldeVo.crashLocalGaldeVo("Exception while initializing log segment pool", true, e);
        }

        InstanceId instanceId = GaldeVo.instance().getHostMessenger().getInstanceId();
        try {
            m_topologyEntry = new TopologyLogEntry(0, new HashSet<Integer>(), instanceId);
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Unable to serialize topology", true, e);
        }

        // Set before the threads start, so the scheduler's first wakeup can already request syncs.
        m_initialized = true;
        m_coreBinding = coreBinding;

        // The same binding task runs once on the IO thread, the sync thread and the writer thread,
        // so each of them takes the configured affinity.
        final Runnable bindingRunnable = new Runnable() {
            @Override
            public void run() {
                if (m_coreBinding != null) {
                    PosixJNAAffinity.INSTANCE.setAffinity(Long.decode(m_coreBinding));
                }
            }
        };

        IO_THREAD.execute(bindingRunnable);
        SYNC_THREAD.execute(bindingRunnable);
        m_writer.m_tasks.offer(bindingRunnable);

        m_syncSchedulerThread.start();
        m_writerThread.start();

        LOG.info(
                String.format("%s command logging is enabled.",
                (m_synchronous ? "Synchronous" : "Asynchronous")));
        LOG.info(
                String.format("Command log will fsync on the first of %dms or %d unsynced txns.",
                        m_syncInterval,
                        m_maxEntriesBetweenFsync));
        LOG.info(String.format("%d %dmb command log segments stored at: %s", numSegments, m_defaultSegmentSize, m_logPath));
        LOG.info(String.format("Internal snapshot path: %s", m_internalSnapshotPath));
    }

    @Override
    public boolean isSynchronous() {
        return m_synchronous;
    }

    @Override
    public boolean canOfferTask()
    {
        // Tasks can be offered while uninitialized or when logging is asynchronous.
        return !m_initialized || !m_synchronous;
    }

    /**
     * Returns an immutable sorted snapshot of the per-partition counters. Callers hand it to the
     * IO thread so it does not read counters the writer is changing.
     */
    private NavigableMap<Integer, Long> copyLastTxnIdForPartition() {
        ImmutableSortedMap.Builder<Integer, Long> b = ImmutableSortedMap.naturalOrder();
        for (Map.Entry<Integer, IV2Counters> e : m_lastTxnIdForPartition.entrySet()) {
            b.put(e.getKey(), e.getValue().txnId);
        }
        return b.build();
    }

    /**
     * The backpressure counters are read while holding the lock. Segment counts and the fsync
     * average are read from volatile fields without it. Outstanding values are caller-side totals,
     * reconciled only periodically by the writer.
     */
    @Override
    public void populateCommandLogStats(Map<String, Integer> columnNameToIndex, Object[] rowValues) {
        CoreUtils.spinLock(m_writerLock);
        try {
            rowValues[columnNameToIndex.get(CommandLogStats.StatName.OUTSTANDING_BYTES.name())] = m_backpressureCounters[OUTSTANDING_BYTES_INDEX];
            rowValues[columnNameToIndex.get(CommandLogStats.StatName.OUTSTANDING_TXNS.name())] = m_backpressureCounters[OUTSTANDING_TXNS_INDEX];
        } finally {
            m_writerLock.unlock();
        }
        rowValues[columnNameToIndex.get(CommandLogStats.StatName.IN_USE_SEGMENT_COUNT.name())] = m_loanedSegmentCount;
        rowValues[columnNameToIndex.get(CommandLogStats.StatName.SEGMENT_COUNT.name())] = m_segmentCount;
        rowValues[columnNameToIndex.get(CommandLogStats.StatName.FSYNC_INTERVAL.name())] = Math.round(m_writer.m_fsyncGapAvg);
    }

    /**
     * out[0] receives outstanding bytes and out[1] outstanding transactions, both read while
     * holding the lock.
     */
    @Override
    public void getCommandLogOutstanding(long[] out) {
        CoreUtils.spinLock(m_writerLock);
        try {
            out[0] = m_backpressureCounters[OUTSTANDING_BYTES_INDEX];
            out[1] = m_backpressureCounters[OUTSTANDING_TXNS_INDEX];
        } finally {
            m_writerLock.unlock();
        }
    }

    @Override
    public void notifyDecommissionPartitions(List<Integer> partitions) {
        m_decommissionedPartitions = ImmutableSet.copyOf(partitions);
    }

    /**
     * @return the decommissionedPartitions
     */
    @Override
    public ImmutableSet<Integer> getDecommissionedPartitions() {
        return m_decommissionedPartitions;
    }

}
