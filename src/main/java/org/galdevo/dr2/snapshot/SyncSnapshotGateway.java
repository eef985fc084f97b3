/*
 * Drives one sync snapshot for one consumer cluster. The snapshot is requested under the
 * configured path with a nonce ending in "_ss", and the collector's result is awaited on a
 * single-threaded scheduled executor. The streamer is then initialized so registered clusters can
 * stream partitions from it. The m_dontWant flag is shared with the result collector and the
 * streamer, so a discard can stop their work. The reported state moves from RESERVED to GENERATING
 * to SENDING. After the first cluster finishes, a check repeats every 10 seconds until the
 * producer asks for the snapshot's files to be discarded, and any failure along the way breaks
 * replication for every cluster.
 */
package org.galdevo.dr2.snapshot;

import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.DRLogSegmentId;
import org.galdevo.SnapshotFormat;
import org.galdevo.SnapshotTableInfo;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.dr2.DRProducer;
import org.galdevo.dr2.ProducerDRState;
import org.galdevo.sysprocs.saverestore.HiddenColumnFilter;
import org.galdevo.sysprocs.saverestore.SnapshotPathType;
import org.galdevo.sysprocs.saverestore.SnapshotRequestConfig;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;

public interface SyncSnapshotGateway {
    /**
     * These values are returned by getSnapshotState; the implementation starts at RESERVED, moves
     * to GENERATING on initiation and to SENDING once streaming can begin.
     */
    static final String RESERVED_SYNC_SNAPSHOT = "RESERVED_SYNC_SNAPSHOT";
    static final String GENERATING_SYNC_SNAPSHOT = "GENERATING_SYNC_SNAPSHOT";
    static final String SENDING_SYNC_SNAPSHOT = "SENDING_SYNC_SNAPSHOT";

    byte getConsumerClusterId();

    void initiateSyncSnapshot(List<SnapshotTableInfo> drTables);

    void processSnapshotCompletion();

    ImmutableMap<Integer, DRLogSegmentId> getPartitionSnapshotIds();

    String getSnapshotState();

    long getRowsConverted(byte clusterId);

    void awaitSnapshotGeneration();

    ImmutableSet<Integer> getSnapshotPartitions();

    DRProducer.ClusterStreamReaders registerCluster(byte clusterId, long creationId);

    boolean deregisterCluster(byte consumerClusterId);

    void streamPartition(byte attemptingClusterId, long consumerCreationId, int partition);

    void notifyOfInitiation();

    boolean shouldDiscardSyncSnapshot(boolean shouldUnconditionally);

    boolean canDiscardSyncSnapshot();

    void scheduleToDiscardSyncSnapshot(boolean tryNow, boolean executeDirect);

    void discardSyncSnapshot();

    void shutdown();

    void notifyOfClusterSyncSnapshotCompletion(byte clusterId);

    /**
     * Counters and m_stateString are plain fields, while the completion time is volatile because
     * the scheduled thread writes it and other callers read it.
     */
    class SyncSnapshotGatewayImpl implements SyncSnapshotGateway {
        private static final VoltLogger log = new VoltLogger("DR");

        static final String SNAPSHOT_FILE_SUFFIX = "_ss";

        /**
         * A single worker thread, so the completion wait, expiration checks and discard tasks run
         * one at a time in submission or schedule order.
         */
        private final ScheduledExecutorService m_es
                = CoreUtils.getScheduledThreadPoolExecutor("DR sync snapshot", 1, 1024 * 256);
        private final DRProducer m_producer;
        private final ProducerDRState m_stateMachine;
        private final String m_path;
        private final String m_nonce;
        private final FileFilter m_snapshotFileCleaner;
        private final byte m_producerClusterId;
        private final byte m_consumerClusterId;
        /**
         * This flag is shared with the result collector and streamer; once discardSyncSnapshot
         * sets it, a pending completion task neither breaks replication nor starts streaming.
         */
        private final AtomicBoolean m_dontWant = new AtomicBoolean(false);
        private final SyncSnapshotResultCollector m_resultCollector;
        private final SyncSnapshotStreamer m_streamer;
        private final ImmutableSet<Integer> m_snapshotPartitions;
        /**
         * The producer decides between the two callbacks. One submits a discard to run at once,
         * and the other re-arms this same check 10 seconds later, so the check keeps repeating for
         * as long as that second path is taken.
         */
        private final Runnable m_snapshotExpirationCheckTask = new Runnable() {
            @Override
            public void run() {
                m_producer.checkIfFirstTriggerToDiscardSnapshot(
                        false,
                        new Runnable() {
                            @Override
                            public void run() {
                                if (log.isDebugEnabled()) {
                                    log.debug("schedule first time in periodic check");
                                }
                                scheduleToDiscardSyncSnapshot(
                                        true, // tryNow
                                        false // executeDirect
                                );
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                scheduleToCheckSyncSnapshotExpiration();
                            }
                        },
                        null
                );
            }
        };
        /**
         * Four cases fail the request: a null response (the time limit), a non-success status,
         * result tables that report failure, and success results with no app status. Any of them
         * is logged with the consumer id and breaks all replication.
         */
        private final SnapshotUtil.SnapshotResponseHandler handler = new SnapshotUtil.SnapshotResponseHandler() {
            @Override
            public void handleResponse(ClientResponse resp) {
                String err = null;
                if (resp == null) {
                    err = "Sync snapshot request time limit reached";
                } else if (resp.getStatus() != ClientResponse.SUCCESS) {
                    err = resp.getStatusString();
                } else {
                    VoltTable[] results = resp.getResults();
                    if (SnapshotUtil.didSnapshotRequestSucceed(results)) {
                        final String appStatus = resp.getAppStatusString();
                        // A null app status counts as failure even though the result tables report
                        // success; its error text is taken from the status string.
                        if (appStatus == null) {
                            err = resp.getStatusString();
                        } else {
                            log.info("Sync snapshot request was successfully submitted at " + System.currentTimeMillis());
                        }
                    } else {
                        // On a failed request the first result table is logged as JSON.
                        err = results[0].toJSONString();
                    }
                }
                if (err != null) {
                    log.warn("DR Snapshot initiation failed with: " + err + ", the snapshot was requested by consumer cluster " + m_consumerClusterId);
                    m_stateMachine.breakAllReplication();
                }
            }
        };



        private String m_stateString;


        // This is updated on schedule thread
        private volatile long m_snapshotCompletionTime; // 0 means not yet complete

        /**
         * Incremented on each registration and decremented only on a deregistration the streamer
         * accepts. Together with the completion count it sets the delay of a deferred discard.
         */
        private int m_snapshotStartCount;

        private int m_snapshotCompletionCount;

       public SyncSnapshotGatewayImpl(DRProducer producer, ProducerDRState stateMachine, String path, long nonce, byte producerClusterId, ImmutableSet<Integer> localPartitions, byte consumerClusterId, int consumerClusterPartitionCount) {
            m_producer = producer;
            m_stateMachine = stateMachine;
            m_path = path;
            // The "_ss" suffix ties files to this sync snapshot; with nonce 42 the cleaner only
            // matches names starting with "42_ss".
            m_nonce = nonce + SNAPSHOT_FILE_SUFFIX;
            // Matches only regular files that carry one of the five snapshot extensions and start
            // with this gateway's nonce, so other snapshots in the same directory are left alone.
            m_snapshotFileCleaner = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        return false;
                    }
                    final String name = pathname.getName();
                    if (!(name.endsWith(".vpt") ||
                            name.endsWith(".digest") ||
                            name.endsWith(".jar") ||
                            name.endsWith(".hash") ||
                            name.endsWith(".finished"))) {
                        return false;
                    }
                    return name.startsWith(m_nonce);
                }
            };
            // Files left under the same nonce are removed before a new snapshot is written there.
            cleanupSnapshotFiles();
            m_producerClusterId = producerClusterId;
            m_consumerClusterId = consumerClusterId;
            m_resultCollector = new SyncSnapshotResultCollector(GaldeVo.instance().getSnapshotCompletionMonitor(),
                    m_stateMachine, m_path, m_nonce, m_producerClusterId, m_dontWant, consumerClusterId);
            m_snapshotPartitions = localPartitions;
            m_streamer = new SyncSnapshotStreamer(m_stateMachine, m_snapshotPartitions, m_dontWant, m_consumerClusterId, consumerClusterPartitionCount);
            m_stateString = RESERVED_SYNC_SNAPSHOT;
            m_snapshotCompletionTime = 0;
        }

        @Override
        public byte getConsumerClusterId() {
            return m_consumerClusterId;
        }

        // Just clean up this sync snapshot's files from the snapshot dir.
        private void cleanupSnapshotFiles() {
            // With a missing path, or one that is not a directory, there is nothing to delete.
            File snapshotDir = new File(m_path);
            if (!snapshotDir.exists() || !snapshotDir.isDirectory()) {
                return;
            }
            File[] filesToDelete = snapshotDir.listFiles(m_snapshotFileCleaner);
            // File.listFiles returns null when the directory cannot be read, so that case deletes
            // nothing.
            if (filesToDelete != null) {
                for (File f : filesToDelete) {
                    f.delete();
                }
            }
        }

        @Override
        public void initiateSyncSnapshot(List<SnapshotTableInfo> drTables) {
            // Hidden migrate columns are excluded from the snapshot tables. The request's outcome
            // arrives asynchronously through the handler above, not through a return value.
            SnapshotRequestConfig
                config = new SnapshotRequestConfig(drTables, HiddenColumnFilter.EXCLUDE_MIGRATE);
            String snapshotRequest = SnapshotUtil.makeSnapshotRequest(config);
            SnapshotUtil
                .requestSnapshot(0L, m_path, m_nonce, true, SnapshotFormat.NATIVE, SnapshotPathType.SNAP_AUTO, snapshotRequest, handler, true);
        }

        @Override
        public void notifyOfInitiation() {
            m_stateString = GENERATING_SYNC_SNAPSHOT;
        }

        @Override
        public void processSnapshotCompletion() {
            try {
                // The blocking await runs on the gateway thread rather than the caller's. The
                // completion time is recorded whatever the outcome, which is what later lets
                // shouldDiscardSyncSnapshot return true.
                m_es.submit(new Runnable() {
                    @Override
                    public void run() {
                        boolean outcome = m_resultCollector.await();
                        m_snapshotCompletionTime = System.currentTimeMillis();
                        if (!m_dontWant.get()) {
                            if (!outcome) {
                                // A failed collection or a streamer that cannot initialize breaks
                                // all replication; the early return keeps the state from moving to
                                // SENDING.
                                m_stateMachine.breakAllReplication();
                            } else {
                                SyncSnapshotResultCollector.SyncSnapshotResult result = m_resultCollector.getResult();
                                assert(result != null); // Should only have succeeded if result is defined.
                                try {
                                    m_streamer.initialize(result);
                                } catch (Exception e) {
                                    m_stateMachine.breakAllReplication();
                                    return;
                                }
                                // At this point the producer can switch to sending the snapshot
                                m_producer.offer(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This runs as a task handed to the producer, not on the
                                        // gateway thread.
                                        m_stateString = SENDING_SYNC_SNAPSHOT;
                                    }
                                });
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // shutdown
            }
        }

        @Override
        public ImmutableMap<Integer, DRLogSegmentId> getPartitionSnapshotIds() {
            return m_streamer.getPartitionSnapshotIds();
        }

        @Override
        public String getSnapshotState() {
            return m_stateString;
        }

        @Override
        public long getRowsConverted(byte clusterId) {
            return m_streamer.getRowsConverted(clusterId);
        }

        @Override
        public void awaitSnapshotGeneration() {
            // Blocks the calling thread until the collector finishes; a failed outcome is only
            // logged here, unlike the completion path, which breaks replication.
            if (!m_resultCollector.await()) {
                log.warn("After waiting, no snapshot was generated for the remote cluster");
            }
        }

        @Override
        public ImmutableSet<Integer> getSnapshotPartitions() {
            return m_snapshotPartitions;
        }

        @Override
        public DRProducer.ClusterStreamReaders registerCluster(byte clusterId, long creationId) {
            ++m_snapshotStartCount;
            return m_streamer.registerCluster(clusterId, creationId);
        }

        @Override
        public boolean deregisterCluster(byte consumerClusterId) {
            if (m_streamer.deregisterCluster(consumerClusterId)) {
                // The count only drops when the streamer actually removed the cluster, so repeated
                // or unknown deregistrations do not skew the discard delay.
                --m_snapshotStartCount;
                return true;
            }
            return false;
        }

        @Override
        public void streamPartition(byte attemptingClusterId, long consumerCreationId, int partition) {
            try {
                m_streamer.streamPartition(attemptingClusterId, consumerCreationId, partition);
            } catch (IOException e) {
                // An I/O failure while streaming any partition breaks replication for every
                // cluster, not just the one that asked.
                m_stateMachine.breakAllReplication();
            }
        }

        @Override
        public boolean shouldDiscardSyncSnapshot(boolean ntwReconnect) {
            // The method returns false until the completion task has run, and true afterwards no
            // matter what argument it is given.
            if (m_snapshotCompletionTime == 0) {
                return false;
            }

            if (ntwReconnect) {
                return true;
            }
            return true;
        }

        @Override
        public boolean canDiscardSyncSnapshot() {
            return m_streamer.canDiscardSyncSnapshot();
        }

        private void scheduleToCheckSyncSnapshotExpiration() {
            try {
                // A rejected schedule means the executor is shut down, so the periodic check
                // simply stops.
                m_es.schedule(m_snapshotExpirationCheckTask, 10, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) {
                // shutdown
            }
        }

        @Override
        public void scheduleToDiscardSyncSnapshot(boolean tryNow, final boolean executeDirect) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The discard itself goes through the state machine; executeDirect is passed
                    // along unchanged.
                    m_stateMachine.discardSnapshot(executeDirect);
                }
            };

            try {
                // Without tryNow, the delay is 10 seconds per cluster that registered but has not
                // completed. For example, 3 registered and 1 completed gives 20 seconds, and equal
                // counts give no delay.
                if (tryNow) {
                    m_es.submit(task);
                } else {
                    // wait longer if there are more clusters
                    m_es.schedule(task, 10 * (m_snapshotStartCount - m_snapshotCompletionCount), TimeUnit.SECONDS);
                }
            } catch (RejectedExecutionException e) {
                // shutdown
            }
        }

        @Override
        public void discardSyncSnapshot() {
            // The flag is set before the streamer is stopped, so a completion task still waiting
            // on the collector sees it and skips streaming. The snapshot files are deleted last.
            m_dontWant.set(true);
            m_streamer.shutdown();
            cleanupSnapshotFiles();
        }

        @Override
        public void shutdown() {
            // After shutdown, new submissions are rejected, which the schedule methods catch. The
            // long timeout waits for tasks already accepted to finish.
            m_es.shutdown();
            try {
                m_es.awaitTermination(365, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupt waiting for SyncSnapshotGateway executor termination", e);
            }
        }

        @Override
        public void notifyOfClusterSyncSnapshotCompletion(byte clusterId) {
            m_streamer.notifyOfClusterSyncSnapshotCompletion(clusterId);
            ++m_snapshotCompletionCount;
            // start the periodic expiration check on the first completion
            if (m_snapshotCompletionCount == 1) {
                scheduleToCheckSyncSnapshotExpiration();
            }
        }
    }
}
