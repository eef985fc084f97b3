/*
 * Holds one DR buffer: a fixed header (partition, start and end DR ids, end SP and MP unique ids,
 * type byte) followed by a payload whose form depends on the type. Instances come from three
 * places: parsing an existing ByteBuffer or container, writing a header and payload into a freshly
 * allocated container, or a metadata-only object used by InvocationBufferSerializer and for
 * printing. Invocation and end-of-snapshot payloads are Snappy-compressed and decoded on
 * CompressionService as futures, which invocation() and endOfSnapshotTrackers() wait on; events
 * are deserialized immediately. A reference count that starts at 1 controls when discard() frees
 * the backing container.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.base.Throwables;
import com.google_voltpatches.common.util.concurrent.Futures;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool.BBContainer;
import org.voltcore.utils.DeferredSerialization;
import org.galdevo.DRLogSegmentId;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.utils.AllocationStrategy;
import org.galdevo.utils.CompressionService;
import org.xerial.snappy.Snappy;

import sun.nio.ch.DirectBuffer;

public class InvocationBuffer {
    public enum Type {
        NORMAL,
        SNAPSHOT,
        END_OF_SNAPSHOT,
        EVENT
    }

    /**
     * 2048*1024 + 4*1024 = 2,101,248 bytes. It is also the buffer size given to the per-thread
     * allocator below.
     */
    public static final int DEFAULT_BUFFER_SIZE = 2048 * 1024 + (4 * 1024);

    static final int MAGIC_DR_TRANSACTION_PADDING = 78; // 28 + 50

    static final long UNSET_UNIQUE_ID = 0L;
    static final long UNSET_SP_HANDLE = 0L;

    /**
     * The number of bytes that serialize() skips for NORMAL and EVENT buffers. It equals
     * Long.BYTES, the width of the sp handle that serializeBuffer writes first when withSpHandle
     * is true.
     */
    static final int REMOTE_BYTEBUFFER_OFFSET = 8;

    /**
     * Shared by every instance but resolved per thread through get(), so allocate() and track()
     * always use the calling thread's allocator.
     */
    private static AllocationStrategy.AllocatorThreadLocal m_allocator = new AllocationStrategy.AllocatorThreadLocal(2, DEFAULT_BUFFER_SIZE);
    private final int m_partitionId;
    /**
     * Long.MIN_VALUE unless it was read from a disk-loaded buffer or passed in through a
     * serializer factory.
     */
    private final long m_lastCommittedSpHandle;
    private final long m_startDRId;
    private final long m_endDRId;
    private final long m_endSpUniqueId;
    private final long m_endMpUniqueId;
    private final Type m_type;
    /**
     * Holds a DREvent for EVENT, a Future of the decoded invocation for invocation buffers parsed
     * from a plain ByteBuffer, and a Future of the tracker bytes for END_OF_SNAPSHOT. Otherwise it
     * is whatever object the constructor was given, or null.
     */
    private final Object m_dataObject;
    /**
     * For parsed buffers this is the source limit. For built buffers it is the number of bytes
     * written. For metadata-only ones it is the size passed in.
     */
    private final int m_size;
    private final String m_sourceHost;
    /**
     * Null for buffers parsed from a plain ByteBuffer and for metadata-only instances. discard()
     * frees nothing in those cases.
     */
    private final BBContainer m_container;

    // 4 + 8 + 8 + 8 + 8 + 1 == 37 bytes total
    public static int metadataSize() {
        // Excludes the optional leading sp handle. The serializer adds that separately as
        // Long.BYTES in getSerializedSize.
        return   Integer.BYTES
               + Long.BYTES
               + Long.BYTES
               + Long.BYTES
               + Long.BYTES
               + 1;
    }

    public static AllocationStrategy.Allocator getAllocator() {
        return m_allocator.get();
    }

    private static final VoltLogger drLog = new VoltLogger("DR");

    /**
     * The creator holds the first reference. lock() can only move the count from 1 to 2, and each
     * discard() on a container-backed buffer decrements it; the container is freed at 0.
     */
    private final AtomicInteger m_refCount = new AtomicInteger(1);

    /**
     * When true, the parsing constructor read an 8-byte sp handle ahead of the header.
     */
    final boolean m_loadedFromDisk;

    public InvocationBuffer(ByteBuffer bb, String sourceHost) {
        // With no container, an invocation payload here gets a decompression future, so
        // invocation() works on the result.
        this(bb, null, sourceHost, false);
    }

    public InvocationBuffer(BBContainer cont, boolean loadedFromDisk) {
        // Because the container is non-null, NORMAL and SNAPSHOT payloads are not decoded here and
        // m_dataObject stays null for them.
        this(cont.b(), cont, null, loadedFromDisk);
    }

    private InvocationBuffer(ByteBuffer bb, BBContainer cont, String sourceHost, boolean loadedFromDisk) {
        m_container = cont;
        // The header is read with relative gets that advance the caller's position. The position
        // is saved here so it can be restored at the end.
        int startPos = bb.position();
        // We are assuming these ByteBuffers are dedicated to hold a single InvocationBuffer
        m_size = bb.limit();
        if (loadedFromDisk) {
            // Disk-loaded data carries the sp handle in front of the header, in the order
            // serializeBuffer writes it when withSpHandle is true.
            m_lastCommittedSpHandle = bb.getLong();
        } else {
            m_lastCommittedSpHandle = Long.MIN_VALUE;
        }
        m_partitionId = bb.getInt();
        m_startDRId = bb.getLong();
        m_endDRId = bb.getLong();
        m_endSpUniqueId = bb.getLong();
        m_endMpUniqueId = bb.getLong();
        // The type byte is an enum ordinal, written by serializeBuffer. A value above 3 makes
        // values()[...] throw ArrayIndexOutOfBoundsException.
        m_type = Type.values()[bb.get()];
        if (isEventBuffer()) {
            m_dataObject = DREvent.deserializeEvent(bb, sourceHost);
        } else if (isInvocationBuffer() && m_container == null) {
            // slice() starts at the payload, so the compressed bytes sit at index 0 of a view that
            // shares content with the caller's buffer. Because decoding runs later on another
            // thread, those bytes must stay unchanged until the future completes.
            m_dataObject = decompressionFuture(bb.slice());
        } else if (isEndOfSnapshotBuffer()) {
            m_dataObject = bbDecompressionFuture(bb.slice());
        } else {
            m_dataObject = null;
        }
        // reset the original buffer to not violate the semantic that we only change the position internally
        bb.position(startPos);
        m_sourceHost = sourceHost;
        m_loadedFromDisk = loadedFromDisk;
    }

    protected InvocationBuffer(int partitionId, long startDRId, long endDRId, long endSpUniqueId, long endMpUniqueId,
            Type type, Object dataObject, DeferredSerialization dataSerialization) {
        int dataSize = 0;
        if (dataSerialization != null) {
            try {
                // This is the size bound used for allocation, not the final size. For compressed
                // payloads it is Snappy's worst case.
                dataSize = dataSerialization.getSerializedSize();
            } catch (IOException e) {
                // propagate always throws, wrapping the IOException in a RuntimeException, so
                // construction stops before anything is allocated.
                Throwables.propagate(e);
            }
        }

        m_container = allocate(dataSize);
        m_lastCommittedSpHandle = Long.MIN_VALUE;
        m_partitionId = partitionId;
        m_startDRId = startDRId;
        m_endDRId = endDRId;
        m_endSpUniqueId = endSpUniqueId;
        m_endMpUniqueId = endMpUniqueId;
        m_type = type;
        ByteBuffer bb = m_container.b();
        // false means no sp handle is written, so the buffer starts directly with the partition
        // id.
        serializeBuffer(this, dataSerialization, bb, false);
        // This is read before flip(), while position still equals the number of bytes written.
        m_size = bb.position();
        m_allocator.get().track(m_size);
        // After flip the buffer reads from 0 to m_size.
        bb.flip();
        m_dataObject = dataObject;
        m_sourceHost = null;
        m_loadedFromDisk = false;
    }

    private InvocationBuffer(long spHandle, int partitionId, long startDRId, long endDRId,
            long endSpUniqueId, long endMpUniqueId, String sourceHost, int size, Type type, Object dataObject) {
        m_lastCommittedSpHandle = spHandle;
        m_partitionId = partitionId;
        m_startDRId = startDRId;
        m_endDRId = endDRId;
        m_endSpUniqueId = endSpUniqueId;
        m_endMpUniqueId = endMpUniqueId;
        m_type = type;
        m_dataObject = dataObject;
        m_sourceHost = sourceHost;
        m_size = size;
        m_container = null;
        m_loadedFromDisk = false;
    }

    public int partitionId() {
        return m_partitionId;
    }

    public long startDRId() {
        return m_startDRId;
    }

    public long endDRId() {
        return m_endDRId;
    }

    public long endSpUniqueId() {
        return m_endSpUniqueId;
    }

    public long endMpUniqueId() {
        return m_endMpUniqueId;
    }

    public long lastCommittedSpHandle() {
        return m_lastCommittedSpHandle;
    }

    public Type type() {
        return m_type;
    }

    public int size() {
        return m_size;
    }

    public String sourceHost() {
        return m_sourceHost;
    }

    @SuppressWarnings("unchecked")
    public StoredProcedureInvocation invocation() {
        // data resolves as a future
        Preconditions.checkState(isInvocationBuffer());
        Future<StoredProcedureInvocation> fut = (Future<StoredProcedureInvocation>) m_dataObject;
        StoredProcedureInvocation spi = null;
        try {
            // Blocks until the background decode finishes. A decompression or parse failure
            // surfaces here, wrapped with this buffer's description.
            spi = fut.get();
            return spi;
        } catch (Exception e) {
            throw new RuntimeException("Failed to decompress " + this, e);
        }
    }

    @SuppressWarnings("unchecked")
    public ByteBuffer endOfSnapshotTrackers() {
        // data resolves as a future
        Preconditions.checkState(isEndOfSnapshotBuffer());
        Future<ByteBuffer> fut = (Future<ByteBuffer>) m_dataObject;
        ByteBuffer bb = null;
        try {
            // Blocks on the background decompression of the tracker payload.
            bb = fut.get();
            return bb;
        } catch (Exception e) {
            throw new RuntimeException("Failed to decompress " + this, e);

        }
    }

    public DREvent event() {
        // data resolves to the object
        Preconditions.checkState(isEventBuffer());
        return (DREvent) m_dataObject;
    }

    public DRLogSegmentId endOfSnapshotIds() {
        Preconditions.checkState(isEndOfSnapshotBuffer());
        // Built from startDRId and the end unique ids; endDRId is not used.
        return new DRLogSegmentId(m_startDRId, m_endSpUniqueId, m_endMpUniqueId);
    }

    public boolean isInvocationBuffer() {
        // NORMAL and SNAPSHOT both carry compressed invocations, so both pass the precondition in
        // invocation().
        return m_type == Type.NORMAL || m_type == Type.SNAPSHOT;
    }

    public boolean isSnapshotSyncBuffer() {
        return m_type == Type.SNAPSHOT;
    }

    public boolean isEndOfSnapshotBuffer() {
        return m_type == Type.END_OF_SNAPSHOT;
    }

    public boolean isEventBuffer() {
        return m_type == Type.EVENT;
    }

    // get a duplicate buffer positioned at the data the consumer reads
    public ByteBuffer serialize() {
        // duplicate() shares the bytes but has its own position and limit, so callers can read
        // without moving the container's buffer. This requires a non-null container.
        ByteBuffer bb = m_container.b().duplicate();
        bb.position(consumerDataOffset());
        return bb;
    }

    public int consumerDataOffset() {
        // Returns 8 for NORMAL and EVENT, and 0 for SNAPSHOT and END_OF_SNAPSHOT.
        return m_type == Type.NORMAL || m_type == Type.EVENT
                ? REMOTE_BYTEBUFFER_OFFSET
                : 0;
    }

    public boolean lock() {
        // Succeeds only when the count is exactly 1. Example: created at 1, lock to 2, the first
        // discard leaves 1 and keeps the container, the second discard reaches 0 and frees it.
        return m_refCount.compareAndSet(1 , 2);
    }

    public void release() {
        discard();
    }

    public void release(final Queue<Runnable> taskQueue) {
        // Defers the release to whoever drains the queue, so the container is freed on that
        // thread.
        taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    public void discard() {
        // The null check short-circuits, so metadata-only and ByteBuffer-parsed buffers never
        // change their count.
        if (m_container != null && m_refCount.decrementAndGet() == 0) {
            m_container.discard();
            if (drLog.isDebugEnabled()) {
                drLog.debug("Removed IB from partition " + m_partitionId + ": " + toString());
            }
        } else {
            if (drLog.isDebugEnabled()) {
                drLog.debug("Failed to remove IB from partition " + m_partitionId + ": " + toString() +
                        (m_container == null ? " as m_container is null" : " as m_refCount is not zero"));
            }
        }
    }

    BBContainer getContainer() {
        return m_container;
    }

    public static InvocationBufferSerializer createInvocationBufferSerializer(
            int partitionId, long startDRId, long endDRId, long endSpUniqueId, long endMpUniqueId, BBContainer cont) {
        // Compresses the remaining bytes of cont when the serializer runs; the sp handle is fixed
        // at Long.MIN_VALUE.
        DeferredSerialization ds = new InvocationCompressionSerialization(cont);
        return new InvocationBufferSerializer(
                Long.MIN_VALUE, partitionId, startDRId, endDRId, endSpUniqueId, endMpUniqueId, Type.NORMAL, null, ds);
    }

    public static InvocationBufferSerializer createInvocationBufferSerializer(
            long lastCommittedSpHandle, int partitionId, long startDRId, long endDRId, long endSpUniqueId,
            long endMpUniqueId, BBContainer cont) {
        DeferredSerialization ds = new InvocationCompressionSerialization(cont);
        // The same as the previous factory, but the caller's sp handle is written ahead of the
        // header.
        return new InvocationBufferSerializer(
                lastCommittedSpHandle, partitionId, startDRId, endDRId, endSpUniqueId, endMpUniqueId, Type.NORMAL, null, ds);
    }

    // creates a buffer intended for sending over DR inline with invocation streams, therefore
    // seqNums are give the drIds at the start and end of the segment
    public static InvocationBufferSerializer createInbandEventBufferSerializer(
            int partitionId, long startDRId, long endDRId, long endSpUniqueId, long endMpUniqueId,
            DREvent event) {
        // The event acts both as the data object, so event() can return it, and as the payload
        // serialization.
        return new InvocationBufferSerializer(
                Long.MIN_VALUE, partitionId, startDRId, endDRId, endSpUniqueId, endMpUniqueId,
                Type.EVENT, event, event);
    }

    // creates a buffer intended for internal tracker updating so segment info is ignored
    public static InvocationBufferSerializer createEventBufferSerializer(int partitionId, DREvent event) {
        return new InvocationBufferSerializer(
                Long.MIN_VALUE,
                partitionId,
                Long.MAX_VALUE,
                Long.MAX_VALUE,
                Long.MIN_VALUE,
                Long.MIN_VALUE,
                Type.EVENT, event, event);
    }

    // used to create a fake InvocationBuffer for pending requests, all parameters are only
    // for printing purposes
    public static InvocationBuffer createTemporaryInvocationBuffer(
            int partitionId, long startDRId, long endDRId, long endSpUniqueId, long endMpUniqueId,
            String sourceHost,
            int size,
            StoredProcedureInvocation spi)
    {
        // An already-completed future, so invocation() returns spi without any decompression.
        return new InvocationBuffer(
                Long.MIN_VALUE, partitionId, startDRId, endDRId, endSpUniqueId, endMpUniqueId, sourceHost, size, Type.NORMAL,
                Futures.<StoredProcedureInvocation> immediateFuture(spi));
    }

    @Override
    public String toString() {
        // DR ids are printed through DRLogSegmentId helpers, except for SNAPSHOT, which prints the
        // raw start and end values labelled as rows.
        switch (m_type) {
            case END_OF_SNAPSHOT:
                return String.format(
                        "SNAPSHOT (END) IB p=%d, lastSeqNum=%d, lastSpUniqueId=%s, lastMpUniqueId=%s",
                        m_partitionId,
                        DRLogSegmentId.getSentinelOrSeqNumFromDRId(m_startDRId),
                        UniqueIdGenerator.toShortString(m_endSpUniqueId),
                        UniqueIdGenerator.toShortString(m_endMpUniqueId));
            case EVENT:
                // For EVENT buffers m_dataObject is always cast to DREvent here.
                if (((DREvent) m_dataObject).m_type == ExecutionEngine.EventType.POISON_PILL) {
                    // should be no other buffer info for poison pill
                    return String.format("EVENT IB p=%d, type=%s", m_partitionId, ((DREvent) m_dataObject).m_type);
                } else {
                    return String.format("EVENT IB cluster=%d, p=%d, type=%s, start=%d, end=%d, spUnique=%s, mpUnique=%s",
                            DRLogSegmentId.getClusterIdFromDRId(m_startDRId),
                            m_partitionId,
                            ((DREvent) m_dataObject).m_type,
                            DRLogSegmentId.getSentinelOrSeqNumFromDRId(m_startDRId),
                            DRLogSegmentId.getSentinelOrSeqNumFromDRId(m_endDRId),
                            UniqueIdGenerator.toShortString(m_endSpUniqueId),
                            UniqueIdGenerator.toShortString(m_endMpUniqueId));
                }
            case SNAPSHOT:
                return String.format("SNAPSHOT IB p=%d, startRow=%d, endRow=%d", m_partitionId, m_startDRId, m_endDRId);
            case NORMAL:
            default:
                return String.format("NORMAL IB cluster=%d, p=%d, start=%d, end=%d, spUnique=%s, mpUnique=%s",
                        DRLogSegmentId.getClusterIdFromDRId(m_startDRId),
                        m_partitionId,
                        DRLogSegmentId.getSentinelOrSeqNumFromDRId(m_startDRId),
                        DRLogSegmentId.getSentinelOrSeqNumFromDRId(m_endDRId),
                        UniqueIdGenerator.toShortString(m_endSpUniqueId),
                        UniqueIdGenerator.toShortString(m_endMpUniqueId));
        }
    }

    /**
     * Writes the sp handle, the header and the payload in one pass into a buffer the caller
     * supplies. The field order matches what the loadedFromDisk constructor reads back.
     */
    public static class InvocationBufferSerializer implements DeferredSerialization {
        private final InvocationBuffer m_metadataBuffer;
        private final DeferredSerialization m_dataSerialization;

        private InvocationBufferSerializer(long spHandle, int partitionId, long startDRId, long endDRId, long endSpUniqueId, long endMpUniqueId,
                Type type, Object dataObject, DeferredSerialization dataSerialization) {

            m_metadataBuffer = new InvocationBuffer(
                    spHandle, partitionId, startDRId, endDRId, endSpUniqueId, endMpUniqueId, null, 0, type, dataObject);
            m_dataSerialization = dataSerialization;
        }

        @Override
        public void serialize(ByteBuffer buf) throws IOException {
            serializeBuffer(m_metadataBuffer, m_dataSerialization, buf, true);
        }

        @Override
        public void cancel() {
            // For compressed invocations this frees the source container without writing anything.
            m_dataSerialization.cancel();
        }

        @Override
        public int getSerializedSize() throws IOException {
            // Example: a payload bound of 1000 gives 37 + 1000 + 8 = 1045 bytes.
            return metadataSize() + m_dataSerialization.getSerializedSize() + Long.BYTES;
        }

        public InvocationBuffer metadata() {
            return m_metadataBuffer;
        }

        @Override
        public String toString() {
            return m_metadataBuffer.toString();
        }
    }

    /**
     * Compresses a direct source container straight into a direct output buffer with Snappy, using
     * native addresses. The source is discarded at most once, after serialize or cancel, guarded
     * by m_discarded.
     */
    protected static class InvocationCompressionSerialization implements DeferredSerialization {
        private final BBContainer m_cont;
        private boolean m_discarded = false;

        public InvocationCompressionSerialization(BBContainer cont) {
            assert(cont.b().isDirect());
            m_cont = cont;
        }

        @Override
        public void serialize(ByteBuffer buf) throws IOException {
            assert(buf.isDirect());
            // The raw addresses point at the source's current position and the output's current
            // position. Snappy therefore reads only the remaining bytes and appends after any
            // header already written.
            long sourceAddr = m_cont.address() + m_cont.b().position();
            int length = m_cont.b().remaining();
            long destAddr = ((DirectBuffer)buf).address() + buf.position();
            int bytesWritten = (int)Snappy.rawCompress(sourceAddr, length, destAddr);
            // rawCompress returns the compressed length, so the position is advanced by hand past
            // the bytes written through the raw address.
            buf.position(buf.position() + bytesWritten);
            // The source is freed as soon as it is compressed. m_discarded then turns a later
            // cancel() into a no-op.
            discard();
        }

        @Override
        public void cancel() {
            discard();
        }

        @Override
        public int getSerializedSize() throws IOException {
            // Snappy cannot bail out of compression early if it runs out of room, so the
            // output buffer is sized for the worst case ahead of time. This assumes
            // remaining==length.
            return CompressionService.maxCompressedLength(m_cont.b().remaining());
        }

        private void discard() {
            if (!m_discarded) {
                m_cont.discard();
                m_discarded = true;
            }
        }
    }

    /**
     * Layout: an optional 8-byte sp handle, then 4-byte partition, four 8-byte ids, a 1-byte type
     * ordinal, and finally the payload.
     */
    private static void serializeBuffer(InvocationBuffer metadataBuffer, DeferredSerialization dataSerialization, ByteBuffer output, boolean withSpHandle) {
        if (withSpHandle) {
            output.putLong(metadataBuffer.lastCommittedSpHandle());
        }
        output.putInt(metadataBuffer.partitionId());
        output.putLong(metadataBuffer.startDRId());
        output.putLong(metadataBuffer.endDRId());
        output.putLong(metadataBuffer.endSpUniqueId());
        output.putLong(metadataBuffer.endMpUniqueId());
        output.put((byte) metadataBuffer.type().ordinal());
        if (dataSerialization != null) {
            try {
                dataSerialization.serialize(output);
            } catch (IOException e) {
                // propagate always throws, so a failed payload write aborts the caller.
                Throwables.propagate(e);
            }
        }
    }

    private static BBContainer allocate(int sizeHint) {
        // Example: a payload bound of 1000 requests 37 + 1000 = 1037 bytes. No sp handle space is
        // reserved, because the only caller writes without one.
        int minSize = metadataSize() + sizeHint;
        return m_allocator.get().allocate(minSize);
    }

    private static ByteBuffer decompressBuffer(ByteBuffer bb) throws Exception {
        byte [] decompressedBytes;
        if (bb.isDirect()) {
            // The direct path rewinds to 0, which for the payload slice made in the constructor is
            // the start of the compressed data.
            bb.position(0);
            decompressedBytes = CompressionService.decompressBuffer(bb);
        } else {
            byte [] input = bb.array();
            // The heap path reads from arrayOffset to the end of the whole backing array. Example:
            // a 100-byte array whose slice starts at offset 45 gives 55 compressed bytes.
            int compressedLength = input.length - bb.arrayOffset();
            int uncompressedLength = Snappy.uncompressedLength(
                    input, bb.arrayOffset(), compressedLength);
            decompressedBytes = new byte[uncompressedLength];
            Snappy.uncompress(input, bb.arrayOffset(), compressedLength, decompressedBytes, 0);
        }
        // The result is a new heap buffer at position 0 covering exactly the uncompressed length.
        return ByteBuffer.wrap(decompressedBytes);

    }
    private static Future<ByteBuffer> bbDecompressionFuture(final ByteBuffer bb) {
        // Returns immediately; the future completes when CompressionService runs the
        // decompression.
        return CompressionService.submitCompressionTask(new Callable<ByteBuffer>() {

            @Override
            public ByteBuffer call() throws Exception {
                return decompressBuffer(bb);
            }});
    }
    private static Future<StoredProcedureInvocation> decompressionFuture(final ByteBuffer bb) {
        return CompressionService.submitCompressionTask(new Callable<StoredProcedureInvocation>() {
            @Override
            public StoredProcedureInvocation call() throws Exception {
                ByteBuffer decompressedBuffer = decompressBuffer(bb);
                StoredProcedureInvocation spi = new StoredProcedureInvocation();
                // The invocation is parsed from the decompressed bytes inside the same background
                // task, so a parse error also surfaces through the future.
                spi.initFromBuffer(decompressedBuffer);
                return spi;
            }
        });
    }
}
