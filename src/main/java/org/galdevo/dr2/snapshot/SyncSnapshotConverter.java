/*
 * Validates a sync snapshot's files and starts conversion on one buffer queue per partition. The
 * constructor creates every queue with the same state machine, catalog tables and cancellation
 * flag. initialize checks that each file is complete and from a single transaction, gives every
 * queue the file list and its partition's snapshot ids, then starts any queue already requested.
 * getBufferQueue requests a queue and starts it once initialization is done. shutdown waits for
 * each queue's worker, drops its buffers and deletes the files.
 */
package org.galdevo.dr2.snapshot;

import com.google_voltpatches.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.voltcore.logging.VoltLogger;
import org.galdevo.DRLogSegmentId;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.dr2.ProducerDRState;
import org.galdevo.sysprocs.saverestore.TableSaveFile;

/**
 * Checks the sync snapshot files and hands them to a buffer queue per partition
 * that converts them into invocation buffers.
 */
public class SyncSnapshotConverter
{
    private static final VoltLogger log = new VoltLogger("DR");

    final Map<Integer, SyncSnapshotBufferQueue> m_bufferQueues = new HashMap<>();
    Queue<File> m_snapshotFiles = new ArrayDeque<>();
    ImmutableMap<Integer, DRLogSegmentId> m_partitionSnapshotIds = null;
    /**
     * Queues requested through getBufferQueue that wait until initialize has run before they
     * start.
     */
    Queue<SyncSnapshotBufferQueue> m_partitionsToConvert = new ConcurrentLinkedQueue<>();
    boolean m_initialized = false;

    SyncSnapshotConverter(ProducerDRState stateMachine, CatalogMap<Table> tables,
            Set<Integer> partitionIds, AtomicBoolean dontWant)
    {
        for (Integer partitionId : partitionIds) {
            m_bufferQueues.put(partitionId, new SyncSnapshotBufferQueue(partitionId,
                                                                        stateMachine,
                                                                        tables,
                                                                        dontWant));
        }
    }

    void initialize(SyncSnapshotResultCollector.SyncSnapshotResult snapshotResult) throws Exception {
        log.info("Beginning conversion of sync snapshot files");
        m_partitionSnapshotIds = snapshotResult.partitionSnapshotIdsMap;
        long txnId = -1L;
        StringBuilder sb = new StringBuilder();
        // Sorting by path fixes the order in which every partition processes the files.
        Arrays.sort(snapshotResult.snapshotFiles);
        for (File f : snapshotResult.snapshotFiles) {
            sb.append(" ").append(f.getAbsolutePath());
            FileInputStream fis = new FileInputStream(f);
            try {
                // Zero read-ahead chunks and no partition filter, so only the header is checked
                // here.
                TableSaveFile tsf = new TableSaveFile(fis, 0, null);
                if (!tsf.getCompleted()) {
                    throw new Exception("Snapshot file " + f.getPath() + " was not completed");
                }
                // -1 marks that no file has been read yet; every later file must carry the first
                // file's transaction id.
                if (txnId == -1) {
                    txnId = tsf.getTxnId();
                } else if (txnId != tsf.getTxnId()) {
                    throw new IOException("Snapshot transaction ID don't match in snapshot files when doing a snapshot sync: "
                            + txnId + " != " + tsf.getTxnId());
                }
                // Any bad file throws before a queue is initialized, so no conversion starts.
                m_snapshotFiles.add(f);
            } finally {
                fis.close();
            }
        }

        for (Map.Entry<Integer, SyncSnapshotBufferQueue> e : m_bufferQueues.entrySet()) {
            // Every queue gets the same file queue object; a partition absent from the id map gets
            // null.
            e.getValue().initialize(m_snapshotFiles, m_partitionSnapshotIds.get(e.getKey()));
        }
        m_initialized = true;
        convert();
        log.info("Files to convert: " + sb.toString());
    }

    /**
     * Each partition may be requested only once, since startStreaming asserts that no worker
     * exists yet. Before initialize the request is only queued.
     */
    SyncSnapshotBufferQueue getBufferQueue(int partitionId) {
        SyncSnapshotBufferQueue ssbq = m_bufferQueues.get(partitionId);
        assert (ssbq != null);
        m_partitionsToConvert.offer(ssbq);
        convert();
        return ssbq;
    }

    public ImmutableMap<Integer, DRLogSegmentId> getPartitionSnapshotIds() {
        return m_partitionSnapshotIds;
    }

    void convert() {
        // Requests made before initialization wait in m_partitionsToConvert and are started by the
        // call at the end of initialize.
        if (!m_initialized) {
            return;
        }
        SyncSnapshotBufferQueue ssbq;
        while ((ssbq = m_partitionsToConvert.poll()) != null) {
            ssbq.startStreaming();
        }
    }

    long getRowsConverted() {
        long rowsConverted = 0;
        for (SyncSnapshotBufferQueue ssbq : m_bufferQueues.values()) {
            rowsConverted += ssbq.getRowsConverted();
        }
        return rowsConverted;
    }

    void shutdown() {
        // terminate asserts the shared cancellation flag is set, so callers must set it before
        // shutdown. Files are deleted only after every worker has stopped.
        for (SyncSnapshotBufferQueue ssbq : m_bufferQueues.values()) {
            ssbq.terminate();
            ssbq.delete();
        }

        for (File f : m_snapshotFiles) {
            f.delete();
        }
    }
}
