/*
 * Replays a command log into the transaction system at startup. A generator thread reads
 * initiation entries from the LogReader, drops those covered by the restored snapshot, those
 * already finished according to a safe-recovery tracker, and those for terminated or skipped
 * partitions, then queues the rest behind a permit limit. A consumer thread turns each queued
 * entry into either a single-partition transaction through the TransactionCreator, or a sentinel
 * plus an MpReplayMessage for the MP replay mailbox; on the MP node it also polls MpReplayQueue
 * and creates the multi-partition transactions that are ready. Responses come back through
 * CommandLogReplayAdapter into handleResponse, which releases permits and counts outcomes; once
 * the consumer has exited and initiated equals finished, finish runs on its own thread.
 * generateReplayPlan must run before setInitiator for the adapters to be bound, and replay starts
 * both threads.
 */
package org.galdevo;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.base.Supplier;
import com.google_voltpatches.common.base.Suppliers;
import com.google_voltpatches.common.collect.HashMultimap;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.collect.Multimap;
import com.google_voltpatches.common.collect.Multimaps;
import com.google_voltpatches.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.cliffc_voltpatches.high_scale_lib.NonBlockingHashMap;
import org.json_voltpatches.JSONObject;
import org.voltcore.TransactionIdManager;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.Mailbox;
import org.voltcore.network.Connection;
import org.voltcore.network.NIOReadStream;
import org.voltcore.network.WriteStream;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DeferredSerialization;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.InstanceId;
import org.galdevo.client.ClientResponse;
import org.galdevo.compiler.CatalogChangeResult;
import org.galdevo.dtxn.OrderableTransaction;
import org.galdevo.dtxn.TransactionCreator;
import org.galdevo.elastic.ElasticOperationUtils;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.messaging.InitiateTaskMessage;
import org.galdevo.messaging.Iv2EndOfLogMessage;
import org.galdevo.messaging.MpReplayAckMessage;
import org.galdevo.messaging.MpReplayMessage;
import org.galdevo.sysprocs.UpdateApplicationBase;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.CommandLogTracker;
import org.galdevo.utils.LogReader;

/**
 * CommandLogReinitiatorImpl is used to load a command log from disk and re-inject a partitions set of
 * transactions back into the priority queue.
 *
 */
public class CommandLogReinitiatorImpl implements CommandLogReinitiator {
    private static final VoltLogger LOG = new VoltLogger("LOGGING");

    /**
     * Set by setSnapshotTxnId. Its partitionToTxnId map gives each partition's cut-off txn id,
     * which the generator reads for every initiation entry; replay() requires it whenever there
     * are segments to replay.
     */
    private RestoreAgent.SnapshotInfo m_snapshotInfo = null;

    /**
     * Source of the topology entry and of the initiation entries; it is closed by
     * returnAllSegments.
     */
    private final LogReader m_reader;

    /**
     * Created by initPartitionTracking only when the log carries an instance id. While it is null,
     * trackInitiated and trackFinished do nothing.
     */
    private CommandLogTracker m_tracker = null;
    /**
     * Read-only view of the previous run's tracker file, loaded only under SAFE_RECOVER; entries
     * beyond its last finished point are not replayed.
     */
    private CommandLogTracker.Still m_trackerStill = null;

    /**
     * Hand-off from the generator to the consumer. It has no bound of its own; its size stays
     * limited because the generator takes a permit before adding an entry (except for SP entries
     * let through by the bucket).
     */
    private final ConcurrentLinkedQueue<OrderableTransaction> m_queue = new ConcurrentLinkedQueue<>();

    /**
     * Null until setInitiator runs; the consumer calls it for sentinels, transaction creation and
     * the MP end-of-log message.
     */
    private TransactionCreator m_initiator;

    /**
     * Built by generateReplayPlan: one adapter per partition replayed on this host, plus one keyed
     * by MP_INIT_PID on the MP node.
     */
    private ImmutableMap<Integer, CommandLogReplayAdapter> m_adapters = null;
    private ImmutableSet<Integer> m_partitionsToReplay = null;

    private CommandLogReinitiator.Callback m_callback = null;

    private final StartAction m_action;
    private final ZooKeeper m_zk;
    private final String m_logPath;

    /**
     * Both are written by generateReplayPlan and read later by resumeElasticOperationIfNecessary;
     * a partition count of 0 means no plan has been generated yet.
     */
    private volatile int m_partitionCount;
    private volatile JSONObject m_elasticOperationMetadata;

    /*
     * Limits the number of outstanding replay tasks. Command logs
     * are so big that it can queue tens of millions of tasks
     * and exhaust the heap even with backpressure if the max
     * is not limited to a reasonable number.
     */
    private final TaskPermitBucket m_outstandingTaskPermit = new TaskPermitBucket(Integer.parseInt(System.getProperty("CL_REPLAY_PERMITS", "3000")));

    /**
     * Created in the constructor and started only by replay().
     */
    private Thread m_generator = null;
    private Thread m_consumer = null;

    /**
     * Flags indicating if the task message producer and consumer are finished
     */
    private volatile boolean m_producerFinished = false;
    /**
     * Set by the consumer just before its final checkIfFinished call; checkIfFinished reports
     * completion only once this is true.
     */
    private volatile boolean m_consumerFinished = false;
    private final CommandLogReplayState m_state;

    /**
     * m_initiated counts transactions passed to createTransaction (SP here, MP in
     * createMpTransaction, never sentinels); m_finished counts responses. Replay is done when both
     * are equal after the consumer exits.
     */
    private final AtomicLong m_aborted = new AtomicLong();
    private final AtomicLong m_failed = new AtomicLong();
    private final AtomicLong m_finished = new AtomicLong();
    private final AtomicLong m_initiated = new AtomicLong();
    /**
     * Last txn id and unique id handed to createTransaction; finish passes them to exitReplay.
     */
    private long m_lastInitiated = -1;
    private long m_lastInitiatedUniqueId = -1;
    /**
     * Start of replay in milliseconds, used by finish to compute duration and rate.
     */
    private long m_startTime = -1;
    /**
     * Flipped once by checkIfFinished so finish is launched a single time.
     */
    private final AtomicBoolean m_done = new AtomicBoolean(false);

    /**
     * Filesystem fallback used when ZooKeeper has no deployment bytes.
     */
    String m_pathToDeployment = null;

    /*
     * Keeps sending sentinels and initiating transactions from interleaving.
     */
    private final Object m_txnInitiateLock = new Object();

    private final HostMessenger m_hostMessenger;

    // mailbox to receive and replay the multi-partition transactions in command log
    private MpReplayQueue m_mpQueue = null;
    /**
     * Registered in generateReplayPlan on every host and removed in finish; sentinel-side MP
     * messages and end-of-log messages are sent from it to the MP replay mailbox id.
     */
    private Mailbox m_mpMailbox = null;
    //this map holds per txnId response processing runnables
    private Map<Long, Runnable> m_mpCompletionActions = new NonBlockingHashMap<Long, Runnable>();
    /**
     * Filled by setPoisonMp. The generator stops queuing entries for these partitions and the
     * consumer releases the permits of SP tasks already queued for them.
     */
    private final Set<Integer> m_terminatedPartitions = Collections.synchronizedSet(Sets.<Integer>newHashSet());

    /**
     * MP txn id to the coordinator partitions that sent a sentinel for it; filled by the consumer,
     * read by setPoisonMp and cleared by relieveBackPressureAndTrack.
     */
    private final Multimap<Long, Integer> m_mpToPartitions = Multimaps.synchronizedMultimap(HashMultimap.<Long, Integer>create());
    /*
     * Synchronized such that the processing of a specific txnid's completion is atomic
     */
    public class TransactionFinishedCallback {

        /**
         * Called from handleResponse for every replayed response. An MP response runs the
         * completion action that handleNextReadyMp registered under the same txn id; if none was
         * registered, it is only logged.
         */
        public synchronized void trackTransactionFinished(long txnId) {
            /*
             * Single-partition transactions release their permit here,
             * multi-partition transactions run their pending completion action.
             */
            if (TxnEgo.getPartitionId(txnId) != MpInitiator.MP_INIT_PID) {
                relieveBackPressureAndTrack(txnId);
            } else {
                Runnable completionAction = m_mpCompletionActions.remove(txnId);
                if (completionAction == null) {
                    LOG.error("Unknown MP transaction " + TxnEgo.txnIdToString(txnId));
                } else {
                    completionAction.run();
                }
            }
        }

        /**
         * Releases the permit and records the txn as finished in the tracker. For an MP txn it
         * also drops the partition mapping, so a later setPoisonMp for that id finds nothing to
         * terminate.
         */
        public synchronized void relieveBackPressureAndTrack(long txnId) {
            m_outstandingTaskPermit.release(txnId);
            trackFinished(txnId);
            if (TxnEgo.getPartitionId(txnId) == MpInitiator.MP_INIT_PID) {
                /*
                 * Forget the partitions this MP transaction was sent to.
                 */
                m_mpToPartitions.removeAll(txnId);
            }

        }

        /*
         * A poisoned MP transaction terminates all the partitions it involved.
         */
        public synchronized void setPoisonMp(long txnId) {
            // Requires that the consumer already recorded the partitions for this txn id. Each
            // partition is terminated once here; the bucket's terminate is also idempotent.
            assert(m_mpToPartitions.containsKey(txnId));
            for (int pid : m_mpToPartitions.get(txnId)) {
                if (!m_terminatedPartitions.contains(pid)) {
                    m_terminatedPartitions.add(pid);
                    m_outstandingTaskPermit.terminate(pid);
                }
            }
            /*
             * The permit for the mpi is blocked too
             */
            m_outstandingTaskPermit.terminate(MpInitiator.MP_INIT_PID);
        }
    }

    /**
     * Single instance shared by handleResponse and the MP replay mailbox, so its synchronized
     * methods serialize all completion handling.
     */
    private TransactionFinishedCallback m_txnFinishedCallback = new TransactionFinishedCallback();


    /**
     * Caches the deployment bytes used when staging catalogs for @UpdateCore replay.
     * They are read from ZooKeeper, falling back to the deployment path.
     */
    private final Supplier<byte[]> m_depolymentBytesCache = Suppliers.memoize(new Supplier<byte[]>() {
        // Suppliers.memoize runs this body on the first get() and caches the result. ZooKeeper is
        // tried first, then the deployment path; if neither yields bytes, crashLocalGaldeVo is
        // called.
        @Override
        public byte[] get() {
            byte[] deploymentConfig = null;
            try {
                // Read the deployment bytes from ZooKeeper
                CatalogUtil.CatalogAndDeployment zkcat = CatalogUtil.getCatalogFromZK(m_hostMessenger.getZK());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Read deployment configuration from ZooKeeper");
                }
                // May be null, in which case the filesystem fallback below is tried.
                deploymentConfig = zkcat.deploymentBytes;
            }
            catch (Exception e) {
                LOG.error("Failed to read deployment information from ZooKeeper", e);
            }
            try {
                if (deploymentConfig == null && m_pathToDeployment != null) {
                    // Read the deployment bytes from the filesystem
                    deploymentConfig = CoreUtils.urlToBytes(m_pathToDeployment);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Read deployment configuration from " + m_pathToDeployment);
                    }
                }
            } catch (Exception e) {
                LOG.fatal("Failed to read deployment configuration from " + m_pathToDeployment, e);
            }
            if (deploymentConfig == null) {
                GaldeVo.crashLocalGaldeVo("Unable to retrieve deployment configuration", false, null);
            }
            return deploymentConfig;
        }
    });

    CatalogChangeResult getCatatlogChangeResultFromMpRelayEntry(MpReplayQueue.MpReplayEntry mre) {
        MpReplayMessage task = Preconditions.checkNotNull(
                Preconditions.checkNotNull(mre, "replay entry is null").msg,
                "replay message is null");
        StoredProcedureInvocation uac = Preconditions.checkNotNull(task.getInvocation(),
                "invocation in replay entry is null");
        Preconditions.checkArgument("@UpdateCore".equals(uac.getProcName()), "not an @UpdateApplicationContext invocation");

        ZooKeeper zk = GaldeVo.instance().getHostMessenger().getZK();
        int nextVersion = CatalogUtil.getZKCatalogVersion(zk, mre.msg.getTxnId());
        if (LOG.isDebugEnabled()) {
            LOG.debug("MPI node is going to compute catalog diff for version " + nextVersion
                    + " txnId " + TxnEgo.txnIdSeqToString(mre.msg.getTxnId()));
        }

        CatalogUtil.CatalogAndDeployment cad = null;
        try {
            cad = CatalogUtil.getStagingCatalogFromZK(zk, nextVersion);
        } catch (KeeperException | InterruptedException e) {
            // A ZooKeeper failure here is fatal for the local node.
            GaldeVo.crashLocalGaldeVo("Fail to load catalog bytes from zookpeer during recovery", false, e);
        }
        byte[] catalogBytes = cad.catalogBytes;
        byte[] catalogHash = cad.catalogHash;
        byte[] deploymentBytes = cad.deploymentBytes;

        CatalogChangeResult ccr = UpdateApplicationBase.prepareApplicationCatalogDiff(
                "@UpdateApplicationCatalog",
                catalogBytes,
                new String(deploymentBytes, StandardCharsets.UTF_8),
                null,
                Collections.emptyList(),
                catalogHash,
                false,
                null,
                nextVersion);
        // A diff error also ends the local node, since the replayed @UpdateCore cannot be built
        // without it.
        if (ccr.errorMsg != null) {
            GaldeVo.crashLocalGaldeVo("Unable to get catalog change result during @UpdateCore replay: " + ccr.errorMsg, false, null);
        }
        return ccr;
    }

    class UacTracker {

        final long tnxId;
        final CountDownLatch done;

        UacTracker(long txnId) {
            done = new CountDownLatch(1);
            tnxId = txnId;
        }
    }

    /*
     * In-flight @UpdateCore replays, keyed by txnid.
     */
    private final ConcurrentNavigableMap<Long, UacTracker> m_uacTracker = new ConcurrentSkipListMap<>();

    /**
     * Registers a tracker for txnid if none exists and returns the tracker with the lowest txn id.
     * Because holdForExecutingUac has already waited out any earlier update, that is the one for
     * txnid.
     */
    private UacTracker getUacTrackerForMpReplaySite(long txnid) {
        Preconditions.checkState(m_mpQueue != null, "not on the MP replaying site");
        m_uacTracker.putIfAbsent(txnid, new UacTracker(txnid));
        return m_uacTracker.firstEntry().getValue();
    }

    /*
     * If txnid is for a task scheduled after the in-flight UAC, wait until the UAC is finished.
     */
    private void holdForExecutingUac(long txnid) {
        // Only the lowest-keyed tracker is checked, and the caller is the consumer thread, so the
        // whole consumer blocks. Example: with an update at txn 100 in flight, MP txn 120 waits
        // until 100's completion action counts down the latch; txn 90 and txn 100 itself proceed
        // at once.
        Map.Entry<Long, CommandLogReinitiatorImpl.UacTracker> trackerEntry = m_uacTracker.firstEntry();
        if (trackerEntry == null) {
            return;
        }
        UacTracker tracker = trackerEntry.getValue();

        if (txnid > tracker.tnxId) {
            try {
                tracker.done.await();
            } catch (InterruptedException exc) {
                // An interrupt here is treated as fatal for the local node.
                GaldeVo.crashLocalGaldeVo("interrupted while waiting for UAC to complete", true, exc);
                return;
            }
        }
    }

    /*
     * Remove the UAC tracker and release the tasks waiting for the UAC to finish
     */
    private void removeUacTracker(long txnid) {
        // Called from every MP completion action. For txn ids that are not @UpdateCore there is no
        // tracker, so nothing happens.
        UacTracker tracker = m_uacTracker.remove(txnid);
        if (tracker != null) {
            tracker.done.countDown();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Finished replaying @UpdateCore (transaction " + txnid + " " + TxnEgo.txnIdToString(txnid) + ")" );
            }
            assert m_uacTracker.size() <= 1 : "more then one interleaved UAC found";
        }
    }

    /**
     * Sends one Iv2EndOfLogMessage per partition replayed on this host to the MP replay mailbox.
     * The consumer calls it on each idle pass once the producer has finished and no update is in
     * flight.
     */
    private void sendEOLToMpReplayer() {
        for (Integer partitionId : m_state.partitionsToReplay()) {
            m_mpMailbox.send(m_state.getMpReplayMbHSId(),
                    new Iv2EndOfLogMessage(partitionId));
        }
    }

    /**
     * Limits the number of outstanding replay tasks with a semaphore.
     * A multi-partition transaction takes a single permit for all its sentinels;
     * while sentinels are outstanding, single-partition transactions are let
     * through without taking a permit.
     */
    public static class TaskPermitBucket {
        /**
         * Caps outstanding replay tasks; the limit comes from the CL_REPLAY_PERMITS system
         * property, default 3000.
         */
        private final Semaphore m_semaphore;
        /**
         * Copy-on-write set of terminated partition ids, replaced atomically by terminate.
         */
        private AtomicReference<Set<Integer>> m_terminated = new AtomicReference<Set<Integer>>(Collections.<Integer>emptySet());
        /**
         * SP txn ids admitted without a permit; release checks this so they do not return a permit
         * they never took.
         */
        private final Set<Long> m_allowedThrough = new ConcurrentSkipListSet<>();
        /**
         * MP txn id to the number of its log entries still to be read on this host.
         */
        private final ConcurrentMap<Long, AtomicInteger> m_outstandingSentinels = new ConcurrentSkipListMap<>();

        public TaskPermitBucket(int initialPermits) {
            m_semaphore = new Semaphore(initialPermits);
        }

        /**
         * Retries the compare-and-set until the new set lands. Example: from {1}, terminate(3)
         * builds {1,3}; if another thread swapped in {1,2} first, the retry builds {1,2,3}. An id
         * already present returns without change.
         */
        public void terminate(int pid) {
            Set<Integer> current = m_terminated.get();
            if (current.contains(pid)) return;
            ImmutableSet.Builder<Integer> bldr;
            do {
                current = m_terminated.get();
                if (current.contains(pid)) return;
                bldr = ImmutableSet.builder();
                bldr.addAll(current);
                bldr.add(pid);
            } while (!m_terminated.compareAndSet(current, bldr.build()));
        }

        /**
         * Blocks on the semaphore except in two cases: a later entry of an MP txn whose first
         * entry already took the permit, and any SP txn while some MP txn still has entries
         * outstanding, which is recorded in m_allowedThrough instead.
         */
        public void acquire(long txnId) throws InterruptedException {
            final int pid = TxnEgo.getPartitionId(txnId);

            if (pid == MpInitiator.MP_INIT_PID && m_outstandingSentinels.containsKey(txnId)) {
                return;
            }

            if (pid != MpInitiator.MP_INIT_PID && !m_outstandingSentinels.isEmpty()) {
                m_allowedThrough.add(txnId);
                return;
            }

            m_semaphore.acquire();
        }

        /**
         * SP ids admitted through m_allowedThrough return no permit; every other id, including
         * every MP id, returns one to the semaphore.
         */
        public void release(long txnId) {
            final int pid = TxnEgo.getPartitionId(txnId);

            if (pid != MpInitiator.MP_INIT_PID && m_allowedThrough.remove(txnId)) {
                return;
            }

            m_semaphore.release();
        }

        /**
         * Counts down the entries of an MP txn involving two or more partitions replayed here.
         * Example with 3: the first entry takes the permit and the count goes 3 to 2; the next two
         * entries skip the semaphore and take it to 1 and then 0, which removes the key. With 0 or
         * 1, nothing is recorded and each entry takes its own permit.
         */
        public void noteSentinel(long txnId, int expectedSentinels) {
            final int pid = TxnEgo.getPartitionId(txnId);

            if (pid == MpInitiator.MP_INIT_PID && expectedSentinels >= 2) {
                AtomicInteger ifAbsent = new AtomicInteger(expectedSentinels);
                AtomicInteger count = null;
                if ((count = m_outstandingSentinels.putIfAbsent(txnId, ifAbsent)) == null) {
                    count = ifAbsent;
                }
                if (count.decrementAndGet() == 0) {
                    m_outstandingSentinels.remove(txnId);
                }
            }
        }

        public int availablePermits() {
            return m_semaphore.availablePermits();
        }

        /**
         * Used in the end-of-replay log line in finish.
         */
        @Override
        public String toString() {
            final ImmutableMap.Builder<Integer, Integer> bldr = ImmutableMap.builder();
            final StringBuilder sb = new StringBuilder(128);

            sb.append("TaskPermitBucket[ availablePermits: ").append(availablePermits());
                    sb.append(", allowedThrough size is: ").append(m_allowedThrough.size());
                    sb.append(", oustandingSentinels: ").append(ImmutableMap.copyOf(m_outstandingSentinels));
                    sb.append(", waiting for response queue lenghts: ").append(bldr.build()).append("]");
            return sb.toString();
        }
    }

    private class TaskMessageGenerator implements Runnable {
        private long m_maxTxnId = 0;

        /**
         * Reads the command log and queues the initiation entries for the consumer.
         */
        @Override
        public void run()
        {
            // Any exception is fatal for the local node; the finally block still marks the
            // producer finished so the consumer can reach its exit check.
            try {
                // A CREATE start or an empty log produces no entries.
                if (m_action == StartAction.CREATE || m_reader.isEmpty()){
                    return;
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Task permit limit is " + m_outstandingTaskPermit.availablePermits());
                }

                // The topology lists this host's local partitions; if the replay state says to
                // skip all of them, the whole log is left unread.
                TopologyLogEntry topology = m_reader.getTopology();

                /*
                 * Skip the whole log if every local partition is to be skipped.
                 */
                boolean skipAll = true;
                for (int p : topology.localPartitions) {
                    if (!m_state.shouldSkip(p)) {
                        skipAll = false;
                        break;
                    }
                }

                if (skipAll) {
                    LOG.info("Skipping all command log on this host");
                    return;
                }

                LOG.info("Start replaying command log with " + m_reader.getTotalSegments() + " segments");

                // Runs here on the generator thread, before any entry is read, so the tracker and
                // the safe-recovery view exist when entries are filtered and initiated.
                initPartitionTracking();

                LogReader.LogIterator iter = null;
                try {
                    iter = m_reader.iterator();
                } catch (IOException e) {
                    LOG.fatal(e.getMessage());
                    GaldeVo.crashLocalGaldeVo("Error in command log reinitiator task generator.", true, e);
                    return;
                }

                // Only INITIATION entries become tasks; other entry types are passed over.
                while(iter.hasNext()) {
                    LogEntryImpl next = iter.next();
                    long txnId = 0;
                    InitiationLogEntry entry = null;

                    if (next.type == LogEntryType.INITIATION) {
                        entry = (InitiationLogEntry) next;

                        txnId = entry.txnId;
                        int pid = TxnEgo.getPartitionId(txnId);
                        // Drops entries at or below the snapshot's cut-off for their partition.
                        // Example: snapshot at txn 500 for partition 2 skips 500 and replays 501.
                        // MP txns are checked against the MP_INIT_PID entry, because the partition
                        // bits of their txn id name the MP initiator.
                        if (isTxnTruncated(pid, txnId)) {
                            continue;
                        }
                        // Under safe recovery, entries beyond the last finished point of the
                        // previous run are not replayed.
                        if (isItBeyondLastFinished(txnId)) {
                            continue;
                        }
                        //Partitions that are already terminated get no more tasks.
                        if (m_terminatedPartitions.contains(pid)) {
                            continue;
                        }

                        long initiatorId = (int)TransactionIdManager.getInitiatorIdFromTransactionId(txnId);
                        //Set the max txnId we have seen so far
                        m_maxTxnId = Math.max(m_maxTxnId, txnId);

                        // Skipping uses the entry's coordinator partition, not the partition bits
                        // of its txn id.
                        if (m_state.shouldSkip(entry.partitionId)) {
                            continue;
                        }

                        try {
                            // Blocks while permits are exhausted, which is the backpressure on
                            // reading; an interrupt ends reading, and the finally block then marks
                            // the producer finished.
                            m_outstandingTaskPermit.acquire(txnId);
                        } catch (InterruptedException e) {
                            break;
                        }
                        // For an MP txn this counts involved partitions that are replayed on this
                        // host, which is how many entries of that txn this host will read.
                        int expectedSentinels = 0;
                        if (pid == MpInitiator.MP_INIT_PID) {
                            //Count the involved partitions that this host replays
                            expectedSentinels = Sets.intersection(m_partitionsToReplay, entry.involvedPartitions).size();
                        }
                        m_outstandingTaskPermit.noteSentinel(txnId, expectedSentinels);

                        // Builds the invocation from the logged procedure name and parameters,
                        // keeping the logged txn id and unique id.
                        StoredProcedureInvocation invocation = new StoredProcedureInvocation();
                        invocation.setProcName(entry.name);
                        invocation.setParams(entry.params.toArray());
                        InitiateTaskMessage taskMessage = new InitiateTaskMessage(
                                initiatorId,
                                txnId,
                                invocation);
                        taskMessage.setUniqueId(entry.uniqueId);

                        // Keeps the coordinator and involved partitions with the task so the
                        // consumer can choose between the SP and MP paths.
                        OrderableTransaction state = new ReplayTransactionState(entry.partitionId, entry.involvedPartitions, taskMessage);
                        m_queue.add(state);
                    }
                }
                iter.close();
            } catch (Exception t) {
                LOG.fatal("Error in task message consumer", t);
                GaldeVo.crashLocalGaldeVo("Error in command log reinitiator task generator.", true, t);
                return;
            } finally {
                m_producerFinished = true;
            }
        }

        /**
         * A missing cut-off for the partition means nothing is truncated.
         */
        private boolean isTxnTruncated(int pid, long txnId) {
            Long truncationTxnId = m_snapshotInfo.partitionToTxnId.get(pid);
            return truncationTxnId != null && txnId <= truncationTxnId;
        }
    }

    /**
     * Adapters exist only for partitions in the replay plan, plus MP_INIT_PID on the MP node; any
     * other id is fatal for the local node.
     */
    private CommandLogReplayAdapter getAdapterFor(int partitionId) {
        CommandLogReplayAdapter adapter = m_adapters.get(partitionId);
        if (adapter == null) {
            String msg = "Requested an adapter for a partition which should not be replayed in this host. " +
                    "sought partition is: " + partitionId + ", while this host may only replay: " +
                    m_partitionsToReplay.toString();
            LOG.fatal(msg);
            GaldeVo.crashLocalGaldeVo(msg, false, null);
        }
        return adapter;
    }

    /**
     * Also records the current number of free permits in the tracker after each initiation.
     */
    private void trackInitiated(long txnId) {
        if (m_tracker != null) {
            try {
                m_tracker.trackInitiated(txnId);
            } catch (CommandLogTracker.TrackerException e) {
                String msg = "Tracking transaction " + txnId + ", whose partition id " +
                    TxnEgo.getPartitionId(txnId) + " is not in the set of partitions that this node may replay " +
                    m_partitionsToReplay.toString();
                GaldeVo.crashLocalGaldeVo(msg, true, e);
            }
            m_tracker.trackAvailablePermits(m_outstandingTaskPermit.availablePermits());
        }
    }

    private void trackFinished(long txnId) {
        if (m_tracker != null) {
            try {
                m_tracker.trackFinished(txnId);
            } catch (CommandLogTracker.TrackerException e) {
                String msg = "Tracking transaction " + txnId + ", whose partition id " +
                    TxnEgo.getPartitionId(txnId) + " is not in the set of partitions that this node may replay " +
                    m_partitionsToReplay.toString();
                GaldeVo.crashLocalGaldeVo(msg, true, e);
            }
        }
    }

    private boolean isItBeyondLastFinished(long txnId) {
        return m_trackerStill != null && m_trackerStill.isItBeyondLastFinished(txnId);
    }

    /**
     * Drains m_queue in order. Between SP tasks it also creates MP transactions ready on the MP
     * node, and it exits only when the producer is done, no update is in flight and the MP queue
     * is empty.
     */
    private class TaskMessageConsumer implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    OrderableTransaction state = null;
                    state = m_queue.poll();
                    if (state == null) {
                        // When the queue is empty, polls it and the MP queue for up to half a
                        // millisecond (500000 ns) before treating this as an idle pass.
                        long end = System.nanoTime() + 500000;
                        while (state == null && System.nanoTime() < end) {
                            state = m_queue.poll();
                            handleNextReadyMp();
                        }
                    }
                    if (state == null) {
                        // All three conditions must hold, so an @UpdateCore still in flight keeps
                        // the consumer looping.
                        if (m_producerFinished && m_queue.isEmpty() && m_uacTracker.isEmpty()) {
                            sendEOLToMpReplayer();
                            // The MP initiator gets its end-of-log only once the MP queue has
                            // nothing more to create.
                            if (m_mpQueue != null && !m_mpQueue.hasMore()) {
                                //No more MP transactions to replay.
                                m_initiator.sendEOLMessage(MpInitiator.MP_INIT_PID);
                            }
                            // On a host without an MP queue this exits on the first idle pass
                            // after the producer finishes.
                            if (m_mpQueue == null || !m_mpQueue.hasMore()) {
                                m_consumerFinished = true;
                                // The last response may already have arrived, in which case this
                                // call launches finish.
                                checkIfFinished();
                                break;
                            }
                        }
                        //DO NOT busy spin.
                        Thread.yield();
                        continue;
                    }

                    // Handles one ready MP transaction per task, so MP work is interleaved with SP
                    // work.
                    handleNextReadyMp();

                    InitiateTaskMessage task = null;
                    ReplayTransactionState txnState = (ReplayTransactionState)state;
                    int partitionId = txnState.m_coordinatorPartition;
                    task = txnState.m_task;
                    StoredProcedureInvocation invocation = task.getStoredProcedureInvocation();

                    // Queued SP tasks for a poisoned partition are dropped and their permits
                    // returned; MP entries still go on to send their sentinels.
                    if (m_terminatedPartitions.contains(partitionId) &&
                            TxnEgo.getPartitionId(task.getTxnId()) != MpInitiator.MP_INIT_PID) {
                        m_outstandingTaskPermit.release(task.getTxnId());
                        continue;
                    }

                    // Repeats the generator's check, which every queued entry already passed
                    // before taking a permit.
                    if (m_state.shouldSkip(partitionId)) {
                        continue;
                    }

                    int partition = -1;
                    boolean singlePartition = false;

                    long txnId = task.getTxnId();
                    long uniqueId = task.getUniqueId();

                    // The SP/MP choice follows the partition bits of the txn id, not the
                    // coordinator partition.
                    singlePartition = TxnEgo.getPartitionId(txnId) != MpInitiator.MP_INIT_PID;
                    if (singlePartition) {
                        partition = TxnEgo.getPartitionId(txnId);
                    }

                    // Held so that sentinels and SP initiations reach the initiator in the order
                    // read from the log.
                    synchronized (m_txnInitiateLock) {
                        if (!singlePartition) {
                            assert !txnState.m_involvedPartitions.isEmpty() : "mp tx involved partions is empty";
                            /*
                             * Transactions are only globally ordered when they are multipartition
                             */
                            m_initiator.sendSentinel(uniqueId, partitionId);

                            // Records which coordinator partition sent a sentinel, so a poisoned
                            // MP txn can terminate that partition.
                            m_mpToPartitions.put(txnId, partitionId);
                            if (txnState.m_involvedPartitions == null ||
                                    txnState.m_involvedPartitions.isEmpty()) {
                                InitiateTaskMessage itm = txnState.m_task;
                                String taskDescription = "<no task in replay transaction state>";
                                if (itm != null) {
                                    taskDescription = itm.toString();
                                }
                                GaldeVo.crashLocalGaldeVo("Replaying an MP Trasanction with missing " +
                                        "involved partitions: " + taskDescription);
                            }

                            StoredProcedureInvocation outInvocation = null;
                            // Only the entry whose coordinator is the lowest involved partition
                            // carries the invocation; the other entries send a null one. Example:
                            // involved {5,1,3} means only partition 1's entry sends it.
                            if (Sets.newTreeSet(txnState.m_involvedPartitions).first() == partitionId) {
                                if ("@UpdateCore".equals(invocation.getProcName())) {
                                    /*
                                     * For @UpdateCore, stage the logged catalog in ZooKeeper and
                                     * send only the new catalog version.
                                     */
                                    assert invocation.getParams().size() > 0 :
                                        String.format("partition %d doesn't have catalog bytes for @UpdateCore txn %s",
                                                partitionId,
                                                TxnEgo.txnIdToString(txnId));
                                    // Parameters at index 4 and 5 are taken as the catalog bytes
                                    // and catalog hash.
                                    Object[] params = invocation.getParams().toArray();
                                    byte[] catalogBytes = (byte[]) params[4];
                                    byte[] catalogHash = (byte[]) params[5];

                                    ZooKeeper zk = GaldeVo.instance().getHostMessenger().getZK();
                                    // Stages the logged catalog at the current ZooKeeper version
                                    // plus one, tagged with this txn id, together with the cached
                                    // deployment bytes.
                                    int nextVersion = CatalogUtil.getZKCatalogVersion(zk, -1L) + 1;
                                    CatalogUtil.stageCatalogToZK(zk, nextVersion, 0, txnId,
                                            CatalogUtil.SegmentedCatalog.create(catalogBytes, catalogHash, m_depolymentBytesCache.get()));

                                    // The outgoing invocation carries only the new version number;
                                    // the MP node rebuilds the full parameters from the staged
                                    // catalog.
                                    outInvocation = new StoredProcedureInvocation();
                                    outInvocation.setProcName(invocation.getProcName());
                                    outInvocation.setClientHandle(invocation.getClientHandle());
                                    outInvocation.setParams(nextVersion);

                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Send non-empty @UpdateCore MpReplayMessage txnid "
                                                + TxnEgo.txnIdToString(txnId)
                                                + " catalog version " + nextVersion
                                                + " partition " + partitionId);
                                    }
                                } else {
                                    outInvocation = invocation;
                                }
                            }
                            // Sent on every host, since the MP replay mailbox id comes from the
                            // shared replay state.
                            m_mpMailbox.send(m_state.getMpReplayMbHSId(),
                                    new MpReplayMessage(txnId,
                                            uniqueId,
                                            partitionId,
                                            txnState.m_involvedPartitions,
                                            outInvocation));
                            // The MP txn is tracked as initiated here, but m_initiated is only
                            // incremented where the MP node creates the transaction.
                            trackInitiated(txnId);
                        } else {
                            m_lastInitiated  = txnId;
                            m_lastInitiatedUniqueId = uniqueId;
                            CommandLogReplayAdapter adapter = getAdapterFor(partitionId);
                            // The txn id must be offered before createTransaction, because the
                            // adapter pairs each response with the oldest offered id.
                            adapter.offerTxnId(txnId);
                            m_initiator.createTransaction(adapter.connectionId(), txnId, uniqueId, invocation,
                                    false, singlePartition, false, partition, 0, EstTime.currentTimeMillis());

                            m_initiated.incrementAndGet();
                            trackInitiated(txnId);
                        }
                    } // end of synchronized
                }
            } catch (Exception t) {
                LOG.fatal("Error in task message consumer", t);
                GaldeVo.crashLocalGaldeVo("Error in command log reinitiator task consumer.", true, t);
                return;
            } finally {
                // On normal exit the queue was checked empty; after an exception it may not be.
                assert m_queue.isEmpty() : "command log producer to consumer queue is not emtpy";
            }
        }

        /**
         * Takes at most one ready MP entry. A poisoned entry only runs its completion action,
         * which acks each waiting mailbox and removes any update tracker; otherwise the action is
         * registered under the txn id and run when that txn's response arrives.
         */
        private void handleNextReadyMp() {
            final MpReplayQueue.MpReplayEntry mp;
            if (m_mpQueue != null && (mp = m_mpQueue.poll()) != null) {
                final Runnable completionAction = new Runnable() {
                    @Override
                    public void run() {
                        for (long ackHSId : mp.ackHSIds) {
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("Sending MP replay ack for "
                                        + TxnEgo.txnIdToString(mp.msg.getTxnId())
                                        + " to " + CoreUtils.hsIdToString(ackHSId)
                                        + " poisoned: " + mp.isPoisoned);
                            }
                            m_mpMailbox.send(ackHSId, new MpReplayAckMessage(mp.msg.getTxnId(), mp.isPoisoned));
                        }

                        // the invocation may be null for a poisoned MP
                        final StoredProcedureInvocation invocation = mp.msg.getInvocation();
                        assert(invocation != null || mp.isPoisoned)  : "invocation can only be null for poison mp";
                        removeUacTracker(mp.msg.getTxnId());
                    }
                };

                if (mp.isPoisoned) {
                    completionAction.run();
                } else {
                    final MpReplayMessage msg = mp.msg;
                    // Registered before the transaction is created, so a response cannot arrive
                    // before its action exists.
                    m_mpCompletionActions.put(msg.getTxnId(), completionAction);

                    StoredProcedureInvocation invocation = msg.getInvocation();

                    // Waits for an earlier @UpdateCore to complete before creating this txn,
                    // including a second @UpdateCore.
                    holdForExecutingUac(msg.getTxnId());
                    assert invocation != null : "MP replay queue reads an empty invocation from "
                        + TxnEgo.txnIdToString(mp.msg.getTxnId());
                    if ("@UpdateCore".equals(invocation.getProcName())) {
                        // Registers this txn as the in-flight update before it is created, so
                        // later MP txns wait for its completion action.
                        getUacTrackerForMpReplaySite(msg.getTxnId());

                        /*
                         * Compute the UAC diff for spi and assign back to invocation
                         */
                        CatalogChangeResult ccr = getCatatlogChangeResultFromMpRelayEntry(mp);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Beginning replay of @UpdateCore (transaction " + mp.msg.getTxnId()
                                          + " " + TxnEgo.txnIdToString(mp.msg.getTxnId()) + ")" );
                        }
                        // A fresh generation id is taken for each replayed update.
                        long genId = UpdateApplicationBase.getNextGenerationId();
                        invocation = new StoredProcedureInvocation();
                        invocation.setProcName("@UpdateCore");
                        // Rebuilds the invocation from the computed diff in the parameter order
                        // @UpdateCore expects; boolean flags are encoded as 1 or 0.
                        invocation.setParams(
                                ccr.encodedDiffCommands,
                                ccr.expectedCatalogVersion,
                                ccr.nextCatalogVersion,
                                genId,
                                ccr.catalogHash,
                                ccr.deploymentHash,
                                (ccr.worksWithElastic ? 1 : 0),
                                ccr.tablesThatMustBeEmpty,
                                ccr.reasonsForEmptyTables,
                                (ccr.requiresSnapshotIsolation ? 1 : 0),
                                (ccr.requireCatalogDiffCmdsApplyToEE ? 1 : 0),
                                (ccr.hasSchemaChange ? 1 : 0),
                                (ccr.requiresNewExportGeneration ? 1 : 0),
                                (ccr.hasSecurityUserChange ? 1 : 0)
                                );
                        // The client handle of the logged invocation is kept.
                        invocation.clientHandle = mp.msg.getInvocation().clientHandle;
                        invocation.type = ccr.invocationType;
                    }
                    createMpTransaction(msg.getTxnId(), msg.getUniqueId(), invocation);
                }
            }
        }

        /**
         * Creates the MP txn through the MP_INIT_PID adapter, offering the id first so the
         * response pairs with it, and counts it as initiated.
         */
        private void createMpTransaction(long txnId, long uniqueId, StoredProcedureInvocation invocation) {
            m_lastInitiated = txnId;
            m_lastInitiatedUniqueId = uniqueId;
            CommandLogReplayAdapter adapter = getAdapterFor(MpInitiator.MP_INIT_PID);
            adapter.offerTxnId(txnId);
            m_initiator.createTransaction(adapter.connectionId(), txnId, uniqueId, invocation,
                    false, false, false, MpInitiator.MP_INIT_PID, 0, EstTime.currentTimeMillis());
            m_initiated.incrementAndGet();
        }
    }

    /**
     * Stands in for a client connection: the initiator writes responses to it, and each response
     * is decoded and paired in FIFO order with the txn ids offered. Connection ids are
     * CL_REPLAY_BASE_CID plus the partition id, e.g. base+3 for partition 3.
     */
    private class CommandLogReplayAdapter implements Connection, WriteStream {

        /**
         * Txn ids in creation order; responses on one adapter are assumed to arrive in that same
         * order.
         */
        private final ConcurrentLinkedQueue<Long> m_txnids = new ConcurrentLinkedQueue<Long>();
        private long m_connectionId;

        public CommandLogReplayAdapter(Integer partitionId) {
            m_connectionId = ClientInterface.CL_REPLAY_BASE_CID + partitionId;
        }

        public CommandLogReplayAdapter offerTxnId(long txnId) {
            m_txnids.offer(txnId);
            return this;
        }

        /**
         * Runs the task at once on the caller's thread.
         */
        @Override
        public void queueTask(final Runnable r) {
            r.run();
        }

        /**
         * The adapter has no network side, so flow-control and selection methods throw
         * UnsupportedOperationException.
         */
        @Override
        public boolean hadBackPressure() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void fastEnqueue(final DeferredSerialization ds) {
            enqueue(ds);
        }

        /**
         * Serializes under the adapter lock and decodes outside it. A non-positive size is dropped
         * without a response.
         */
        @Override
        public void enqueue(final DeferredSerialization ds) {
            try {
                ByteBuffer buf = null;
                synchronized (this) {
                    final int serializedSize = ds.getSerializedSize();
                    assert serializedSize != DeferredSerialization.EMPTY_MESSAGE_LENGTH;
                    if (serializedSize <= 0) {
                        return;
                    }
                    buf = ByteBuffer.allocate(serializedSize);
                    ds.serialize(buf);
                }
                if (buf != null) {
                    enqueue(buf);
                } else {
                    throw new UnsupportedOperationException();
                }
            } catch (IOException e) {
                // Should never happen
                throw new UnsupportedOperationException(e);
            }
        }

        /**
         * Skips the first four bytes before decoding, then pairs the response with the oldest
         * offered txn id. A response with no offered id is fatal for the local node.
         */
        @Override
        public void enqueue(ByteBuffer b) {
            final ClientResponseImpl resp = new ClientResponseImpl();
            try {
                b.position(4);
                resp.initFromBuffer(b);
                Long txnId = m_txnids.poll();
                if (txnId == null) {
                    final String msg =
                            "No corresponding initiated txnId was offered to this adapter during command log replay";
                    GaldeVo.crashLocalGaldeVo(msg, false, null);
                }
                handleResponse(resp, txnId);
            } catch (IOException e) {
                final String msg = "Unable to deserialize ClientResponse during command log replay";
                LOG.error(msg, e);
                throw new RuntimeException(msg, e);
            }
        }

        @Override
        public void enqueue(ByteBuffer[] b) {
            // Only a single buffer is accepted.
            if (b.length != 1) {
                throw new RuntimeException("Can't use chained ByteBuffers to enqueue");
            }
            enqueue(b[0]);
        }

        @Override
        public int calculatePendingWriteDelta(long now) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isEmpty() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getOutstandingMessageCount() {
            throw new UnsupportedOperationException();
        }

        /**
         * The adapter is its own write stream, so responses written through the connection end up
         * in enqueue.
         */
        @Override
        public WriteStream writeStream() {
            return this;
        }

        @Override
        public NIOReadStream readStream() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void disableReadSelection() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void enableReadSelection() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void disableWriteSelection() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void enableWriteSelection() {
            throw new UnsupportedOperationException();
        }

        /**
         * Fixed identity values; there is no remote peer.
         */
        @Override
        public String getHostnameAndIPAndPort() {
            return "Command log replay adapter";
        }

        @Override
        public String getHostnameOrIP() {
            return "Command log replay adapter";
        }

        @Override
        public String getHostnameOrIP(long clientHandle) {
            return getHostnameOrIP();
        }

        @Override
        public int getRemotePort() {
            return -1;
        }

        @Override
        public InetSocketAddress getRemoteSocketAddress() {
            return null;
        }

        @Override
        public long connectionId() {
            return m_connectionId;
        }

        @Override
        public long connectionId(long clientHandle) {
            return connectionId();
        }

        @Override
        public Future<?> unregister() {
            return null;
        }
    }

    /**
     * Opens the log reader and builds both worker threads and the replay state, but starts
     * nothing; replay() starts the threads.
     */
    public CommandLogReinitiatorImpl(int host,
            StartAction action,
            HostMessenger hostMessenger,
            String clPath,
            Set<Integer> liveHosts) throws IOException {
        m_action = action;
        m_hostMessenger = hostMessenger;
        m_zk = m_hostMessenger.getZK();
        m_initiator = null;
        m_logPath = clPath;
        // Without a log path the reader is given a null file.
        File path = m_logPath != null ? new File(m_logPath) : null;

        m_reader = new LogReader(path, action == StartAction.CREATE);

        if (m_reader.isEmpty()) {
            LOG.info("No command log to replay on this host");
        }

        m_generator = new Thread(new TaskMessageGenerator(), "task-message-generator");
        m_consumer = new Thread(new TaskMessageConsumer(), "task-message-consumer");
        m_state = new CommandLogReplayState(m_zk, m_reader, host, liveHosts);

        m_pathToDeployment = GaldeVo.instance().getConfig().m_pathToDeployment;
    }

    /**
     * Adapters are bound only if generateReplayPlan has already built them.
     */
    @Override
    public void setInitiator(TransactionCreator initiator) {
        m_initiator = initiator;

        if (m_adapters != null) {
            for (CommandLogReplayAdapter adapter : m_adapters.values()) {
                m_initiator.bindAdapter(adapter);
            }
        }
    }

    /**
     * Seeds the tracker with each partition's snapshot txn id as both initiated and finished. This
     * runs only if the tracker already exists, and then requires m_adapters to be built.
     */
    @Override
    public void setSnapshotTxnId(RestoreAgent.SnapshotInfo info) {
        m_snapshotInfo = info;
        if (m_tracker != null && info != null && info.partitionToTxnId != null) {
            for (Integer partitionId : m_adapters.keySet()) {
                Long lastPartitionTxnId = info.partitionToTxnId.get(partitionId);
                if (lastPartitionTxnId != null) {
                    m_tracker.trackInitiated(lastPartitionTxnId);
                    m_tracker.trackFinished(lastPartitionTxnId);
                }
            }
        }
    }

    @Override
    public void setCallback(CommandLogReinitiator.Callback callback) {
        m_callback = callback;
    }

    /**
     * Allocates the MP replay mailbox id first and passes it to the replay state. A missing plan
     * crashes the whole cluster, not just this node.
     */
    @Override
    public void generateReplayPlan(long snapshotTimeStamp,
            long snapshotTxnId,
            int newPartitionCount,
            boolean isMPINode,
            JSONObject elasticOperationMetadata){
        m_partitionCount = newPartitionCount;
        m_elasticOperationMetadata = elasticOperationMetadata;

        long mpReplayMbHSId = m_hostMessenger.generateMailboxId(null);
        if (!m_state.getReplayPlan(snapshotTimeStamp, snapshotTxnId, m_partitionCount, isMPINode, mpReplayMbHSId)) {
            GaldeVo.crashGlobalGaldeVo("No replay plan generated for this host", false, null);
        }

        // Copied once so later reads see a fixed set.
        m_partitionsToReplay = ImmutableSet.copyOf(m_state.partitionsToReplay());
        LOG.info("Replaying partitions " + m_partitionsToReplay);

        m_mpQueue = null;
        if (isMPINode) {
            // Only the MP node queues ready MP transactions; elsewhere m_mpQueue stays null and
            // the consumer skips MP creation.
            m_mpQueue = new MpReplayQueue(m_state.getAllPartitions());
        }
        // Every host registers a mailbox under the id passed to the plan.
        m_mpMailbox = new MpReplayMailbox(m_hostMessenger,
                mpReplayMbHSId, m_mpQueue, m_txnFinishedCallback);
        m_hostMessenger.registerMailbox(m_mpMailbox);

        ImmutableMap.Builder<Integer, CommandLogReplayAdapter> builder = ImmutableMap.builder();
        for (Integer partitionId : m_partitionsToReplay) {
            builder.put(partitionId, new CommandLogReplayAdapter(partitionId));
        }
        // The MP node also gets an adapter for MP_INIT_PID, used by createMpTransaction.
        if (isMPINode) {
            //The MP transactions are created with this partition id
            Integer mpPartitionId = MpInitiator.MP_INIT_PID;
            builder.put(mpPartitionId, new CommandLogReplayAdapter(mpPartitionId));
        }
        m_adapters = builder.build();
    }

    /**
     * Tracking starts only when the log has an instance id. MP_INIT_PID is always tracked
     * alongside the replayed partitions.
     */
    @Override
    public void initPartitionTracking() {
        InstanceId instanceId = m_reader.isEmpty() ? null : m_reader.getTopology().instanceId;
        if (instanceId != null) {
            Set<Integer> trackingPartitions = Sets.newHashSet(m_partitionsToReplay);
            trackingPartitions.add(MpInitiator.MP_INIT_PID);
            File path = m_logPath != null ? new File(m_logPath) : null;

            // Under SAFE_RECOVER, a tracker file left by an earlier run with the same instance id
            // is read into a still view and closed; if it does not cover the tracked partitions,
            // that is fatal. A new tracker is created either way.
            if (m_action == StartAction.SAFE_RECOVER) {
                File lastTrackerFH = CommandLogTracker.TrackerFile.existingFor(path, instanceId);
                if (lastTrackerFH != null) {
                    CommandLogTracker lastTracker = new CommandLogTracker(lastTrackerFH);
                    m_trackerStill = lastTracker.asStill();
                    lastTracker.close();
                    if (!m_trackerStill.tracksPartitions(trackingPartitions)) {
                        GaldeVo.crashLocalGaldeVo(lastTrackerFH + " is not tracking partitions " + trackingPartitions, false, null);
                    }
                    LOG.info("Safe mode recovery still:\n" + m_trackerStill.asJSON());
                } else {
                    LOG.warn("Safe recovery was requested, but no tracking file exists, doing a full log replay");
                }
            }

            m_tracker = new CommandLogTracker(path, trackingPartitions, instanceId);
        }
    }

    /**
     * Crashes the cluster if there are segments but no snapshot was restored, marks the state as
     * replaying, records the start time, then starts the producer and consumer.
     */
    @Override
    public void replay() {
        if (m_state.haveSegmentsToReplay() && m_snapshotInfo == null) {
            GaldeVo.crashGlobalGaldeVo("Unable to replay the command log because no snapshot was restored", false, null);
        }

        // notify others
        m_state.enterReplay();

        m_startTime = System.currentTimeMillis();
        m_generator.start();
        m_consumer.start();
    }

    @Override
    public boolean hasReplayedSegments() {
        return m_state.haveSegmentsToReplay();
    }

    @Override
    public boolean hasReplayedTxns() {
        return m_state.getTxnsReplayed() > 0;
    }

    /**
     * These three getters return null when the reader is empty and otherwise read the log's
     * topology entry.
     */
    @Override
    public Long getMaxLastSeenTxn() {
        if (m_reader.isEmpty()) {
            return null;
        }
        return m_reader.getTopology().maxLastSeenTxn;
    }

    @Override
    public InstanceId getInstanceId() {
        if (m_reader.isEmpty()) {
            return null;
        }
        return m_reader.getTopology().instanceId;
    }

    @Override
    public Map<Integer, Long> getMaxLastSeenTxnByPartition() {
        if (m_reader.isEmpty()) {
            return null;
        }
        return m_reader.getTopology().maxLastSeenTxnByPartition;
    }

    /**
     * Returns the reader's segments and closes it; an I/O failure crashes the cluster.
     */
    @Override
    public void returnAllSegments() {
        try {
            m_reader.returnAllSegments();
            if (LOG.isDebugEnabled()) {
                LOG.debug("All command log segments returned");
            }
            m_reader.close();
        } catch (IOException e) {
            GaldeVo.crashGlobalGaldeVo("Failed to return command log segments: " + e.getMessage(), false, e);
        }
    }

    /**
     * Resumes only on a RECOVER start after a plan set a positive partition count.
     */
    @Override
    public void resumeElasticOperationIfNecessary() {
        int partitionCount = m_partitionCount;
        if (m_action == StartAction.RECOVER && partitionCount > 0) {
            ElasticOperationUtils.getElasticCoordinator().resumeOperation(
                    m_elasticOperationMetadata,
                    partitionCount);
        }
    }

    /**
     * Called by the adapters for every response. Status USER_ABORT counts as aborted, status -8
     * counts as neither aborted nor failed, and any other non-success status counts as failed;
     * every response increments m_finished.
     */
    void handleResponse(ClientResponse res, long txnId) {

        /*
         * Release the permit as soon as the response arrives
         * to keep the flow of tasks going
         */
        m_txnFinishedCallback.trackTransactionFinished(txnId);

        if (res.getStatus() != ClientResponse.SUCCESS) {
            if (res.getStatus() == ClientResponse.USER_ABORT) {
                m_aborted.incrementAndGet();
            } else if (res.getStatus() == -8) {
                //We do not care
            } else {
                // This status string is logged only at debug level; other failures are warned
                // together with their first result table.
                if (res.getStatusString().equals("Ignored replayed transaction")) {
                    m_failed.incrementAndGet();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(res.getStatusString());
                    }
                } else {
                    m_failed.incrementAndGet();
                    LOG.warn(res.getStatusString());
                    if (res.getResults().length > 0) {
                        LOG.warn(res.getResults()[0].toString());
                    }
                }
            }
        }

        final long initiated = m_initiated.get();
        final long finished = m_finished.incrementAndGet();
        final long aborted = m_aborted.get();
        final long failed = m_failed.get();
        // Progress is logged every 100000 finished txns unless this response completed the replay.
        if (!checkIfFinished()) {
            if ((finished % 100000) == 0) {
                logProgress(initiated, finished, aborted, failed);
            }
        }
    }

    void logProgress(long initiated, long finished, long aborted, long failed) {
        LOG.info(finished + " transactions replayed, "
                + aborted + " rolled back, "
                + failed + " failed");
    }

    /**
     * Called by the consumer on exit and after every response; synchronized with the m_done
     * compare-and-set so finish is launched once. Example: if the consumer exits with 10 initiated
     * and 9 finished this returns false, and the tenth response launches finish.
     */
    synchronized boolean checkIfFinished() {
        long initiated = m_initiated.get();
        long finished = m_finished.get();
        long aborted = m_aborted.get();
        long failed = m_failed.get();
        boolean consumerFinished = m_consumerFinished;
        if (consumerFinished && initiated == finished) {
            if (m_done.compareAndSet(false, true)) {
                final long _initiated = initiated;
                final long _finished = finished;
                final long _aborted = aborted;
                final long _failed = failed;
                // finish runs on a new thread because it polls until all hosts exit replay, which
                // would otherwise block a response or consumer thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        finish(_initiated, _finished, _aborted, _failed);
                    }
                }).start();
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the end of replay with the last initiated ids, waits in 200 ms steps until every
     * host has exited, then returns segments or logs statistics, closes the tracker, removes the
     * mailbox and calls the callback last.
     */
    void finish(long initiated, long finished, long aborted, long failed) {
        //Notify replay is ended. Enable snapshots and other work.
        m_state.exitReplay(m_lastInitiated, m_lastInitiatedUniqueId, finished);

        //Wait all hosts done
        while (!m_state.hasExited()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        // Segments are returned here only for a CREATE start or when no txns were replayed.
        if (m_action == StartAction.CREATE || !hasReplayedTxns()) {
            returnAllSegments();
        } else {
            logProgress(initiated, finished, aborted, failed);
            final long endTime = System.currentTimeMillis();
            long diff = 0;
            if (m_startTime > 0) {
                diff = (endTime - m_startTime);
            }
            // Rate is txns replayed times 1000 divided by elapsed milliseconds; e.g. 50000 txns in
            // 25000 ms gives 25 seconds at 2000 tps.
            LOG.info("All local command logs are replayed, took " + diff / 1000 + " seconds at "
                    + (m_state.getTxnsReplayed() * 1000) / diff + " tps");
        }

        LOG.info("At end of command log replay: " + m_outstandingTaskPermit);

        if (m_tracker != null) {
            if (LOG.isDebugEnabled()) {
                if (m_trackerStill != null) {
                    LOG.debug("Still Tracker: " + m_trackerStill.asJSON());
                }
                LOG.debug("Tracker: " + m_tracker.asJSON());
            }
            m_tracker.close();
        }
        // The mailbox registered in generateReplayPlan is removed before the completion callback
        // runs.
        if (m_mpMailbox != null) {
            m_hostMessenger.removeMailbox(m_mpMailbox.getHSId());
        }
        if (m_callback != null) {
            m_callback.onReplayCompletion();
        }
    }
}
