/*
 * Converts one partition's snapshot table files into queued invocation buffers. startStreaming
 * launches a single worker thread that opens each file with loadTableFile. convertTable then
 * copies each chunk behind a serialized @LoadVoltTableSP or @LoadVoltTableMP header and enqueues
 * it, which may block under memory backpressure. The shared m_dontWant flag stops the worker and
 * makes enqueue give up; a conversion error sets it and breaks replication. When the files run out
 * without cancellation, m_isConversionFinished lets getToSend emit the end-of-snapshot buffer
 * built from the ids given to initialize. Calls must go constructor, initialize, startStreaming,
 * and terminate only after the flag is set.
 */
package org.galdevo.dr2.snapshot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool.BBContainer;
import org.galdevo.DRLogSegmentId;
import org.galdevo.PrivateVoltTableFactory;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.dr2.ProducerDRState;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.sysprocs.saverestore.TableSaveFile;
import org.galdevo.utils.AllocationStrategy;

/**
 * Simple glue class that does the work of loading snapshot table files and converting them
 * into invocation buffers. Blocks if too many bytes are queued but not acked yet.
 */
public class SyncSnapshotBufferQueue extends StreamingBufferQueue {
    private static final VoltLogger log = new VoltLogger("DR");

    //Max chunks to materialize
    static final int MAX_MATERIALIZED_CHUNKS =
        Integer.getInteger("DR_SNAPSHOT_MAX_MATERIALIZED_CHUNKS", 2);

    final ProducerDRState m_stateMachine;
    final CatalogMap<Table> m_tables;
    /**
     * A cancellation flag passed in by the caller; SyncSnapshotConverter passes the same object to
     * every partition's queue.
     */
    final AtomicBoolean m_dontWant;
    /**
     * Null for the replicated queue, so no partition filter applies; otherwise only this
     * partition's rows are read.
     */
    final Integer m_relevantPartition[];

    /**
     * SyncSnapshotConverter hands the same queue object to every partition's queue, so the worker
     * copies it before polling.
     */
    Queue<File> m_snapshotFiles = null;
    DRLogSegmentId m_snapshotIds = null;

    ExecutorService m_es = null;
    /**
     * Written by the worker thread and read by sender and statistics threads, hence volatile.
     */
    volatile boolean m_isConversionFinished = false;
    volatile long m_rowsConverted = 0;


    /**
     * Pairs a TableSaveFile with a discard that releases whatever loadTableFile opened for it.
     */
    abstract static class TableSaveFileWrapper {
        final TableSaveFile tsf;
        TableSaveFileWrapper(TableSaveFile tsf) {
            this.tsf = tsf;
        }
        abstract void discard();
    }

    SyncSnapshotBufferQueue(int partitionId, ProducerDRState stateMachine,
            CatalogMap<Table> tables, AtomicBoolean dontWant) {
        super(partitionId);
        m_relevantPartition = isReplicatedBufferQueue() ? null : new Integer[] { m_partitionId };
        m_stateMachine = stateMachine;
        m_tables = tables;
        m_dontWant = dontWant;
    }

    /**
     * Must run exactly once, before startStreaming.
     */
    void initialize(Queue<File> snapshotFiles, DRLogSegmentId snapshotIds) {
        assert (m_snapshotFiles == null);
        m_snapshotFiles = snapshotFiles;
        m_snapshotIds = snapshotIds;
    }

    @Override
    protected void startStreaming() {
        super.startStreaming();

        assert (m_snapshotFiles != null);
        assert (m_es == null);

        m_es = CoreUtils.getSingleThreadExecutor("Sync snapshot conversion - " + getPartitionId());
        m_es.submit(new Runnable() {
            @Override
            public void run() {
                // Polling a private copy keeps other partitions' workers from losing files.
                m_snapshotFiles = new ArrayDeque<File>(m_snapshotFiles);

                while (!m_dontWant.get()) {
                    File tableFile = m_snapshotFiles.poll();
                    if (tableFile == null) {
                        break;
                    }

                    TableSaveFileWrapper wrapper = null;
                    try {
                        wrapper = loadTableFile(tableFile);
                        convertTable(wrapper);
                    } catch (Throwable e) {
                        log.error("Failed to convert sync snapshot for DR", e);
                        m_dontWant.set(true);
                        m_stateMachine.breakAllReplication();
                        break;
                    } finally {
                        if (wrapper != null) {
                            wrapper.discard();
                        }
                    }
                }

                // On cancellation the queued buffers are dropped and the finished flag is never
                // set, so no end-of-snapshot buffer follows.
                if (m_dontWant.get()) {
                    delete();
                } else {
                    m_isConversionFinished = true;
                }
                // The worker shuts down its own executor, which is what lets terminate's
                // awaitTermination return.
                m_es.shutdown();
            }
        });
    }

    private void convertTable(TableSaveFileWrapper wrapper) throws Exception {
        // Skips files of the other kind: partitioned tables for the replicated queue, and
        // replicated tables for partition queues.
        if (wrapper.tsf.isReplicated() != isReplicatedBufferQueue()) {
            return;
        }

        TableSaveFile tsf = wrapper.tsf;
        Table catTable = m_tables.get(tsf.getTableName());
        // A snapshot table missing from the catalog aborts this partition's conversion through the
        // worker's catch.
        if (catTable == null) {
            throw new Exception(
                    String.format("Unable to find target table \"%s\"" +
                            " while converting snapshot for DR",
                            tsf.getTableName()));
        }

        int paddingSize = invocationMetadataSize(catTable);
        //Serialize each chunk into a buffer with room for the stored procedure
        //invocation ahead of the table
        while (!m_dontWant.get() && tsf.hasMoreChunks()) {
            BBContainer tsfCont = tsf.getNextChunk();
            // A null chunk ends this file early.
            if (tsfCont == null) {
                return;
            }
            BBContainer cont = null;
            try {
                ByteBuffer chunk = null;
                int tableChunkSize = 0;
                try {
                    tableChunkSize = tsfCont.b().remaining();
                    // Leaves paddingSize bytes free in front of the table bytes for the invocation
                    // header; the limit marks the end of the copied data.
                    cont = AllocationStrategy.DR.allocate(tableChunkSize + paddingSize);
                    chunk = cont.b();
                    chunk.position(paddingSize);
                    chunk.put(tsfCont.b());
                    chunk.limit(chunk.position());
                } finally {
                    // The source chunk is released even if allocation or the copy throws.
                    tsfCont.discard();
                    tsfCont = null;
                }
                chunk.position(paddingSize);
                // A slice starting at the table bytes is enough to count rows without disturbing
                // the header area.
                VoltTable vt = PrivateVoltTableFactory
                        .createVoltTableFromBuffer(chunk.slice(), true);
                if (vt.getRowCount() == 0) {
                    cont.discard();
                    continue;
                }

                // Row numbers run on across files. If 500 rows are already queued and this chunk
                // holds 120, the buffer covers rows 500 to 620.
                Long end = m_lastQueuedRow + vt.getRowCount();
                m_rowsConverted += vt.getRowCount();

                StoredProcedureInvocation spi = new StoredProcedureInvocation();
                if (tsf.isReplicated()) {
                    spi.setProcName("@LoadVoltTableMP");
                    spi.setParams(tsf.getTableName(), null);
                } else {
                    spi.setProcName("@LoadVoltTableSP");
                    spi.setParams(m_partitionId, tsf.getTableName(), null);
                }
                // The header must fill the padding exactly: the serialized invocation plus four
                // bytes for the table length.
                assert(paddingSize == spi.getSerializedSize() + 4);
                chunk.position(0);
                spi.flattenToBuffer(chunk);
                // The byte at paddingSize minus 5 is set to the VOLTTABLE type, and the next four
                // bytes hold the chunk length. The table bytes already at paddingSize then form
                // the final parameter.
                chunk.put(paddingSize - 5, VoltType.VOLTTABLE.getValue());
                chunk.putInt(paddingSize - 4, tableChunkSize);
                chunk.position(0);
                // May block here until memory frees up or cancellation is seen.
                enqueue(end,  cont);
            } catch (Throwable t) {
                // Releases the container built for this chunk and rethrows so the worker stops.
                if (cont != null) {
                    cont.discard();
                }
                throw t;
            }
        }
    }

    protected TableSaveFileWrapper loadTableFile(File tableFile) throws IOException {
        final FileInputStream fis = new FileInputStream(tableFile);
        try {
            // Reads ahead at most MAX_MATERIALIZED_CHUNKS chunks (2 by default), limited to
            // m_relevantPartition.
            final TableSaveFile tsf = new TableSaveFile(fis, MAX_MATERIALIZED_CHUNKS,
                    m_relevantPartition);
            return new TableSaveFileWrapper(tsf) {
                    @Override
                    void discard() {
                        // Close failures are logged or ignored so they don't mask an error already
                        // thrown in the worker.
                        try {
                            tsf.close();
                        } catch (Exception e) {
                            log.error("Failed to close table file while converting snapshot for DR", e);
                        }
                        try {
                            fis.close();
                        } catch (Exception e) {}
                    }
            };
        } catch (IOException e) {
            // If the header can't be read, the stream is closed here because no wrapper exists to
            // do it.
            try {
                fis.close();
            } catch (Exception giveup) {}
            throw e;
        }
    }

    private int invocationMetadataSize(Table catTable) {
        //20 bytes type/size
        //1 byte array type
        //4 byte array length
        //16 bytes stored procedure name
        int metadataSize = 41 + catTable.getTypeName().length();
        if (!isReplicatedBufferQueue()) {
            //5 bytes Integer type + value
            metadataSize += 5;
        }
        return metadataSize;
    }

    private boolean isReplicatedBufferQueue() {
        //partition id of the multi-partition initiator
        return m_partitionId == MpInitiator.MP_INIT_PID;
    }

    void terminate() {
        // The flag must already be set so the worker's loops and enqueue stop; the very long
        // timeout makes the wait effectively unbounded.
        assert(m_dontWant.get());
        if (m_es != null) {
            try {
                m_es.awaitTermination(365, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                log.warn("Unexpected interrupt waiting for sync snapshot termination", e);
            }
        }
    }

    @Override
    protected boolean shouldTerminate() {
        return m_dontWant.get();
    }

    @Override
    protected boolean doneStreaming() {
        return m_isConversionFinished;
    }

    @Override
    protected DRLogSegmentId getSnapshotInfo() {
        return m_snapshotIds;
    }

    long getRowsConverted() {
        return m_rowsConverted;
    }
}
