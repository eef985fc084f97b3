/*
 * Turns the table files of a sync snapshot into a stream of load invocations for one DR partition
 * buffer queue. initialize() must supply the files, snapshot ids and tracker bytes before
 * startStreaming() runs. startStreaming() opens each file, and convertTable() places each chunk of
 * rows that belongs to this queue behind a serialized @LoadVoltTableSP or @LoadVoltTableMP header
 * and enqueues it with the running row count. The shared m_dontWant flag, set by the caller or by
 * a failure here, stops conversion and makes shouldTerminate() true; otherwise doneStreaming()
 * turns true after the last file.
 */
package org.galdevo.dr2.snapshot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool;
import org.galdevo.DRLogSegmentId;
import org.galdevo.PrivateVoltTableFactory;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Table;
import org.galdevo.dr2.InvocationBuffer;
import org.galdevo.dr2.ProducerDRState;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.sysprocs.saverestore.TableSaveFile;

public class SyncSnapshotStreamReader extends StreamingDRPartitionStreamReader {

    private static final VoltLogger log = new VoltLogger("DR");

    /**
     * Read from the DR_SNAPSHOT_MAX_MATERIALIZED_CHUNKS system property, default 2, and passed to
     * every TableSaveFile opened here.
     */
    static final int MAX_MATERIALIZED_CHUNKS = Integer.getInteger("DR_SNAPSHOT_MAX_MATERIALIZED_CHUNKS", 2);

    final ProducerDRState m_stateMachine;
    final CatalogMap<Table> m_tables;
    final AtomicBoolean m_dontWant;
    /**
     * Partition filter handed to TableSaveFile: null for the replicated queue, otherwise only this
     * reader's partition.
     */
    final Integer[] m_relevantPartition;

    Queue<File> m_snapshotFiles = null;
    DRLogSegmentId m_snapshotIds = null;
    byte[] m_mergedTrackerBytes = null;

    /**
     * Set only after every file was converted without the snapshot being abandoned.
     */
    volatile boolean m_isConversionFinished = false;

    /**
     * Added to by the streaming thread and read through getRowsConverted().
     */
    volatile long m_rowsConverted = 0;

    public SyncSnapshotStreamReader(byte consumerClusterId, int partitionId, long consumerCreationId,
            ProducerDRState stateMachine, CatalogMap<Table> tables, AtomicBoolean dontWant) {
        super(consumerClusterId, consumerCreationId, partitionId);
        m_relevantPartition = isReplicatedBufferQueue() ?
                null : new Integer[] { m_subscribeId.partitionId };
        m_stateMachine = stateMachine;
        m_tables = tables;
        m_dontWant = dontWant;
    }

    void initialize(Queue<File> snapshotFiles, DRLogSegmentId snapshotIds, byte[] mergedTrackerBytes)
    {
        // Called once, before startStreaming().
        assert m_snapshotFiles == null;
        m_snapshotFiles = snapshotFiles;
        m_snapshotIds = snapshotIds;
        m_mergedTrackerBytes = mergedTrackerBytes;
    }

    @Override
    protected void startStreaming()
    {
        super.startStreaming();

        // Make a copy so the original list is preserved
        m_snapshotFiles = new ArrayDeque<File>(m_snapshotFiles);

        File f;
        // Stops between files as soon as m_dontWant is set; convertTable also checks it between
        // chunks.
        while (!m_dontWant.get() && (f = m_snapshotFiles.poll()) != null) {
            TableSaveFileWrapper wrapper = null;
            try {
                wrapper = loadTableFile(f);
                convertTable(wrapper);
            }
            catch (Throwable e1) {
                e1.printStackTrace();
                log.error("Failed to convert sync snapshot for DR", e1);
                m_dontWant.set(true);
                m_stateMachine.breakAllReplication();
                break;
            }
            finally {
                // Closes the file even after a failure or an early stop.
                if (wrapper != null) {
                    wrapper.discard();
                }
            }
        }

        // An abandoned conversion deletes instead of finishing, so doneStreaming() stays false.
        if (m_dontWant.get()) {
            delete();
        }
        else {
            m_isConversionFinished = true;
        }
    }

    private void convertTable(TableSaveFileWrapper wrapper) throws Exception {
        if (wrapper.tsf.isReplicated() != isReplicatedBufferQueue()) {
            // Either a replicated table for a partitioned buffer queue or
            // a partitioned table for a replicated buffer queue.  In
            // either case, the table is not for the buffer queue we're
            // currently working on, so skip it.
            return;
        }
        TableSaveFile tsf = wrapper.tsf;
        final Table catTable = m_tables.get(tsf.getTableName());
        if (catTable == null) {
            throw new Exception(String.format("Unable to find target table \"%s\" " +
                                        "while converting snapshot for DR", tsf.getTableName()));
        }
        // Bytes reserved in front of each chunk for the invocation header, so the table bytes are
        // copied once and never moved.
        final int paddingSize = StoredProcedureInvocation.getLoadVoltTablesMagicSeriazlizedSize(
                catTable, !tsf.isReplicated());
        while (!m_dontWant.get() && tsf.hasMoreChunks()) {
            DBBPool.BBContainer tsfCont = tsf.getNextChunk();
            if (tsfCont == null) {
                break;
            }
            DBBPool.BBContainer cont = null;
            try {
                ByteBuffer chunk = null;
                int tableChunkSize = 0;
                try {
                    // Chunk layout: paddingSize bytes of header space, then the raw table bytes,
                    // with the limit set to the end of the table bytes.
                    tableChunkSize = tsfCont.b().remaining();
                    cont = InvocationBuffer.getAllocator()
                            .allocate(paddingSize + tableChunkSize);
                    chunk = cont.b();
                    chunk.position(paddingSize);
                    chunk.put(tsfCont.b());
                    chunk.limit(chunk.position());
                }
                finally {
                    // The source chunk is released as soon as it is copied, even if the copy
                    // fails.
                    tsfCont.discard();
                }
                tsfCont = null;
                chunk.position(paddingSize);
                // Views only the table bytes; an empty table releases the buffer and is not
                // enqueued.
                final VoltTable vt = PrivateVoltTableFactory.createVoltTableFromBuffer(chunk.slice(), true);
                if (vt.getRowCount() == 0) {
                    cont.discard();
                    continue;
                }

                // End of the row range this buffer covers: with 100 rows already queued and a
                // 50-row chunk, end is 150.
                final Long end = m_lastQueuedRow + vt.getRowCount();
                m_rowsConverted += vt.getRowCount();

                final StoredProcedureInvocation spi = new StoredProcedureInvocation();
                if (tsf.isReplicated()) {
                    spi.setProcName("@LoadVoltTableMP");
                    spi.setParams(tsf.getTableName(), null);
                }
                else {
                    spi.setProcName("@LoadVoltTableSP");
                    spi.setParams(m_subscribeId.partitionId, tsf.getTableName(), null);
                }
                // The header must fill the padding exactly, leaving four bytes for the table
                // length.
                assert paddingSize == spi.getSerializedSizeForOriginalVersion() + 4;

                chunk.position(0);
                spi.flattenToBufferForOriginalVersion(chunk);
                // After the header is written from position 0, the byte before the length field is
                // set to the VOLTTABLE type and the last four bytes to the table size, so the
                // table bytes already at paddingSize serve as the last parameter in place of null.
                chunk.put(paddingSize - 5, VoltType.VOLTTABLE.getValue());
                chunk.putInt(paddingSize - 4, tableChunkSize);
                chunk.position(0);
                enqueue(end, cont);
            }
            catch (Throwable t) {
                // Releases the pooled buffer on any failure before rethrowing.
                if (cont != null) {
                    cont.discard();
                }
                throw t;
            }
        }
    }

    abstract static class TableSaveFileWrapper {

        final TableSaveFile tsf;

        TableSaveFileWrapper(TableSaveFile tsf) {
            this.tsf = tsf;
        }

        abstract void discard();
    }

    /**
     * Returns a wrapper whose discard() closes the TableSaveFile and then the stream; if
     * construction throws an IOException, the stream is closed here and the exception rethrown.
     */
    protected TableSaveFileWrapper loadTableFile(File f) throws IOException {
        final FileInputStream fis = new FileInputStream(f);
        try {
            final TableSaveFile tsf = new TableSaveFile(
                    fis, MAX_MATERIALIZED_CHUNKS, m_relevantPartition);
            return new TableSaveFileWrapper(tsf) {
                @Override
                void discard() {
                    try {
                        tsf.close();
                    } catch (Exception e) {
                        log.error("Failed to close table file while converting snapshot for DR", e);
                    }
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            };
        }
        catch (IOException e) {
            try {
                fis.close();
            } catch (Exception ignoreIt) {
            }
            throw e;
        }
    }

    private boolean isReplicatedBufferQueue()
    {
        // 16383 is the partition id of the replicated (MP) buffer queue
        return m_subscribeId.partitionId == MpInitiator.MP_INIT_PID;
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
    protected DRLogSegmentId getProducerSnapshotInfo() {
        return m_snapshotIds;
    }

    @Override
    protected byte[] getSnapshotTrackers() {
        return m_mergedTrackerBytes;
    }

    @Override
    long getRowsConverted() {
        return m_rowsConverted;
    }
}
