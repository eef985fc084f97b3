/*
 * Elects, per export source, a partition leader and an export master among the hosts that share
 * it, using a ZooKeeper-backed SynchronizedStatesManager (SSM) named after the source's table,
 * partition and creation generation. The shared SSM state is a 12-byte buffer holding a leader
 * host id and a start sequence number; every resolved proposal updates the local leader and start
 * seqNo. The leader gathers every member's serialized sequence tracker through a correlated task,
 * then each host computes mastership from the gaps above m_startSeqNo, asks for gap fills and
 * drains sources that are no longer local. Local requests wait in an invocation queue that holds
 * at most one SSM lock request at a time, and SSM callbacks hand their work to the data source's
 * executor. initialize must run first: before the SSM delivers the initial state, queued
 * invocations wait and becomeLeader is only remembered.
 */
package org.galdevo.e3;

import com.google.common.collect.Lists;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.MoreExecutors;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.voltcore.zk.SynchronizedStatesManager;
import org.voltcore.zk.ZKUtil;
import org.galdevo.GaldeVo;
import org.galdevo.export.ExportSequenceNumberTracker;

/**
 * Most mutations of the coordination maps, trackers and seqNos run inside tasks submitted to
 * m_eds.getExecutorService(); this class itself takes no locks around them, so new code touching
 * these fields should run on that executor too.
 */
public class E3ExportCoordinator {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    private static final VoltLogger ssmLog = new VoltLogger("SSM");

    /**
     * Passed to the StateMachineInstance constructor as the task name of the coordination state
     * machine inside the SSM.
     */
    public static final String s_coordinatorTaskName = "coordinator";

    // -- MEMBER VARIABLES
    // shared data
    private final ZooKeeper m_zk;
    /**
     * ZooKeeper parent path; initialize creates it as a persistent node if absent before building
     * the SSM beneath it.
     */
    private final String m_rootPath;
    private final int m_hostId;
    private final E3ExportDataSource m_eds;
    /**
     * Built by getUniqueNonceName; every host coordinating the same table, partition and
     * generation computes the same name and so joins the same SSM.
     */
    private String m_nonceName; // set when initialized

    // SSM
    private SynchronizedStatesManager m_ssm;
    private E3ExportCoordinationStateMachine m_stateMachine;

    /**
     * Sentinel for "no host". In a proposed state it means "leave the leader unchanged", because
     * handleLeaderChange ignores it.
     */
    public static final int NO_HOST_ID = -1;

    // Partition leader state
    private volatile int m_leaderHostId = NO_HOST_ID;

    // Export mastership state
    private volatile int m_masterHostId = NO_HOST_ID;

    // flag for "will become leader once initialized"
    private boolean m_isPendingLeader;

    /**
     * In a state buffer, -1 means the proposal carries no start change. Passed to initialize as
     * recoveredSeqNo, it means nothing was recovered, so the start becomes 1.
     */
    public static final long UNDEFINED_SEQNO = -1;

    /**
     * First sequence number not yet released. After initialize it is only raised: onReleasedSeqNo,
     * handleStartChange and the tracker round each compare before assigning. Gap computations
     * ignore everything below it.
     */
    private volatile long m_startSeqNo = 1L;

    /**
     * Maps the SSM member id (the host id string given to the SSM) to the host id read from that
     * member's tracker response, so membershipChanged can find the tracker of a removed member.
     */
    private Map<String, Integer> m_hosts = new HashMap<>();
    /**
     * Hosts whose response reported the partition as not local. calculateMastership skips them in
     * its gap search, and dropOrphanedStreamIfPossible will not drain on their evidence.
     */
    private Set<Integer> m_orphans = new HashSet<>();
    /**
     * Keyed by host id and sorted, so calculateMastership visits hosts in ascending id order. The
     * first gap-free host found is the lowest such id, and makeGapFillRequestIfNeeded builds its
     * candidate list in that same order.
     */
    private TreeMap<Integer, ExportSequenceNumberTracker> m_trackers = new TreeMap<>();
    // local tracker, duplicated from the tracker given at initialization
    private ExportSequenceNumberTracker m_localTracker = null;

    /**
     * INITIALIZING is set when initialize starts. INITIALIZED is set only when the SSM delivers
     * the initial state in setInitialState.
     */
    enum State {
        CREATED,
        INITIALIZING,
        INITIALIZED
    }

    /**
     * Read and written without synchronization, which matters because invokeNext checks it from
     * SSM callback threads.
     */
    private State m_state = State.CREATED;

    /**
     * Stays null with the public constructor. The test constructor creates it, and it becomes true
     * after a tracker round completes.
     */
    private AtomicBoolean m_testReady;

    @Override
    public String toString() {
        String nonce = m_nonceName != null ? m_nonceName : "uninitialized";
        return "Coordinator " + nonce + " (leader: " + isPartitionLeader() + ", master: " + isMaster() + ")";
    }

    // Test cons
    E3ExportCoordinator(
            ZooKeeper zk,
            String rootPath,
            int hostId,
            E3ExportDataSource eds,
            boolean setTestReady) {
        this(zk, rootPath, hostId, eds);
        m_testReady = new AtomicBoolean(false);
    }

    boolean isTestReady() {
        // False for coordinators built without the test constructor, because m_testReady is then
        // null.
        return m_testReady!= null && m_testReady.get();
    }

    public E3ExportCoordinator(
            ZooKeeper zk,
            String rootPath,
            int hostId,
            E3ExportDataSource eds) {
        m_zk = zk;
        m_rootPath = rootPath;
        m_hostId = hostId;
        m_eds = eds;
    }

    public int getHostId() {
        return m_hostId;
    }

    public long getStartSeqNo() {
        return m_startSeqNo;
    }

    public boolean isCoordinatorInitialized() {
        return m_state == State.INITIALIZED;
    }

    /**
     * Attaches a listener that runs on a direct executor, that is, on whichever thread completes
     * the future. A cancelled future is ignored. A failed future crashes the local process. A slow
     * success is only logged, with whole seconds: 12500 ms against a 10000 ms limit logs "in 12
     * seconds". The same future is returned so the call can wrap an expression.
     */
    static ListenableFuture<?> addExceptionListener(ListenableFuture<?> future, final String prefix, final long maxDelayMs) {
        final long startMs = System.currentTimeMillis();

        // warn if the future completes late, crash if it fails
        future.addListener(() -> {
            try {
                if (!future.isCancelled()) {
                    future.get();
                    long elapsed = System.currentTimeMillis() - startMs;
                    if (elapsed > maxDelayMs) {
                        exportLog.warn(prefix + " in " + elapsed / 1000 + " seconds");
                    }
                }
            } catch (Throwable t) { GaldeVo.crashLocalGaldeVo(prefix + ": Failed", true, t); }
        }, MoreExecutors.newDirectExecutorService());
        return future;
    }

    /**
     * Idempotent: a second call while INITIALIZING or INITIALIZED returns at once. The order
     * matters: the local tracker must exist before the SSM can ask for it, and the SSM must exist
     * before the state machine registers. Registration is asynchronous, so this method returns
     * while the coordinator is still INITIALIZING. Any exception crashes the local process.
     */
    public void initialize(long recoveredSeqNo, long initialSeqNo, ExportSequenceNumberTracker myTracker) {
        if (m_state == State.INITIALIZING) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": already initializing for " + m_eds);
            }
            return;
        }
        if (m_state == State.INITIALIZED) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": already initialized for " + m_eds);
            }
            return;
        }

        try {
            // Set before any work so that a repeated call returns early, and so that shutdown
            // treats the coordinator as needing an SSM teardown.
            m_state = State.INITIALIZING;
            m_nonceName = getUniqueNonceName(m_eds);
            // The start is the first unreleased seqNo: a recovered 41 gives 42, and
            // UNDEFINED_SEQNO gives 1.
            m_startSeqNo = recoveredSeqNo != UNDEFINED_SEQNO ? (recoveredSeqNo + 1) : 1L;

            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " initializing for " + m_nonceName
                        + ", hostId: " + m_hostId
                        + ", leaderHostId: " + m_leaderHostId
                        + ", startSeqNo: " + m_startSeqNo
                        );
            }

            setLocalTracker(initialSeqNo, myTracker);

            // create SSM if it does not exist.
            ZKUtil.addIfMissing(m_zk, m_rootPath, CreateMode.PERSISTENT, null);
            // The host id string becomes this member's id in the SSM; membershipChanged and
            // correlatedTaskCompleted later report members by these strings.
            m_ssm = new SynchronizedStatesManager(m_zk, m_rootPath, m_nonceName, Integer.toString(m_hostId), 1);
            m_stateMachine = new E3ExportCoordinationStateMachine(m_ssm);

            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " created for " + m_nonceName
                        + ", hostId: " + m_hostId
                        + ", leaderHostId: " + m_leaderHostId
                        );
            }

            // The initial state offers the current leader id, normally NO_HOST_ID at this point,
            // and -1 for the seqNo, so it proposes no start change.
            ByteBuffer initialState = getStateChange(m_leaderHostId, -1);

            // schedule registration of the state machine
            addExceptionListener(
                    m_stateMachine.registerStateMachineWithManagerAsync(initialState),
                    toString() + " - SSM initialization",
                    10 * 1000 /* 10 sec */
                    );

        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo(this + ": Failed to initialize state machine", true, e);
        }
    }

    /**
     * A coordinator that never began initializing has no SSM, so the data source is simply told it
     * is shut down. Otherwise the teardown is queued like any other invocation. It therefore runs
     * only once invokeNext passes its initialization check and obtains the SSM lock. A coordinator
     * still INITIALIZING waits for setInitialState before it can shut down.
     */
    public void shutdown() throws InterruptedException {
        if (!mustBeShutdown()) {
            m_eds.onCoordinatorShutdown();
            return;
        }

        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + ": requesting shutdown, clearing pending invocations");
        }

        // Dropping the queued invocations makes the shutdown runnable the next one to run, instead
        // of leaving it behind pending proposals or tracker requests.
        m_stateMachine.clearInvocations();

        m_stateMachine.invoke(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once set, every later SSM callback, proposal and invokeNext call returns
                    // without acting.
                    m_stateMachine.shutdownCoordinationTask();

                    E3ExportCoordinator.addExceptionListener(
                            m_ssm.shutdownSynchronizedStatesManagerAsync(),
                            E3ExportCoordinator.this.toString() + " - SSM shutdown",
                            10 * 1000 /* 10 sec */
                            );

                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(E3ExportCoordinator.this + ": shut down state machine");
                    }
                } catch (Exception e) {
                    exportLog.error(E3ExportCoordinator.this + ": Failed to initiate a shutdown", e);
                } finally {
                    // Runs in finally so the data source is notified even when the SSM teardown
                    // could not be started.
                    m_eds.onCoordinatorShutdown();
                }
            }

            @Override
            public String toString() {
                return "Coordinator shutdown for host " + m_hostId;
            }
        });
    }

    /**
     * Before initialization only a flag is set, and setCoordinatorInitialized calls back here.
     * Otherwise a state of (this host, -1) is queued as a proposal. m_leaderHostId changes only
     * when that proposal resolves successfully, through handleLeaderChange on every member.
     */
    public void becomeLeader() {
        if (!isCoordinatorInitialized()) {
            m_isPendingLeader = true;
            return;
        }
        if (m_hostId == m_leaderHostId) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " is already the partition leader");
            }
            return;
        }

        m_stateMachine.invoke(new Runnable() {
            @Override
            public void run() {
                ByteBuffer stateChange = getStateChange(m_hostId, -1);
                m_stateMachine.proposeStateChange(stateChange);
            }

            @Override
            public String toString() {
                return "becomeLeader request for host " + m_hostId;
            }
        });
    }

    /**
     * Ignored before initialization; the work runs on the data source executor. Releasing 99 makes
     * 100 the new start. For a topic only the leader proposes the new start, and the other hosts
     * learn it when the state resolves. For other streams each host advances locally. If
     * m_startSeqNo is already 120, a release of 99 is ignored.
     */
    public void onReleasedSeqNo(long releasedSeqNo) {
        if (!isCoordinatorInitialized()) {
            return;
        }

        m_eds.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                long startSeqNo = releasedSeqNo + 1; // start of unreleased range
                if (m_eds.isTopic()) {
                    if (!isPartitionLeader()) {
                        // only the topic leader propagates released seqNos
                        if (exportLog.isDebugEnabled()) {
                            // Here this is the anonymous Runnable, so the log shows its default
                            // string rather than the coordinator's.
                            exportLog.debug(this + ": ignores released topic seqNo: " + releasedSeqNo);
                        }
                        return;
                    }

                    // topic leader propagates the new start seqNo
                    propagateStartSeqNo(startSeqNo);
                    return;
                }

                if (m_startSeqNo > startSeqNo) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + ": ignores released export seqNo: " + releasedSeqNo);
                    }
                    return;
                }

                // Captured before truncation so the code can detect the case where this release is
                // exactly what closed the local gaps.
                boolean localGaps = hasGaps(m_localTracker);
                m_startSeqNo = startSeqNo;
                normalizeTrackers();
                if (localGaps && !hasGaps(m_localTracker)) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(E3ExportCoordinator.this + ": released export seqNo: " + releasedSeqNo
                                + " closed local gaps, force mastership evaluation");
                    }

                    // force the mastership evaluation by remote hosts
                    propagateStartSeqNo(m_startSeqNo);
                }
            }
        });
    }

    /**
     * Records rows that are now present locally. The range start is raised to m_startSeqNo so
     * released rows are not added back: a fill of 50..80 with a start of 60 adds 60..80. The local
     * tracker is set in initialize, so this must not be called before it.
     */
    void onFillRows(long startSeqNo, long endSeqNo) {
        m_localTracker.addRange(Math.max(startSeqNo, m_startSeqNo), endSeqNo);
    }

    public boolean hasGaps() {
        return hasGaps(m_localTracker);
    }

    public boolean isPartitionLeader() {
        return m_hostId == m_leaderHostId;
    }

    public boolean isMaster() {
        return m_hostId == m_masterHostId;
    }

    public int getMasterHostId() {
        return m_masterHostId;
    }

    /**
     * Intended for the leader. It moves the start past the last local gap: gaps at 10..19 and
     * 30..34 propose a start of 35, giving up the missing rows. Returns true when a proposal was
     * queued and false when there were no gaps.
     */
    public boolean releaseGaps() {
        assert isPartitionLeader();

        ExportSequenceNumberTracker gaps = getGaps(m_localTracker);
        if (!gaps.isEmpty()) {
            propagateStartSeqNo(gaps.getLastSeqNo() + 1);
            return true;
        }

        return false;
    }

    /**
     * Replays a becomeLeader call that came in before initialization; becomeLeader now sees the
     * initialized state and queues its proposal.
     */
    private void setCoordinatorInitialized() {
        m_state = State.INITIALIZED;
        if (m_isPendingLeader) {
            becomeLeader();
        }
    }

    /**
     * Any reset also clears the master, because mastership is derived from the leader and the
     * trackers.
     */
    private void resetCoordinator(boolean resetLeader, boolean resetTrackers) {
        if (resetLeader) {
            m_leaderHostId = NO_HOST_ID;
        }

        if (resetTrackers) {
            m_hosts.clear();
            m_orphans.clear();
            m_trackers.clear();
        }

        if (resetLeader || resetTrackers) {
            m_masterHostId = NO_HOST_ID;
        }
    }

    /**
     * Table name, partition id and creation generation together give one SSM per export source
     * generation.
     */
    private static String getUniqueNonceName(E3ExportDataSource eds) {
        return eds.getTableName() + "_" + eds.getPartitionId() + "_" + eds.getGenerationIdCreated();
    }

    /**
     * Both states mean initialize has begun and the state machine may exist, so shutdown has to go
     * through the SSM.
     */
    private boolean mustBeShutdown() {
        return m_state == State.INITIALIZED || m_state == State.INITIALIZING;
    }

    /**
     * Must run once, before the SSM exists, which the assert checks. For a non-local partition the
     * tracker is kept as duplicated. For a local one it is extended to Long.MAX_VALUE-1 so that
     * future rows do not count as gaps. An empty tracker gets initialSeqNo..MAX-1. A last seqNo of
     * 50 with initialSeqNo 60 gets 60..MAX-1, leaving 51..59 as a gap. A last seqNo of 50 with
     * initialSeqNo up to 51 gets 51..MAX-1. A tracker already ending at MAX-1 is left alone.
     */
    private void setLocalTracker(long initialSeqNo, ExportSequenceNumberTracker myTracker) {
        assert m_localTracker == null;

        m_localTracker = myTracker.duplicate();
        if (!m_eds.isLocalPartition()) {
            return;
        }

        if (m_localTracker.isEmpty()) {
            m_localTracker.addRange(initialSeqNo, Long.MAX_VALUE-1);
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": Initial tracker was empty: " + m_localTracker);
            }
        } else {
            long lastSeqNo = m_localTracker.getLastSeqNo();
            if (lastSeqNo + 1 < initialSeqNo) {
                m_localTracker.addRange(initialSeqNo, Long.MAX_VALUE-1);
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Initial tracker has trailing gap: " + m_localTracker);
                }
            } else if (lastSeqNo < Long.MAX_VALUE-1) {
                m_localTracker.addRange(lastSeqNo + 1, Long.MAX_VALUE-1);
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Initial tracker has no trailing gap: " + m_localTracker);
                }
            }
        }
    }

    /**
     * Layout: an int leader host id, then a long start seqNo, 12 bytes in all. The flip makes the
     * buffer readable from position 0. proposedStateResolved, setInitialState and stateToString
     * read the fields in this same order.
     */
    private ByteBuffer getStateChange(int leaderHostId, long startSeqNo) {
        ByteBuffer state = ByteBuffer.allocate(Integer.BYTES + Long.BYTES);
        state.putInt(leaderHostId);
        state.putLong(startSeqNo);
        state.flip();

        return state;
    }


    /**
     * Queued like the other invocations. The task payload is this host's m_startSeqNo. Because the
     * task is correlated, every member answers in taskRequested and every member receives all the
     * answers in correlatedTaskCompleted. The initiating host's invocation ends there.
     */
    void requestTrackers() {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " Host " + m_hostId + " requesting export trackers");
        }

        m_stateMachine.invoke(new Runnable() {
            @Override
            public void run() {
                try {
                    // request trackers from all
                    ByteBuffer task = ByteBuffer.allocate(Long.BYTES);
                    task.putLong(m_startSeqNo);
                    task.flip();
                    m_stateMachine.initiateCoordinatedTask(true, task);
                } catch (Exception e) {
                    // Inside the anonymous Runnable, this prints the Runnable's own toString.
                    exportLog.error(this + ": Failed to initiate a request for trackers", e);
                }
            }

            @Override
            public String toString() {
                return "requestTrackers for host: " + m_hostId + ", leader: " + m_leaderHostId;
            }
        });
    }

    /**
     * NO_HOST_ID leaves the leader untouched. Each host applies the seqNo through
     * handleStartChange only if it is higher than its own start, then re-evaluates mastership.
     */
    private void propagateStartSeqNo(long startSeqNo) {
        m_stateMachine.invoke(new Runnable() {
            @Override
            public void run() {
                ByteBuffer stateChange = getStateChange(NO_HOST_ID, startSeqNo);
                m_stateMachine.proposeStateChange(stateChange);
            }

            @Override
            public String toString() {
                return "startSeqNo request for " + startSeqNo;
            }
        });
    }

    /**
     * Drops tracker ranges below the start on the remote and local trackers, so released rows
     * never count as present or missing.
     */
    private void normalizeTrackers() {
        m_trackers.forEach((k, v) -> v.truncateBefore(m_startSeqNo));
        m_localTracker.truncateBefore(m_startSeqNo);
    }

    private void dumpTrackers() {
        if (!exportLog.isDebugEnabled()) {
            return;
        }

        StringBuilder sb = new StringBuilder(this + ": Export Coordination Trackers:\n");
        m_trackers.forEach((k,v) ->
            sb.append(E3ExportCoordinator.this.toString())
              .append(": Tracker from Host ").append(k).append(":\t").append(v).append("\n")
        );
        exportLog.debug(sb.toString());
    }

    /**
     * The data source is notified only when the computed master differs from the current one.
     */
    private void evaluateMastership() {
        int masterHostId = calculateMastership();
        if (masterHostId == m_masterHostId) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": mastership unchanged (master Host: " + getMasterHostId() + ")");
            }
            return;
        }

        m_masterHostId = masterHostId;
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + ": mastership changed to Host: " + getMasterHostId());
        }
        m_eds.onMastershipChanged();
    }

    /**
     * Decision order: no leader or no trackers gives no master. Next, a leader whose tracker has
     * no gaps is master, and this check does not consult m_orphans. Next, the first gap-free
     * non-orphan host in ascending id order. Otherwise a topic has no master, while other streams
     * take the non-orphan host with the smallest total gap size. Example: host 1 misses 5 rows and
     * host 2 misses 3, so host 2 is chosen. If every host is orphaned, the result stays
     * NO_HOST_ID.
     */
    private int calculateMastership() {
        if (m_leaderHostId == NO_HOST_ID || m_trackers.isEmpty()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": no mastership if no leader or no trackers");
            }
            return NO_HOST_ID;
        }

        ExportSequenceNumberTracker leaderTracker = m_trackers.get(m_leaderHostId);
        if (leaderTracker != null && !hasGaps(leaderTracker)) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": leader host " + m_leaderHostId + " is master");
            }
            return m_leaderHostId;
        }

        // pick the non-orphaned host with the smallest total gap size, lowest hostId on ties
        int minHostId = NO_HOST_ID;
        long minGapSize = Long.MAX_VALUE;
        ExportSequenceNumberTracker minGaps = null;
        for (Map.Entry<Integer, ExportSequenceNumberTracker> e : m_trackers.entrySet()) {
            int hostId = e.getKey();
            if (m_orphans.contains(hostId)) {
                continue;
            }

            ExportSequenceNumberTracker gaps = getGaps(e.getValue());
            long gapSize = gaps.sizeInSequence();
            if (gapSize == 0) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": host " + hostId + " has no gaps and is master");
                }
                return hostId;
            }

            if (gapSize < minGapSize || (gapSize == minGapSize && hostId < minHostId)) {
                minGapSize = gapSize;
                minHostId = hostId;
                minGaps = gaps;
            }
        }

        if (m_eds.isTopic()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": all hosts have gaps, no topic master");
            }
            return NO_HOST_ID;
        }

        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + ": host " + minHostId + " is export master with smallest gaps of " + minGapSize + " rows: " + minGaps);
        }

        return minHostId;
    }

    /**
     * A tracker has gaps when getFirstGap finds one at or after m_startSeqNo; released rows below
     * the start are not considered.
     */
    private boolean hasGaps(ExportSequenceNumberTracker tracker) {
        return (tracker.getFirstGap(m_startSeqNo) != null);
    }

    /**
     * Collects every gap at or after m_startSeqNo into a new tracker. Each search resumes one past
     * the previous gap's end: if the first gap found is (11,19), the next search starts at 20. The
     * max raises the first gap's start to m_startSeqNo.
     */
    private ExportSequenceNumberTracker getGaps(ExportSequenceNumberTracker tracker) {
        ExportSequenceNumberTracker gaps = new ExportSequenceNumberTracker();
        for (Pair<Long,Long> gap = tracker.getFirstGap(m_startSeqNo);
                gap != null;
                gap = tracker.getFirstGap(gap.getSecond()+1)) {

            gaps.addRange(Math.max(m_startSeqNo, gap.getFirst()), gap.getSecond());
        }

        return gaps;
    }

    // the orphaned source is drained: the manager closes and deletes it
    private void drainSource() {
        GaldeVo.getExportManager().onDrainedSource(m_eds.getTableName(), m_eds.getPartitionId());
    }

    /**
     * Receives the SSM callbacks for this coordinator and serializes local requests. m_pending
     * allows one queued runnable at a time to hold or await the SSM lock. It is cleared by
     * endInvocation when this host's proposal resolves or its correlated task completes, or
     * directly when a lock request finds nothing to run or execution fails.
     */
    private class E3ExportCoordinationStateMachine extends SynchronizedStatesManager.StateMachineInstance {
        private ConcurrentLinkedQueue<Runnable> m_invocations = new ConcurrentLinkedQueue<>();
        private AtomicBoolean m_pending = new AtomicBoolean(false);
        /**
         * Set by shutdownCoordinationTask. Afterwards invokeNext and every SSM callback below
         * return without acting.
         */
        private AtomicBoolean m_shutdown = new AtomicBoolean(false);

        @Override
        public String toString() {
            return "Coordinator SSM " + m_nonceName;
        }

        public E3ExportCoordinationStateMachine(SynchronizedStatesManager ssm) {
            ssm.super(s_coordinatorTaskName, ssmLog);
        }

        /**
         * The SSM calls this when the state machine is reset. It returns null, and the reset runs
         * on the executor. Leader and trackers are cleared; if this host was the leader, it
         * proposes itself again through becomeLeader. A rejected execution means the data source's
         * executor refused the task and is only logged at debug level.
         */
        @Override
        protected ByteBuffer notifyOfStateMachineReset(boolean isDirectVictim) {
            try {
                m_eds.getExecutorService().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean isLeader = isPartitionLeader();
                                resetCoordinator(true, true);
                                if (isLeader) {
                                    exportLog.error(
                                            this + ": State machine was reset, initiating leader");
                                    becomeLeader();
                                } else {
                                    exportLog.error(this + ": State machine was reset");
                                }
                            } catch (Exception e) {
                                exportLog.error(this + ": Failed to reset", e);
                            }
                        }
                    }
                );
            } catch (RejectedExecutionException rej) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": State machine reset rejected by: " + m_eds);
                }
            } catch (Exception e) {
                exportLog.error(this + ": Failed to handle state machine reset: " + e);
            }

            return null;
        }

        @Override
        protected void setInitialState(final ByteBuffer initialState) {
            if (m_shutdown.get()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Shutdown, ignore proposed initial state");
                }
                return;
            }

            try {
                m_eds.getExecutorService().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (exportLog.isDebugEnabled()) {
                                    exportLog.debug(
                                            E3ExportCoordinationStateMachine.this + ": Set initial state on host " + m_hostId);
                                }

                                Integer newLeaderHostId = initialState.getInt();
                                m_leaderHostId = newLeaderHostId;
                                if (isPartitionLeader()) {
                                    exportLog.info(getLeaderMessageAtInitialState());
                                    // Resetting to NO_HOST_ID means a later resolved proposal
                                    // naming this host counts as a change in handleLeaderChange,
                                    // which triggers the leader notification and the tracker
                                    // request.
                                    m_leaderHostId = NO_HOST_ID; // force change and notification
                                } else if (exportLog.isDebugEnabled()) {
                                    exportLog.debug(getLeaderMessageAtInitialState());
                                }

                                setCoordinatorInitialized();

                                // notify Export Data Source for recovered SeqNo
                                m_eds.onStartSeqNoUpdated(m_startSeqNo);
                                m_eds.onPartitionLeaderChanged();

                                // Invocations queued before initialization were skipped by
                                // invokeNext's first check; this call starts the first of them.
                                invokeNext();
                            } catch (Exception e) {
                                exportLog.error(E3ExportCoordinationStateMachine.this + ": Failed to change to initial state leader", e);
                                return;
                            }
                        }
                    }
                );
            } catch (RejectedExecutionException rej) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Initial state rejected by: " + m_eds);
                }
            } catch (Exception e) {
                exportLog.error(this + ": Failed to handle initial state: ", e);
            }
        }

        private String getLeaderMessageAtInitialState() {
            StringBuilder sb = new StringBuilder(this + ": Initialized: host ")
                    .append(m_leaderHostId)
                    .append(isPartitionLeader() ? " (localHost) expects to become leader" : " is the leader at initial state");
            return sb.toString();
        }

        @Override
        protected String stateToString(ByteBuffer state) {
            // Rewinding makes the decode independent of the buffer's current position. Note that
            // it moves the position of the buffer passed in.
            state.rewind();
            int leaderHostId = state.getInt();
            long startSeqNo = state.getLong();

            StringBuilder sb = new StringBuilder("Leader hostId: ")
                    .append(leaderHostId)
                    .append(", startSeqNo: ")
                    .append(startSeqNo)
                    ;
            return sb.toString();
        }

        @Override
        protected String taskToString(ByteBuffer task) {
            // Reads the single long that requestTrackers writes, from the current position; the
            // label names it as the last released seqNo although requestTrackers puts m_startSeqNo
            // there.
            Long lastReleasedSeqNo = task.getLong();

            StringBuilder sb = new StringBuilder("ExportCoordinationTask ")
                    .append("(last released seqNo: ").append(lastReleasedSeqNo).append(")")
                    ;
            return sb.toString();
        }

        void shutdownCoordinationTask() {
            m_shutdown.set(true);
        }

        /*
         * Invocation infrastructure
         */
        void invoke(Runnable runnable) {
            // Adding to the queue and then calling invokeNext starts the runnable right away only
            // if nothing else holds the pending flag; otherwise it waits for endInvocation.
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": Queue invocation: " + runnable);
            }

            m_invocations.add(runnable);
            invokeNext();
        }

        void clearInvocations() {
            // Discards queued runnables without touching m_pending, so an invocation already
            // running still ends through endInvocation.
            m_invocations.clear();
        }


        /**
         * Deferred task scheduling
         */
        private void invokeNext() {
            // The gates run in this order: not initialized, shut down, empty queue, already
            // pending. The compareAndSet lets only one caller through. When requestLock returns
            // true, the lock is held at once and the head runs on the executor. When it returns
            // false, lockRequestCompleted runs the head later.
            if (!isCoordinatorInitialized()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Uninitialized, skip invocation");
                }
                return;
            }

            if (m_shutdown.get()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Shutdown, ignore invocation");
                }
                return;
            }

            if (m_invocations.isEmpty()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": No invocations pending");
                }
                return;
            }

            if (!m_pending.compareAndSet(false, true)) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this +": Invocation already pending");
                }
                return;
            }

            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + ": Request lock for: " + m_invocations.peek());
            }
            if (requestLock()) {
                Runnable r = m_invocations.poll();
                // The queue can be emptied between the isEmpty check and here, for example by
                // clearInvocations. The lock is then cancelled and the pending flag released so
                // later invocations can proceed.
                if (r == null) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + ": No immediate execution pending");
                    }

                    cancelLockRequest();
                    endInvocation();
                } else {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + ": Immediate execution of: " + r);
                    }
                    m_eds.getExecutorService().execute(r);
                }
            }
        }

        /**
         * Clears the pending flag and immediately tries the next queued runnable, so the queue
         * drains one SSM lock at a time.
         */
        private void endInvocation() {
            if (!m_pending.compareAndSet(true, false)) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": No invocation was pending");
                }
            }

            invokeNext();
        }

        @Override
        protected void lockRequestCompleted() {
            // Deferred half of invokeNext, run when a lock requested earlier is granted. A
            // rejected or failed execution clears m_pending so a later invoke can try again; the
            // runnable already polled is not put back.
            try {
                if (m_shutdown.get()) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + ": Shutdown, ignore lock request");
                    }
                    return;
                }

                Runnable runnable = m_invocations.poll();
                if (runnable == null) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + ": No runnable to invoke, canceling lock");
                    }
                    cancelLockRequest();
                    m_pending.set(false);
                } else {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + ": Deferred execution of: " + runnable);
                    }

                    m_eds.getExecutorService().execute(runnable);
                }
            } catch (RejectedExecutionException ex) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Execution rejected (shutdown?) on " + m_eds);
                }
                m_pending.set(false);
            } catch (Exception ex) {
                exportLog.error(this + ": Failed to execute runnable: ", ex);
                m_pending.set(false);
            }
        }

        // Initiating a state change
        @Override
        protected void proposeStateChange(ByteBuffer proposedState) {
            // Drops this host's proposals after shutdown; otherwise the SSM carries the proposal
            // to every member.
            if (m_shutdown.get()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Shutdown, ignore proposing state change");
                }
                return;
            }

            super.proposeStateChange(proposedState);
        }

        @Override
        // Accepting/Consenting to a state change
        public void stateChangeProposed(ByteBuffer newState) {
            // Every member accepts every proposal, so a proposal's outcome depends only on the
            // SSM's resolution.
            if (m_shutdown.get()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Shutdown, ignore proposed state");
                }
                return;
            }

            requestedStateChangeAcceptable(true);
        }

        @Override
        // Handling state change outcome
        protected void proposedStateResolved(final boolean ourProposal, final ByteBuffer proposedState, final boolean success) {
            // Runs on every member. Reading the two fields advances the shared buffer, so it is
            // decoded once. The start is applied before the leader so trackers are already
            // truncated when mastership is computed. State (NO_HOST_ID, 200) raises the start if
            // 200 is higher, keeps the leader, and forces re-evaluation. A rejected proposal
            // changes nothing, but the finally still ends this host's invocation if the proposal
            // was its own.
            if (m_shutdown.get()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Shutdown, ignore proposed state resolved");
                }
                return;
            }

            try {
                m_eds.getExecutorService().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int newLeaderHostId = proposedState.getInt();
                                long newStartSeqNo = proposedState.getLong();
                                if (!success) {
                                    exportLog.warn(E3ExportCoordinationStateMachine.this +
                                            ": Rejected state change, leader: " + newLeaderHostId +
                                            ", start: " + newStartSeqNo);
                                    return;
                                }

                                boolean forceEvaluation = newStartSeqNo != UNDEFINED_SEQNO;
                                handleStartChange(newStartSeqNo);
                                boolean changedLeader = handleLeaderChange(newLeaderHostId);
                                if (forceEvaluation || changedLeader) {
                                    evaluateMastership();
                                }
                            } catch (Exception e) {
                                exportLog.error(E3ExportCoordinationStateMachine.this + ": Failed to change to new leader ", e);
                                return;
                            } finally {
                                if (ourProposal) {
                                    endInvocation();
                                }
                            }
                        }
                    }
                );
            } catch (RejectedExecutionException rej) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": State resolution rejected by: " + m_eds);
                }
            } catch (Exception e) {
                exportLog.error(this + ": Failed to handle state resolution: ", e);
            }
        }

        /**
         * Only raises the start. An UNDEFINED_SEQNO or an older value, for example 90 against a
         * current 100, is ignored. A raise truncates the trackers and notifies the data source.
         */
        private void handleStartChange(long newStartOffset) {
            if (newStartOffset != UNDEFINED_SEQNO && m_startSeqNo < newStartOffset) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(E3ExportCoordinationStateMachine.this
                            + " updates startSeqNo from: " + m_startSeqNo + ", to: " + newStartOffset);
                }
                m_startSeqNo = newStartOffset;
                normalizeTrackers();
                m_eds.onStartSeqNoUpdated(m_startSeqNo);
            }
        }

        // true if the leader host changes
        private boolean handleLeaderChange(int newLeaderHostId) {
            // Returns true only when the leader changed and there is tracker data to evaluate
            // with. That holds when this host is not the new leader, or when it already has
            // trackers. A new leader with no trackers requests them instead and returns false;
            // mastership is then computed when the tracker round completes.
            if (newLeaderHostId != NO_HOST_ID && newLeaderHostId != m_leaderHostId) {
                assert !m_orphans.contains(m_leaderHostId)
                    : "Host " + m_leaderHostId + " is orphaned and cannot be a leader for partition " + m_eds.getPartitionId();
                m_leaderHostId = newLeaderHostId;

                m_eds.onPartitionLeaderChanged();
                if (isPartitionLeader()) {
                    exportLog.info(getNewLeaderMessage());
                } else if (exportLog.isDebugEnabled()) {
                    exportLog.debug(getNewLeaderMessage());
                }

                // the new leader requests trackers if it has none
                boolean ret = false;
                if (!isPartitionLeader() || !m_trackers.isEmpty()) {
                    dumpTrackers();
                    ret = true;
                } else {
                    requestTrackers();
                }
                return ret;
            }

            return false;
        }

        private String getNewLeaderMessage() {
            StringBuilder sb = new StringBuilder(this + ": Host ")
                    .append(m_leaderHostId)
                    .append(isPartitionLeader() ? " (localHost) " : " ")
                    .append("is the new leader");
            return sb.toString();
        }

        @Override
        // Initiating a coordinated task
        protected void initiateCoordinatedTask(boolean correlated, ByteBuffer proposedTask) {
            super.initiateCoordinatedTask(correlated, proposedTask);
        }


        @Override
        // Responding to a coordinated task with the local tracker
        protected void taskRequested(ByteBuffer proposedTask) {
            if (m_shutdown.get()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Shutdown, ignore task requested");
                }
                return;
            }

            try {
                m_eds.getExecutorService().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            ByteBuffer response = null;
                            try {
                                if (exportLog.isDebugEnabled()) {
                                    exportLog.debug(
                                            E3ExportCoordinationStateMachine.this +
                                            ": Handling task requested");
                                }

                                // Response layout: an int host id, the serialized tracker, a long
                                // start seqNo, then one byte that is 1 if the partition is local
                                // on this host and 0 if it is not. correlatedTaskCompleted reads
                                // the fields in this order.
                                int bufSize =
                                        m_localTracker.getSerializedSize()
                                        + Integer.BYTES // hostId
                                        + Long.BYTES    // startSeqNo
                                        + Byte.BYTES    // "1" for available (not orphaned)
                                        ;
                                response = ByteBuffer.allocate(bufSize);

                                response.putInt(m_hostId);
                                m_localTracker.serialize(response);
                                response.putLong(m_startSeqNo);
                                response.put((byte)(m_eds.isLocalPartition() ? 1: 0));
                            } catch (Exception e) {
                                exportLog.error(E3ExportCoordinationStateMachine.this +
                                        ": Failed to serialize tracker: ", e);
                                // On failure an empty buffer is sent. Receivers skip empty
                                // responses, so a host that fails here is left out of the round
                                // rather than forcing a retry. The finally always completes the
                                // task, so the initiator is never left waiting for this host.
                                response = ByteBuffer.allocate(0);
                            } finally {
                                requestedTaskComplete(response);
                            }
                        }
                    }
                );
            } catch (RejectedExecutionException rej) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Task request rejected by: " + m_eds);
                }
            } catch (Exception e) {
                exportLog.error(this + ": Failed to handle task request: ", e);
            }
        }

        @Override
        // Evaluating responses from all coordinated services
        protected void correlatedTaskCompleted(boolean ourTask, final ByteBuffer taskRequest, final Map<String, ByteBuffer> results) {
            if (m_shutdown.get()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Shutdown, ignore task completed");
                }
                return;
            }

            // Runs on every member with all members' responses keyed by member id. A null response
            // means a member did not answer. The whole round is then discarded, and only the
            // initiating host asks again, while the others wait for that retry. Otherwise the
            // trackers are rebuilt, the highest reported start is adopted, and mastership, gap
            // fills and orphan draining are decided from the complete set.
            try {
                m_eds.getExecutorService().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean requestAgain = false;
                                long bestStartSeqNo = UNDEFINED_SEQNO;

                                // The maps are rebuilt from scratch each round, so hosts that did
                                // not answer this round leave no stale tracker behind.
                                resetCoordinator(false, true);
                                for (Map.Entry<String, ByteBuffer> entry : results.entrySet()) {

                                    ByteBuffer buf = entry.getValue();
                                    if (buf == null) {
                                        if (exportLog.isDebugEnabled()) {
                                            if (ourTask) {
                                                exportLog.debug(E3ExportCoordinationStateMachine.this +
                                                        ": No response from: " + entry.getKey() +
                                                        ", request trackers again");
                                            } else if (exportLog.isDebugEnabled()) {
                                                exportLog.debug(E3ExportCoordinationStateMachine.this +
                                                        ": No response from: " + entry.getKey() +
                                                        ", wait for complete trackers");
                                            }
                                        }
                                        requestAgain = true;
                                        break;
                                    } else if (!buf.hasRemaining()) {
                                        if (exportLog.isDebugEnabled()) {
                                            exportLog.debug(E3ExportCoordinationStateMachine.this +
                                                    ": Received empty response from: " + entry.getKey());
                                        }
                                        continue;
                                    }

                                    int host = buf.getInt();
                                    try {
                                        ExportSequenceNumberTracker tracker = new ExportSequenceNumberTracker(buf);
                                        if (exportLog.isDebugEnabled()) {
                                            exportLog.debug(E3ExportCoordinationStateMachine.this +
                                                    ": Received tracker from " + host + ": " + tracker);
                                        }

                                        long startSeqNo = buf.getLong();
                                        // Responses reporting starts of 100, 140 and 120 give 140,
                                        // which is adopted below only if it exceeds the local
                                        // start.
                                        bestStartSeqNo = Math.max(startSeqNo, bestStartSeqNo);

                                        // A flag of 0 means the responding host's partition is not
                                        // local there, so it is recorded as an orphan.
                                        boolean orphaned = buf.get() == 0;
                                        if (orphaned) {
                                            if (exportLog.isDebugEnabled()) {
                                                exportLog.debug(E3ExportCoordinationStateMachine.this +
                                                        ": host " + host + " is orphaned");
                                            }
                                            m_orphans.add(host);
                                        }

                                        m_hosts.put(entry.getKey(), host);
                                        m_trackers.put(host, tracker);
                                    } catch (Exception e) {
                                        // A response that fails to decode leaves that host out of
                                        // m_hosts and m_trackers for this round. Inside the
                                        // Runnable, this prints the Runnable's own string.
                                        exportLog.error(this + ": Failed to deserialize response from host: " + host +
                                                ", will be ignored in coordination", e);
                                    }
                                }

                                if (requestAgain) {
                                   resetCoordinator(false, true);
                                   if (ourTask) {
                                       requestTrackers();
                                   }
                                   return;
                                }

                                if (bestStartSeqNo > m_startSeqNo) {
                                    if (exportLog.isDebugEnabled()) {
                                        exportLog.debug(E3ExportCoordinationStateMachine.this
                                                + " updates startSeqNo to : " + bestStartSeqNo);
                                    }
                                    m_startSeqNo = bestStartSeqNo;
                                    normalizeTrackers();
                                    m_eds.onStartSeqNoUpdated(m_startSeqNo);
                                }

                                dumpTrackers();

                                // Only the leader of a non-topic stream forwards its last
                                // committed sequence numbers, once the trackers and start are up
                                // to date.
                                if (isPartitionLeader() && !m_eds.isTopic()) {
                                    m_eds.forwardLastCommittedSequenceNumbers();
                                }

                                evaluateMastership();
                                makeGapFillRequestIfNeeded();
                                dropOrphanedStreamIfPossible();

                                // Test hook: marks that at least one complete tracker round has
                                // been processed.
                                if (m_testReady != null) {
                                    m_testReady.set(true);
                                }

                            } catch (Exception e) {
                                exportLog.error(E3ExportCoordinationStateMachine.this
                                        + ": Failed to handle trackers: ", e);
                                resetCoordinator(false, true);
                                return;
                            } finally {
                                // Ends the invocation only on the host that started the task, and
                                // also after a failure or a retry, so its queue keeps moving.
                                if (ourTask) {
                                    endInvocation();
                                }
                            }
                        }

                    }
                );
            } catch (RejectedExecutionException rej) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Task completion rejected by: " + m_eds);
                }
            } catch (Exception e) {
                exportLog.error(this + ": Failed to handle task completion: " + e);
            }
        }

        /**
         * Applies only when the partition is local here and the data source permits gap fills. For
         * each other host, it measures how many of this host's missing rows that host's tracker
         * holds. If any host holds some, all other hosts are passed, in descending order of that
         * overlap, along with the gap ranges. Example: host 5 covers 100 rows, host 3 covers 60
         * and host 7 covers 0, giving the order 5, 3, 7. Orphaned hosts are not excluded.
         */
        private void makeGapFillRequestIfNeeded() {
            if (!m_eds.isLocalPartition() || !m_eds.canRequestGapFill()) {
                return;
            }

            ExportSequenceNumberTracker gaps = getGaps(m_localTracker);
            if (gaps.isEmpty()) {
                return;
            }

            ArrayList<Pair<Long, Integer>> hostsToFillGap = new ArrayList<>(m_trackers.size() - 1);
            boolean shouldRequest = false;
            for (Map.Entry<Integer, ExportSequenceNumberTracker> entry : m_trackers.entrySet()) {
                Integer hostId = entry.getKey();
                if (hostId != m_hostId) {
                    long intersectionSize = gaps.intersectionSizeInSequences(entry.getValue());
                    shouldRequest |= intersectionSize >0;
                    hostsToFillGap.add(Pair.of(intersectionSize, hostId));
                }
            }

            if (shouldRequest) {
                // hosts covering most of the gaps first
                Collections.sort(hostsToFillGap, (l,r)
                        -> -(l.getFirst().compareTo(r.getFirst())));

                m_eds.requestGapFill(
                        Lists.transform(hostsToFillGap, Pair::getSecond),
                        gaps.getRanges());
            }
        }

        /**
         * Applies only when the partition is not local here. The first other, non-orphaned host
         * whose tracker contains every sequence in the local tracker triggers a drain, and the
         * search stops there.
         */
        private void dropOrphanedStreamIfPossible() {
            if (m_eds.isLocalPartition()) {
                return; // do not drop local seqNo stream
            }

            for (Map.Entry<Integer, ExportSequenceNumberTracker> entry : m_trackers.entrySet()) {
                Integer hostId = entry.getKey();
                if (hostId != m_hostId &&
                        !m_orphans.contains(hostId) &&    // only from a live host
                        entry.getValue().containsAllSequencesIn(m_localTracker)) {
                    // a non-orphaned host has all the sequences of the local tracker,
                    // the local stream is safe to drop
                    drainSource();
                    return;
                }
            }

        }

        @Override
        // Handling coordinated services membership change
        protected void membershipChanged(final Set<String> addedMembers, final Set<String> removedMembers) {
            if (m_shutdown.get()) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Shutdown, ignore membership changed");
                }
                return;
            }

            // Additions take precedence: when any member was added, only the leader requests fresh
            // trackers, and removals reported in the same callback are not processed here; the
            // next tracker round rebuilds the maps from the current members. For removals, unknown
            // member ids are ignored, and a known member without a tracker raises an exception
            // that is only logged. Losing the leader resets everything and stops; otherwise
            // mastership is recomputed from the remaining trackers.
            try {
                m_eds.getExecutorService().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // handle additions and removal of hosts
                                if (!addedMembers.isEmpty()) {
                                    if (isPartitionLeader()) {
                                        if (exportLog.isDebugEnabled()) {
                                            exportLog.debug(E3ExportCoordinationStateMachine.this + ": Leader requests trackers for added members: " + addedMembers);
                                        }
                                        requestTrackers();
                                    } else {
                                        if (exportLog.isDebugEnabled()) {
                                            exportLog.debug(E3ExportCoordinationStateMachine.this + ": Expecting new trackers for added members: " + addedMembers);
                                        }
                                    }
                                    return;
                                }

                                if (!removedMembers.isEmpty()) {
                                    if (exportLog.isDebugEnabled()) {
                                        exportLog.debug(E3ExportCoordinationStateMachine.this + ": Removing members: " + removedMembers);
                                    }

                                    for (String memberId : removedMembers) {
                                        Integer hostId = m_hosts.remove(memberId);
                                        if (hostId == null) {
                                            if (exportLog.isDebugEnabled()) {
                                                exportLog.debug(E3ExportCoordinationStateMachine.this
                                                        + ": Ignore removal of unknown memberId: " + memberId
                                                        );
                                            }
                                            continue;
                                        }

                                        // clean up potentially removed host
                                        m_orphans.remove(hostId);
                                        ExportSequenceNumberTracker tracker = m_trackers.remove(hostId);
                                        if (tracker == null) {
                                            throw new IllegalStateException(
                                                    E3ExportCoordinationStateMachine.this + ": Unmapped tracker for memberId: " + memberId + ", hostId: " + hostId);
                                        }
                                        tracker = null; // clean up

                                        // hostId is unboxed for the comparison, so this compares
                                        // the id values.
                                        if (m_leaderHostId == hostId) {
                                            if (exportLog.isDebugEnabled()) {
                                                exportLog.debug(
                                                        E3ExportCoordinationStateMachine.this + ": Lost leader host " + hostId +
                                                        " reset coordinator");
                                            }

                                            // With the leader gone, leader, trackers and master
                                            // are all cleared, and no mastership is evaluated
                                            // until a new leader's state resolves.
                                            resetCoordinator(true, true);
                                            return;
                                        }
                                    }

                                    dumpTrackers();
                                    // The removed hosts' trackers are gone, so mastership may move
                                    // to a remaining host or become NO_HOST_ID.
                                    evaluateMastership();
                                }
                            } catch (Exception e) {
                                exportLog.error(E3ExportCoordinationStateMachine.this
                                        + ": Failed to handle membership change (added: " + addedMembers +
                                        ", removed: " + removedMembers, e);
                            }
                        }
                    }
                );
            } catch (RejectedExecutionException rej) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + ": Membership change rejected by: " + m_eds);
                }
            } catch (Exception e) {
                exportLog.error(this + "Failed to handle membership change", e);
            }
        }
    }
}
