/*
 * Stores export stream blocks for one stream partition in a persistent binary deque, whose extra
 * header carries the row schema and generation ids. Producers append blocks with offer or through
 * the gap writer, and consumers read through E3StreamBlockQueueReader cursors opened with
 * openForRead, all sharing m_persistentDeque. Truncation and stale-block deletion close the deque
 * and rebuild it through constructPBD, and truncateToSequenceNumber asserts that no cursors are
 * open. Each stored block starts with a little-endian header of start sequence number, committed
 * sequence number, tuple count and unique id, followed by length-prefixed rows.
 */
package org.galdevo.e3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool;
import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.Table;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.exportclient.PersistedMetadataSerializer;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.BinaryDequeGapWriter;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PersistentBinaryDeque;
import org.galdevo.utils.VoltFile;

public class E3StreamBlockQueue {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    public static final int EXPORT_BUFFER_VERSION = 1;
    public static final String EXPORT_DISABLE_COMPRESSION_OPTION = "EXPORT_DISABLE_COMPRESSION";
    /**
     * Read once, when the class loads, from the JVM system property of that name; when it is true,
     * constructPBD builds the deque without compression.
     */
    private static final boolean DISABLE_COMPRESSION =
            Boolean.getBoolean(EXPORT_DISABLE_COMPRESSION_OPTION);

    /**
     * Replaced, not just mutated, by constructPBD after truncation and stale-block cleanup, so
     * readers opened earlier hold the previous instance until they are reset.
     */
    private BinaryDeque<PersistedMetadata> m_persistentDeque;

    private final String m_nonce;

    private final String m_path;

    private final String m_streamName;
    private final int m_partitionId;
    private final boolean m_isTopic;

    /**
     * Written into the deque metadata as the initial generation and handed to each new reader;
     * deleteStaleBlocks overwrites it when it is given a different generation.
     */
    private long m_initialGenerationId;

    public E3StreamBlockQueue(String path, String nonce, String streamName, int partitionId, long genId)
            throws IOException {
        // Keeps any existing data and treats the stream as a non-topic.
        this(path, nonce, streamName, partitionId, genId, false, false);
    }

    public E3StreamBlockQueue(String path, String nonce, String streamName, int partitionId,
            long genId, boolean create, boolean isTopic)
            throws IOException {
        m_path = path;
        m_nonce = nonce;
        m_streamName = streamName;
        m_partitionId = partitionId;
        m_initialGenerationId = genId;
        m_isTopic = isTopic;

        // Must run after every field is set, because constructPBD reads the stream name,
        // partition, path, nonce, topic flag and initial generation.
        constructPBD(genId, create);
    }

    public void setUpDeferredDeleter(Executor deferredDeleter) {
        m_persistentDeque.registerDeferredDeleter(deferredDeleter);
    }

    public synchronized void offer(StreamBlock streamBlock) throws IOException {
        m_persistentDeque.offer(streamBlock.asBBContainer(), streamBlock.startSequenceNumber(),
                                streamBlock.lastSequenceNumber(),
                                streamBlock.getTimestampMs());
    }

    public synchronized long getFirstSeqNo() throws IOException {
        return m_persistentDeque.getFirstId();
    }

    public synchronized long getFirstSeqNoTimestamp() throws IOException {
        // Opens a separate cursor for this probe, passing true as the transient flag; the finally
        // block releases the entry and closes that cursor on every path, including the empty case
        // that returns 0.
        BinaryDequeReader<PersistedMetadata> reader = m_persistentDeque.openForRead("seqno-ts-reader", true);
        BinaryDequeReader.Entry<PersistedMetadata> entry = null;
        try {
            entry = reader.pollEntry(PersistentBinaryDeque.UNSAFE_CONTAINER_FACTORY);
            if (entry != null) {
                ByteBuffer b = entry.getData();
                // Header fields are little-endian, matching the truncator and scanner below.
                b.order(ByteOrder.LITTLE_ENDIAN);
                // The unique id follows the 20-byte block header prefix
                return UniqueIdGenerator.getTimestampFromUniqueId(b.getLong(20)) * 1000L;
            }
            return 0L;
        } finally {
            if (entry != null) {
                entry.release();
            }
            m_persistentDeque.closeCursor("seqno-ts-reader");
        }
    }

    public synchronized long getBytesOnDisk() throws IOException {
        // The pair's second element is the byte size, boxed as a Long.
        return (Long)m_persistentDeque.getBufferCountAndSize().getSecond();
    }

    /*
     * This will change the schema
     */
    public synchronized void updateSchema(PersistedMetadata metadata) throws IOException {
        m_persistentDeque.updateExtraHeader(metadata);
    }

    public long getRetentionDeletionPoint() {
        return m_persistentDeque.getRetentionDeletionPoint();
    }

    public synchronized E3StreamBlockQueueReader openForRead(String readerId) throws IOException {
        return openForRead(readerId, false);
    }

    public synchronized E3StreamBlockQueueReader openForRead(String readerId, boolean isTransient) throws IOException {
        // Each reader gets the generation id in force when it is opened, so later changes made by
        // deleteStaleBlocks do not reach readers that are already open.
        E3StreamBlockQueueReader reader = new E3StreamBlockQueueReader(readerId, m_initialGenerationId, m_persistentDeque, isTransient);
        if (exportLog.isTraceEnabled()) {
            String strTransient = isTransient ? "transient" : "";
            exportLog.trace("Opened " + strTransient + " E3StreamBlockQueueReader " + readerId);
        }
        return reader;
    }

    public void setRetentionPolicy(BinaryDeque.RetentionPolicyType policyType, Object... params) {
        m_persistentDeque.setRetentionPolicy(policyType, params);
    }

    public void startRetentionPolicyEnforcement() {
        m_persistentDeque.startRetentionPolicyEnforcement();
    }

    public void stopRetentionPolicyEnforcement() {
        m_persistentDeque.stopRetentionPolicyEnforcement();
    }

    public boolean isRetentionPolicyEnforced() {
        return m_persistentDeque.isRetentionPolicyEnforced();
    }

    public synchronized void sync() throws IOException {
        m_persistentDeque.sync();
    }

    public synchronized void close() throws IOException {
        // Flushes pending writes before the deque is closed.
        sync();
        m_persistentDeque.close();
    }

    public synchronized void closeAndDelete() throws IOException {
        m_persistentDeque.closeAndDelete();
    }

    public synchronized void truncateToSequenceNumber(final long truncationSeqNo)
            throws IOException {
        // All cursors must be closed first; this check runs only when assertions are enabled.
        assert(m_persistentDeque.countCursors() == 0) : m_nonce + " PBD is being truncated with open readers";
        // The parser decides for each block whether to drop it, keep it, or cut it short. Example
        // with truncationSeqNo 102: a block starting at 105 is dropped whole; a block 90..99 is
        // kept, with last sequence 99; a block 100..104 is cut after three rows, its tuple count
        // is rewritten to 3 and its last sequence is reported as 102.
        m_persistentDeque.parseAndTruncate(new BinaryDeque.BinaryDequeTruncator() {
            @Override
            public BinaryDeque.TruncatorResponse parse(DBBPool.BBContainer bbc) {
                //See if the stream block should be erased from the beginning and provide the position and if the search should continue
                final ByteBuffer b = bbc.b();
                final ByteOrder endianness = b.order();
                b.order(ByteOrder.LITTLE_ENDIAN); //For the trailer
                try {
                    final long startSequenceNumber = b.getLong();
                    // The whole block lies past the truncation point.
                    if (startSequenceNumber > truncationSeqNo) {
                        return PersistentBinaryDeque.fullTruncateResponse();
                    }

                    b.getLong();//Skip the committed sequence number
                    // The position of the tuple count is kept so the count can be overwritten when
                    // the block is cut.
                    final int tupleCountPos = b.position();
                    final int tupleCount = b.getInt();
                    final long lastSequenceNumber = startSequenceNumber + tupleCount - 1;

                    if (lastSequenceNumber <= truncationSeqNo) {
                        return new BinaryDeque.TruncatorResponse(BinaryDeque.TruncatorResponse.Status.NO_TRUNCATE, lastSequenceNumber);
                    }

                    b.getLong();//Skip the unique id
                    int offset = 0;
                    // Walks the length-prefixed rows; offset counts the rows kept so far, so
                    // startSequenceNumber + offset is the sequence number of the row at the
                    // current position.
                    while (b.hasRemaining()) {
                        if (startSequenceNumber + offset > truncationSeqNo) {
                            // Limits the buffer to the end of the kept rows, patches the stored
                            // tuple count, and rewinds so the shortened block is written from its
                            // start.
                            b.limit(b.position());
                            b.putInt(tupleCountPos, offset);
                            b.position(0);

                            return new PersistentBinaryDeque.ByteBufferTruncatorResponse(b, startSequenceNumber + offset - 1);
                        }

                        offset++;

                        // Rows are not validated here
                        final int rowLength = b.getInt();
                        b.position(b.position() + rowLength);
                    }
                    //Shouldn't be able to come here
                    return new BinaryDeque.TruncatorResponse(BinaryDeque.TruncatorResponse.Status.NO_TRUNCATE, lastSequenceNumber);
                } finally {
                    // Restores the caller's byte order on every exit, including the early returns.
                    b.order(endianness);
                }
            }
        });
        // The deque is rebuilt after truncation, with the catalog's current generation id as the
        // second generation in its metadata, while m_initialGenerationId is kept.
        m_persistentDeque.close();
        CatalogContext catalogContext = GaldeVo.instance().getCatalogContext();
        constructPBD(catalogContext.m_genId, false);
    }

    /**
     * Reads only each block's header and records its sequence range, so sequence numbers missing
     * between blocks stay out of the tracker's ranges.
     */
    public synchronized ExportSequenceNumberTracker scanForGap() throws IOException {
        final ExportSequenceNumberTracker tracker = new ExportSequenceNumberTracker();
        m_persistentDeque.scanEntries(new BinaryDeque.BinaryDequeScanner() {
            @Override
            public long scan(DBBPool.BBContainer bbc) {
                final ByteBuffer b = bbc.b();
                final ByteOrder endianness = b.order();
                b.order(ByteOrder.LITTLE_ENDIAN); //For trailer values
                final long startSequenceNumber = b.getLong();
                b.getLong();//Skip the committed sequence number
                final int tupleCount = b.getInt();
                // Example: start 50 with 10 tuples gives the range 50..59, and 59 is also returned
                // to the scanner.
                final long endSequenceNumber = startSequenceNumber + tupleCount - 1;
                b.order(endianness);
                tracker.addRange(startSequenceNumber, endSequenceNumber);
                return endSequenceNumber;
            }
        });
        return tracker;
    }

    /**
     * Delete all blocks up to and including the given entryId
     *
     * @throws IOException
     */
    public void deleteToEntryId(long entryId) throws IOException {
        m_persistentDeque.deleteSegmentsToEntryId(entryId);
    }

    /**
     * Delete all blocks from older topology
     * @param generationId current topology id
     * @return true if any block is deleted
     * @throws IOException
     */
    public synchronized boolean deleteStaleBlocks(long generationId) throws IOException {
        boolean didCleanup = m_persistentDeque.deletePBDSegment(new BinaryDeque.BinaryDequeValidator<PersistedMetadata>() {
            @Override
            public boolean isStale(PersistedMetadata metadata) {
                assert(metadata != null);
                ExportRowSchema schema = metadata.getSchema();
                // A segment is stale when the initial generation recorded in its schema is older
                // than the given one; equal or newer generations are kept. Example: generationId 7
                // deletes segments tagged 5 or 6 and keeps those tagged 7.
                boolean fromOlderGeneration = schema.initialGenerationId < generationId;
                if (exportLog.isDebugEnabled() && fromOlderGeneration) {
                    exportLog.debug("Delete PBD segments of "
                            + schema.tableName + "_" + schema.partitionId + " from older generation " + schema.initialGenerationId);
                }
                return fromOlderGeneration;
            }
        });

        // The new generation is recorded even when no segment was deleted, so later readers and
        // getGenerationIdCreated see it.
        if (generationId != m_initialGenerationId) {
            m_initialGenerationId = generationId;
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Update created generation id of " + m_nonce + " to " + generationId);
            }
        }

        // After a deletion, the deque is synced, closed and rebuilt, and its metadata carries the
        // updated m_initialGenerationId and the catalog's current generation id.
        if (didCleanup) {
            close();
            CatalogContext catalogContext = GaldeVo.instance().getCatalogContext();
            constructPBD(catalogContext.m_genId, false);
        }
        return didCleanup;
    }

    public long getGenerationIdCreated() {
        return m_initialGenerationId;
    }

    /**
     * Package-private; returns a writer that offers blocks through the deque's gap writer and
     * forwards metadata to its gap header, and closing the writer closes that gap writer.
     */
    E3GapWriter openGapWriter() throws IOException {
        return new E3GapWriter() {
            // Opened once, when the anonymous writer is created.
            private final BinaryDequeGapWriter<PersistedMetadata> m_gapWriter =
                m_persistentDeque.openGapWriter();

            @Override
            public void updateMetadata(PersistedMetadata metadata) throws IOException {
                m_gapWriter.updateGapHeader(metadata);
            }

            @Override
            public void offer(StreamBlock block) throws IOException {
                m_gapWriter.offer(block.asBBContainer(), block.startSequenceNumber(),
                        block.lastSequenceNumber(), block.getTimestampMs());
            }

            @Override
            public void close() throws IOException {
                m_gapWriter.close();
            }
        };
    }

    private void constructPBD(long genId, boolean create) throws IOException {
        // The stream table is looked up by name in the current catalog; its definition, the
        // partition and both generation ids go into the initial extra header.
        Table streamTable = GaldeVo.instance().getCatalogContext().database.getTables().get(m_streamName);
        PersistedMetadata metadata = new PersistedMetadata(streamTable, m_partitionId, m_initialGenerationId, genId);
        PersistedMetadataSerializer serializer = new PersistedMetadataSerializer();

        // When create is true, the builder discards existing deque contents; topics set
        // noPurgeOnCursorClose.
        m_persistentDeque = PersistentBinaryDeque
                .builder(m_nonce, new VoltFile(m_path), exportLog)
                .initialExtraHeader(metadata, serializer)
                .compression(!DISABLE_COMPRESSION)
                .deleteExisting(create)
                .noPurgeOnCursorClose(m_isTopic)
                .requiresId(true)
                .build();
    }

}
