/*
 * Waits for one named snapshot to finish and gathers what a DR sync needs from it. The constructor
 * schedules a timeout on the executor and then registers a completion listener; whichever acts
 * first counts down the latch that await() polls. On a successful event with the matching nonce,
 * the listener runs processSnapshotCompletion, which turns the digest into a DR log id per
 * producer partition, merges the consumer-side DR id trackers, deletes the jar and digest files
 * and keeps the table files in a SyncSnapshotResult read through getResult(). The shared
 * m_dontWant flag makes that processing delete the snapshot's files instead.
 */
package org.galdevo.dr2.snapshot;

import com.google_voltpatches.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.DRConsumerDrIdTracker.DRSiteDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.SnapshotCompletionInterest;
import org.galdevo.SnapshotCompletionMonitor;
import org.galdevo.dr2.ProducerDRState;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.galdevo.utils.VoltFile;

class SyncSnapshotResultCollector
{
    private static final VoltLogger log = new VoltLogger("DR");
    /**
     * Minutes to wait before await() gives up and breaks replication; read from the
     * DR_SNAPSHOT_GENERATOR_TIMEOUT system property with a default of 120, so the default timeout
     * fires two hours after construction.
     */
    private static final long SNAPSHOT_GENERATOR_TIMEOUT = Long.getLong("DR_SNAPSHOT_GENERATOR_TIMEOUT", 120); // minutes

    // If true, don't delete the files after we're done.
    private static final boolean TEST_SKIP_DELETE = false;

    private final SnapshotCompletionMonitor m_completionMonitor;
    /**
     * Runs the timeout task and the completion processing; whichever finishes first shuts it down,
     * and the listener checks isShutdown() to learn that nobody is waiting any more.
     */
    final ScheduledExecutorService m_es = CoreUtils.
            getScheduledThreadPoolExecutor("DR sync snapshot result collector", 1, 256 * 1024);
    private final ProducerDRState m_stateMachine;
    private final String m_path;
    private final String m_nonce;
    private final byte m_producerClusterId;
    private final byte m_consumerClusterId;
    /**
     * Shared with the caller; once true, await() stops waiting and any later completion deletes
     * the snapshot files instead of collecting them.
     */
    private final AtomicBoolean m_dontWant;

    /**
     * Output of a wanted snapshot: the table files to stream, the DR log id of each producer
     * partition taken from the digest, and the merged trackers.
     */
    class SyncSnapshotResult
    {
        final File[] snapshotFiles;
        /**
         * Null when no digest file carrying the nonce was found in the snapshot directory.
         */
        final ImmutableMap<Integer, DRLogSegmentId> partitionSnapshotIdsMap;
        // sourceClusterId -> (sourceClusterPartition -> DrIdTracker)
        final Map<Integer, Map<Integer, DRSiteDrIdTracker>> mergedTrackers;

        SyncSnapshotResult(File[] snapshotFiles,
                ImmutableMap<Integer, DRLogSegmentId> partitionSnapshotIdsMap,
                Map<Integer, Map<Integer, DRSiteDrIdTracker>> mergedTrackers) {
            this.snapshotFiles = snapshotFiles;
            this.partitionSnapshotIdsMap = partitionSnapshotIdsMap;
            this.mergedTrackers = mergedTrackers;
        }
    }

    /**
     * Written only by processSnapshotCompletion when the snapshot is wanted; stays null after a
     * timeout, a failure or an unwanted snapshot.
     */
    private SyncSnapshotResult m_result = null;
    private final SnapshotCompletionInterest m_interest;
    /**
     * Counted down by the completion task or the timeout task, whichever runs first; await() waits
     * on it.
     */
    private final CountDownLatch m_completionLatch = new CountDownLatch(1);
    private final ScheduledFuture<?> m_cancellationFuture;

    /**
     * Set only when processing finished without an exception, and before the latch opens, so
     * await() sees it once released.
     */
    volatile boolean m_processedSnapshotCompletion = false;
    /**
     * Set before the timeout task opens the latch, so await() can tell a timeout from a
     * completion.
     */
    volatile boolean m_timedOut = false;

    /**
     * Registers interest in the completion of the snapshot with the given nonce
     * and schedules a timeout for waiting on it.
     */
    SyncSnapshotResultCollector(SnapshotCompletionMonitor completionMonitor, ProducerDRState stateMachine,
            final String path, final String nonce, byte producerClusterId,
            AtomicBoolean dontWant, byte consumerClusterId)
    {
        m_completionMonitor = completionMonitor;
        m_stateMachine = stateMachine;
        m_path = path;
        m_nonce = nonce;
        m_producerClusterId = producerClusterId;
        m_dontWant = dontWant;
        m_consumerClusterId = consumerClusterId;

        m_interest = new SnapshotCompletionInterest()
        {
            @Override
            public CountDownLatch snapshotCompleted(final SnapshotCompletionEvent event)
            {
                // Only a successful snapshot whose nonce matches, ignoring case, is handled; any
                // other completion leaves the interest registered.
                if (event.nonce.equalsIgnoreCase(m_nonce) &&
                        event.didSucceed) {
                    log.info("SnapshotCompletionMonitor reports sync snapshot " + event.nonce +
                            " completed");

                    // A shut-down executor means the timeout already fired, so nobody waits for
                    // this result: the snapshot is marked unwanted and processed here on the
                    // monitor's thread, which deletes its files.
                    if (m_es.isShutdown()) {
                        m_dontWant.set(true);
                        try {
                            processSnapshotCompletion(event.drMixedClusterSizeConsumerState);
                        } catch (Exception e) {
                            log.error("Failed to delete files from unwanted sync snapshot", e);
                        }
                    }
                    else {
                        // Normal path: process on the executor, then cancel the pending timeout
                        // and shut the executor down before opening the latch.
                        m_es.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    processSnapshotCompletion(event.drMixedClusterSizeConsumerState);
                                    m_processedSnapshotCompletion = true;
                                }
                                catch (Exception e) {
                                    log.error("DR Snapshot failed with: " + e.getMessage());
                                }

                                // Runs even when processing threw, so await() is released either
                                // way and then returns false.
                                m_cancellationFuture.cancel(false);
                                m_es.shutdown();
                                m_completionLatch.countDown();
                            }
                        });
                    }
                    // Stops listening once the matching snapshot has been handed off, in both
                    // branches.
                    m_completionMonitor.removeInterest(m_interest);
                }
                else {
                    log.debug("Previous snapshot " + event.nonce + " finished, but not the one we are waiting for ");
                }
                return null;
            }
        };

        // Scheduled before the interest is registered so m_cancellationFuture is already assigned
        // when a completion task calls cancel on it.
        m_cancellationFuture = m_es.schedule(new Runnable() {
            @Override
            public void run() {
                m_timedOut = true;
                m_completionLatch.countDown();
                m_es.shutdown();
            }
        }, SNAPSHOT_GENERATOR_TIMEOUT, TimeUnit.MINUTES);
        m_completionMonitor.addInterest(m_interest);
    }

    /**
     * @return True if snapshot completion was processed, false otherwise.
     */
    boolean await() {
        // Waits in one-second slices so that m_dontWant being set elsewhere ends the wait within
        // about a second, without a timeout or a result.
        while (!m_dontWant.get()) {
            try {
                if (m_completionLatch.await(1, TimeUnit.SECONDS)) {
                    // A timeout opens the latch without any result, so all replication is broken.
                    if (m_timedOut) {
                        log.error("Timed out waiting for DR snapshot results, the snapshot was requested by consumer cluster " +
                                m_consumerClusterId);
                        m_stateMachine.breakAllReplication();
                    }
                    break;
                }
            } catch (InterruptedException e) {}
        }
        // False after a timeout or a failed processing run; after an early exit through m_dontWant
        // it holds whatever the completion task had set by then.
        return m_processedSnapshotCompletion;
    }

    SyncSnapshotResult getResult() {
        return m_result;
    }

    /**
     * The argument's values each map source cluster id to source partition id to tracker; all of
     * them are merged, and the outer keys are not used.
     */
    private void processSnapshotCompletion(Map<Integer, Map<Integer, Map<Integer, DRSiteDrIdTracker>>> perConsumerPartitionSiteTracker)
            throws Exception
    {
        ArrayList<File> snapshotFiles = new ArrayList<File>();
        ImmutableMap<Integer, DRLogSegmentId> partitionSnapshotIdsMap = null;
        Map<Integer, Map<Integer, DRSiteDrIdTracker>> mergedTracker = new HashMap<>();
        File[] listFiles = new VoltFile(m_path).listFiles();
        // Unwanted: delete every jar, digest and table file of this nonce and leave m_result null.
        if (m_dontWant.get()) {
            log.info("Sync snapshot not wanted, deleting files");
            for (File f : listFiles) {
                if (isSnapshotFile(f)) {
                    f.delete();
                }
            }
        }
        else {
            JSONObject digest = null;
            for (File f : listFiles) {
                if (isSnapshotFile(f)) {
                    if (f.getName().endsWith(".digest")) {
                        // At most one digest per nonce is expected in the directory.
                        assert (digest == null);
                        // The JSON returned for the digest holds drTupleStreamStateInfo, one
                        // object per producer partition id.
                        digest = SnapshotUtil.CRCCheck(f, log);
                        JSONObject tupleStreamStateObj = digest.getJSONObject("drTupleStreamStateInfo");
                        // Merge drIdTrackers from all ConsumerDrId here
                        for (Map<Integer, Map<Integer, DRSiteDrIdTracker>> siteTracker :
                            perConsumerPartitionSiteTracker.values()) {
                            for (Entry<Integer, Map<Integer, DRSiteDrIdTracker>> srcCluster :
                                siteTracker.entrySet()) {
                                // The first tracker seen for a source cluster and partition is
                                // copied, and each later one is merged into that copy; for
                                // example, two consumer partitions both reporting cluster 2,
                                // partition 0 yield one tracker holding both.
                                Map<Integer, DRSiteDrIdTracker> mergedClusterData =
                                        mergedTracker.get(srcCluster.getKey());
                                if (mergedClusterData == null) {
                                    mergedClusterData = new HashMap<>();
                                    mergedTracker.put(srcCluster.getKey(), mergedClusterData);
                                }
                                for (Entry<Integer, DRSiteDrIdTracker> srcPartitionData :
                                    srcCluster.getValue().entrySet()) {
                                    DRSiteDrIdTracker mergedPartitionData =
                                            mergedClusterData.get(srcPartitionData.getKey());
                                    if (mergedPartitionData == null) {
                                        // Copy so later merges don't modify the source tracker
                                        mergedPartitionData = new DRSiteDrIdTracker(srcPartitionData.getValue());
                                        mergedClusterData.put(srcPartitionData.getKey(), mergedPartitionData);
                                    }
                                    else {
                                        mergedPartitionData.mergeTracker(srcPartitionData.getValue());
                                    }
                                }
                            }
                        }
                        // Keys come back as strings and are parsed into the Integer partition ids
                        // of the immutable map.
                        ImmutableMap.Builder<Integer, DRLogSegmentId> builder = ImmutableMap.builder();
                        Iterator<String> iter = tupleStreamStateObj.keys();
                        while (iter.hasNext()) {
                            String pid = iter.next();
                            JSONObject partitionStateInfo = tupleStreamStateObj.getJSONObject(pid);
                            long sequenceNumber = partitionStateInfo.getLong("sequenceNumber");
                            long spUniqueId = partitionStateInfo.getLong("spUniqueId");
                            long mpUniqueId = partitionStateInfo.getLong("mpUniqueId");

                            log.trace("Digest reports seqNum " + sequenceNumber +
                                    ", sp " + UniqueIdGenerator.toShortString(spUniqueId) +
                                    ", mp " + UniqueIdGenerator.toShortString(mpUniqueId));

                            long drId;
                            // Zero or more is a real sequence; for example, 5 is combined with the
                            // producer cluster id into the DR id.
                            if (sequenceNumber >= 0) {
                                drId = DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, sequenceNumber);
                            }
                            else {
                                // no transactions yet, use the empty ID
                                drId = DRLogSegmentId.makeEmptyDRId(m_producerClusterId);
                                // Clear unique ids too, just in case they're somehow not.
                                spUniqueId = 0L;
                                mpUniqueId = 0L;
                            }

                            builder.put(Integer.parseInt(pid),
                                        new DRLogSegmentId(drId, spUniqueId, mpUniqueId));
                        }
                        partitionSnapshotIdsMap = builder.build();
                    }

                    // Jar and digest are only needed here and are deleted, after the digest has
                    // been read above; .vpt table files are kept for streaming.
                    if (f.getName().endsWith(".jar") || f.getName().endsWith(".digest")) {
                        f.delete();
                    } else if (f.getName().endsWith(".vpt")) {
                        log.info("Sync snapshot generated file " + f.getAbsolutePath());
                        snapshotFiles.add(f);
                    }
                }
            }
            // Table files keep the order in which the directory listing returned them.
            m_result = new SyncSnapshotResult(snapshotFiles.toArray(new File[0]),
                    partitionSnapshotIdsMap, mergedTracker);
        }
    }

    /**
     * Accepts only regular files with one of the three snapshot extensions whose nonce, parsed
     * from the name, equals m_nonce exactly.
     */
    private boolean isSnapshotFile(File f) {
        if (f.isDirectory()) {
            return false;
        }
        String name = f.getName();
        if (name.endsWith(".jar") || name.endsWith(".digest") || name.endsWith(".vpt")) {
            return m_nonce.equals(SnapshotUtil.parseNonceFromSnapshotFilename(name));
        }
        return false;
    }
}
