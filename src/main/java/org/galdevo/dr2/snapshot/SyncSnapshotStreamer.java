/*
 * Manages the streaming of one producer's sync snapshot to consumer clusters, with one streaming
 * partition stream per producer partition built at construction. When the snapshot result arrives,
 * initialize checks that every file is complete and that all files share one transaction id, then
 * keeps them in sorted order. Readers requested through streamPartition are queued. Once
 * initialize has run, each queued reader is given the shared file queue, its partition's segment
 * id and the merged tracker JSON, and is then started on a four-thread pool. Per-cluster reader
 * maps come from registerCluster and are dropped by deregisterCluster or
 * notifyOfClusterSyncSnapshotCompletion. canDiscardSyncSnapshot returns true only when none remain
 * and no partition stream has a reader.
 */
package org.galdevo.dr2.snapshot;

import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ExtensibleSnapshotDigestData;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.dr2.DRPartitionStream;
import org.galdevo.dr2.DRPartitionStreamReader;
import org.galdevo.dr2.DRProducer;
import org.galdevo.dr2.ProducerDRState;
import org.galdevo.dr2.StreamingDRPartitionStream;
import org.galdevo.sysprocs.saverestore.TableSaveFile;

/*
 * Manage all {@link SyncSnapshotStreamReader} for a specific producer cluster
 * in the event that a snapshot sync is required. The SyncSnapshotStreamer
 * should manage each {@link SyncSnapshotStreamReader} individually with it's own
 * SubscribeId{partition, consumer cluster, consumer initiator} to prevent issues
 * between each consumer initiator reading their own snapshot files from the producer
 * cluster. The SyncSnapshotStreamReader individually tracks all Snapshot progress
 * between consumer initiators as well whereas the SyncSnapshotStreamer manages
 * and aggregates all consumer SubscribeId's to ensure safe deletion of snapshot files.
 *
 */
class SyncSnapshotStreamer {
    private static final VoltLogger log = new VoltLogger("DR");

    /**
     * Four fixed threads with an unbounded queue. Each reader's startStreaming call runs as one
     * task here and waits in the queue while all four threads are busy.
     */
    private final ExecutorService m_es = new ThreadPoolExecutor(4, 4, 10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(),
            CoreUtils.getThreadFactory("Sync Snapshot streaming thread pool", "Sync Snapshot streamer"));
    private final ProducerDRState m_stateMachine;
    private final ImmutableSet<Integer> m_partitionIds;
    /**
     * Passed unchanged to every StreamingDRPartitionStream built in the constructor.
     */
    private final AtomicBoolean m_dontWant;
    private final byte m_consumerClusterId;
    private final int m_consumerClusterPartitionCount;
    /**
     * Keyed by consumer cluster id, each value maps partition id to that cluster's reader. It is
     * filled by registerCluster and streamPartition and must be empty before
     * canDiscardSyncSnapshot can return true.
     */
    private final Map<Byte, DRProducer.ClusterStreamReaders> m_snapshotClusterStreamReaders = new TreeMap<>();
    private final Map<Integer, DRPartitionStream> m_partitionStreams = new HashMap<>();
    /**
     * Holds the files in sorted order after initialize. The same queue object is handed to every
     * reader.
     */
    private final Queue<File> m_snapshotFiles = new ArrayDeque<>();
    //Readers registered with this streamer but have not been initialized by conversion thread.
    private final Queue<SyncSnapshotStreamReader> m_readersToStream = new ConcurrentLinkedQueue<>();
    /**
     * Written once by initialize and read by stream, possibly from another thread, hence volatile.
     */
    private volatile ImmutableMap<Integer, DRLogSegmentId> m_partitionSnapshotIds = null;
    private volatile byte[] m_mergedTrackerBytes = null;
    /**
     * Set only after the ids, tracker bytes and files are recorded, so stream never hands a reader
     * half-built inputs.
     */
    private volatile boolean m_initialized = false;

    SyncSnapshotStreamer(ProducerDRState stateMachine, ImmutableSet<Integer> partitionIds, AtomicBoolean dontWant, byte consumerClusterId, int consumerClusterPartitionCount) {
        m_stateMachine = stateMachine;
        m_partitionIds = partitionIds;
        m_dontWant = dontWant;
        m_consumerClusterId = consumerClusterId;
        m_consumerClusterPartitionCount = consumerClusterPartitionCount;

        // Streams exist only for partitions in m_partitionIds, so streamPartition ignores any
        // other partition id.
        CatalogMap<Table> tables = GaldeVo.instance().getCatalogContext().tables;
        for (int partitionId : m_partitionIds) {
            m_partitionStreams.put(partitionId, new StreamingDRPartitionStream(partitionId, m_stateMachine, tables, m_dontWant));
        }
    }

    void initialize(SyncSnapshotResultCollector.SyncSnapshotResult snapshotResult) throws Exception {
        log.info("Beginning conversion of sync snapshot files");
        m_partitionSnapshotIds = snapshotResult.partitionSnapshotIdsMap;
        m_mergedTrackerBytes = ExtensibleSnapshotDigestData.serializeSiteConsumerDrIdTrackersToJSON(
                snapshotResult.mergedTrackers).toString().getBytes("UTF-8");

        // The value -1 marks that no file has been read yet; the first file's transaction id
        // becomes the one every later file must match.
        long txnId = -1;
        StringBuilder sb = new StringBuilder();
        // Sorting by File's natural ordering fixes the order in which files enter m_snapshotFiles.
        Arrays.sort(snapshotResult.snapshotFiles);
        for (File f : snapshotResult.snapshotFiles) {
            sb.append(" ").append(f.getAbsolutePath());
            FileInputStream fis = new FileInputStream(f);
            try {
                // Each file is opened only to check its completed flag and transaction id, and the
                // stream is closed in finally even when a check throws.
                TableSaveFile tsf = new TableSaveFile(fis, 0, null);
                if(!tsf.getCompleted()) {
                    throw new Exception("Snapshot file " + f.getPath() + " was not completed");
                }
                if (txnId == -1) {
                    txnId = tsf.getTxnId();
                } else {
                    // For example, if the first file has id 100 and the second 101, initialize
                    // throws and m_initialized stays false, so queued readers are never started.
                    if (txnId != tsf.getTxnId()) {
                        throw new IOException(
                                "Snapshot transaction ID don't match in snapshot files when doing a snapshot sync: " +
                                        txnId + " != " + tsf.getTxnId());
                    }
                }
                m_snapshotFiles.add(f);
            } finally {
                fis.close();
            }
        }
        m_initialized = true;

        //After all partition files have been added, check for any new readers.
        stream();
    }

    ImmutableMap<Integer, DRLogSegmentId> getPartitionSnapshotIds() {
        return m_partitionSnapshotIds;
    }

    /**
     * Does nothing until initialize has finished. It is called from both initialize and
     * streamPartition, so a reader queued before or after initialization still gets drained and
     * started.
     */
    private void stream() {
        if (!m_initialized) {
            return;
        }
        while (!m_readersToStream.isEmpty()) {
            final SyncSnapshotStreamReader reader = m_readersToStream.poll();
            // Runs on the calling thread before the task is submitted, so the reader holds its
            // inputs before startStreaming runs on a pool thread.
            reader.initialize(m_snapshotFiles,
                    m_partitionSnapshotIds.get(reader.getSubscribeId().partitionId),
                    m_mergedTrackerBytes);
            m_es.submit(new Runnable() {
                @Override
                public void run() {
                    // Only the partition 0 reader does this, and only when the cluster's DR role
                    // is XDCR, so empty trackers are populated before that reader's streaming
                    // starts.
                    if (reader.getSubscribeId().partitionId == 0 &&
                            DrRoleType.XDCR.value().equals(
                                    GaldeVo.instance().getCatalogContext().cluster.getDrrole())) {
                        GaldeVo.instance().getConsumerDRGateway()
                                .populateEmptyTrackersIfNeeded(m_consumerClusterId, m_consumerClusterPartitionCount);
                    }
                    reader.startStreaming();
                }
            });
        }
    }

    /**
     * @param clusterId - consumer clusterId return progress for
     * @return The total number of rows converted to DRBinaryLog.
     */
    long getRowsConverted(byte clusterId) {
        // An unknown cluster id gives 0. Otherwise the counts of all that cluster's readers are
        // summed, each reader cast to StreamingDRPartitionStreamReader.
        long rowsConverted = 0;
        DRProducer.ClusterStreamReaders readers = m_snapshotClusterStreamReaders.get(clusterId);
        if (readers != null) {
            for (DRPartitionStreamReader reader : readers.readers.values()) {
                rowsConverted += ((StreamingDRPartitionStreamReader) reader).getRowsConverted();
            }
        }
        return rowsConverted;
    }

    void shutdown() {
        // Readers still queued are dropped without starting. The executor then finishes its
        // already submitted tasks, and the 365-day wait effectively blocks until they end.
        m_readersToStream.clear();
        m_snapshotClusterStreamReaders.clear();
        m_partitionStreams.clear();
        m_es.shutdown();
        try {
            m_es.awaitTermination(365, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            log.warn("Unexpected interrupt waiting for SyncSnapshotStreamer executor termination", e);
        }
    }

    DRProducer.ClusterStreamReaders registerCluster(byte consumerClusterId, long consumerCreationId) {
        // Every partition gets a dummy reader first, so the cluster map has an entry per partition
        // before streamPartition replaces it with a real reader.
        DRProducer.ClusterStreamReaders streamReaders = new DRProducer.ClusterStreamReaders(consumerCreationId, true);
        for (int partitionId : m_partitionIds) {
            streamReaders.readers.put(partitionId,
                    StreamingDRPartitionStream.createDummyStreamingPartitionStreamReader(consumerClusterId, consumerCreationId, partitionId));
        }
        // Re-registering the same cluster id replaces the old map without deleting its readers.
        m_snapshotClusterStreamReaders.put(consumerClusterId, streamReaders);
        return streamReaders;
    }

    boolean deregisterCluster(byte consumerClusterId) {
        // Returns false when the cluster was not registered. Otherwise every reader is deleted
        // before the map is cleared.
        DRProducer.ClusterStreamReaders removed = m_snapshotClusterStreamReaders.remove(consumerClusterId);
        if (removed != null) {
            removed.readers.values().forEach(DRPartitionStreamReader::delete);
            removed.readers.clear();
            return true;
        }
        else {
            return false;
        }
    }

    void notifyOfClusterSyncSnapshotCompletion(byte consumerClusterId) {
        // Unlike deregisterCluster, this does not call delete on the map's readers; instead the
        // cluster's reader is removed from each partition stream.
        m_snapshotClusterStreamReaders.remove(consumerClusterId);
        for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
            partitionStream.removeDRStreamReader(consumerClusterId);
        }
    }

    /*
     * Ensure it is safe to delete all synced snapshots.
     */
    boolean canDiscardSyncSnapshot() {
        // Discarding needs both conditions: no per-cluster map remains, and every partition stream
        // reports no reader.
        if (!m_snapshotClusterStreamReaders.isEmpty()) {
            return false;
        }
        else {
            for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                if (!partitionStream.hasNoDRStreamReader()) {
                    return false;
                }
            }
        }
        // Clearing here means later streamPartition calls find no stream and do nothing.
        m_partitionStreams.clear();
        return true;
    }

    void streamPartition(byte consumerClusterId, long consumerCreationId, int partitionId) throws IOException {
        DRPartitionStream partitionStream = m_partitionStreams.get(partitionId);
        if (partitionStream != null) {
            DRPartitionStreamReader reader = partitionStream.addDRStreamReader(consumerClusterId, consumerCreationId);
            // registerCluster must have run for this cluster id, otherwise get returns null and
            // this line throws. The real reader overwrites the dummy one.
            m_snapshotClusterStreamReaders.get(consumerClusterId).readers.put(partitionId, reader);
            // The queue holds SyncSnapshotStreamReader, so the reader returned by
            // addDRStreamReader must be one.
            m_readersToStream.offer((SyncSnapshotStreamReader) reader);
            stream();
        }
    }
}
