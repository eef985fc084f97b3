// Stands in for the host server's persistent binary deque. Segment files <nonce>_<id>.pbd in one
// folder; each starts with its extra header ([int length][bytes] through the serializer), then
// entries [long startId][long endId][long timestamp][int length][int CRC32C][bytes]. The entries
// are also kept in memory, ordered by id. A new segment starts at each header change, for each gap
// writer and once the one being written holds 64 entries or 64 MB. A segment other than the last
// one and those being written is deleted once every non-transient cursor has released all its
// entries. Existing segments of the nonce are adopted when the deque is built; scanning checks
// each entry's CRC. Compression is not done.
package org.galdevo.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32C;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.DBBPool.BBContainer;
import org.voltcore.utils.DeferredSerialization;
import org.voltcore.utils.Pair;

/**
 * Keeps every entry in memory, keyed by start id, with a link to the segment whose file it was
 * appended to, so reads, scans and truncation work from memory and the files are only appended to,
 * rewritten or deleted. Plain offers and gap writes go through add, and a cursor's release or
 * skipPast and closing a cursor call purge. purge finds the lowest safe point of the non-transient
 * cursors and hands the released segments to the deferred deleter, which runs each deletion at
 * once unless another executor is registered. parseAndTruncate rebuilds every segment file from
 * memory through rewrite, and once started, the retention task runs each second and removes the
 * oldest entries through deleteSegmentsToEntryId. All shared state is guarded by the deque's
 * monitor, which the cursors and gap writers also take.
 */
public class PersistentBinaryDeque<M> implements BinaryDeque<M> {
    private static final int ENTRY_HEADER_SIZE = 32;
    /** A segment takes at most this many entries or bytes before the next one is started. */
    static final int SEGMENT_MAX_ENTRIES = 64;
    static final long SEGMENT_MAX_BYTES = 64L * 1024 * 1024;

    public static final BinaryDequeReader.OutputContainerFactory UNSAFE_CONTAINER_FACTORY =
            DBBPool::allocateUnsafeByteBuffer;

    public static TruncatorResponse fullTruncateResponse() {
        return new TruncatorResponse(TruncatorResponse.Status.FULL_TRUNCATE, -1);
    }

    /** Replaces the entry with what the serialization writes (its ids kept), and drops every entry
     *  after it. */
    public static class DeferredSerializationTruncatorResponse extends TruncatorResponse {
        public interface Callback {
            void bytesWritten(int bytes);
        }

        private final DeferredSerialization m_ds;
        private final Callback m_callback;

        public DeferredSerializationTruncatorResponse(DeferredSerialization ds, Callback callback) {
            super(Status.PARTIAL_TRUNCATE, -1);
            m_ds = ds;
            m_callback = callback;
        }

        @Override
        public ByteBuffer truncated() throws IOException {
            ByteBuffer bytes = ByteBuffer.wrap(serialize(m_ds));
            m_callback.bytesWritten(bytes.remaining());
            return bytes;
        }
    }

    /** What the serialization writes into a buffer of getSerializedSize() bytes. */
    private static byte[] serialize(DeferredSerialization ds) throws IOException {
        BBContainer cont = DBBPool.allocateDirect(ds.getSerializedSize());
        try {
            ds.serialize(cont.b());
            cont.b().flip();
            byte[] bytes = new byte[cont.b().remaining()];
            cont.b().get(bytes);
            return bytes;
        } finally {
            cont.discard();
        }
    }

    private static int crc(byte[] data) {
        CRC32C crc = new CRC32C();
        crc.update(data);
        return (int) crc.getValue();
    }

    public static class ByteBufferTruncatorResponse extends TruncatorResponse {
        private final ByteBuffer m_retain;

        public ByteBufferTruncatorResponse(ByteBuffer retain, long rowId) {
            super(Status.PARTIAL_TRUNCATE, rowId);
            m_retain = retain;
        }

        @Override
        public ByteBuffer truncated() {
            return m_retain;
        }
    }

    public static void setupRetentionPolicyMgr(int numThreads) {
        RetentionPolicyMgr.configure(numThreads);
    }

    public static <M> Builder<M> builder(String nonce, File path, VoltLogger logger) {
        return new Builder<>(nonce, path, logger);
    }

    public static class Builder<M> {
        private final String m_nonce;
        private final File m_path;
        private final VoltLogger m_log;
        private M m_header;
        private BinaryDequeSerializer<M> m_serializer;
        private boolean m_deleteExisting;
        private boolean m_noPurgeOnCursorClose;

        Builder(String nonce, File path, VoltLogger logger) {
            m_nonce = nonce;
            m_path = path;
            m_log = logger;
        }

        @SuppressWarnings("unchecked")
        public <N> Builder<N> initialExtraHeader(N header, BinaryDequeSerializer<N> serializer) {
            Builder<N> b = (Builder<N>) this;
            b.m_header = header;
            b.m_serializer = serializer;
            return b;
        }

        public Builder<M> compression(boolean enable) { return this; }

        public Builder<M> deleteExisting(boolean delete) { m_deleteExisting = delete; return this; }

        public Builder<M> noPurgeOnCursorClose(boolean noPurge) { m_noPurgeOnCursorClose = noPurge; return this; }

        /** Every offer gives ids here. */
        public Builder<M> requiresId(boolean requiresId) { return this; }

        public PersistentBinaryDeque<M> build() throws IOException {
            return new PersistentBinaryDeque<>(this);
        }
    }

    private final class Segment {
        final long m_id;
        final File m_file;
        final M m_header;
        final byte[] m_headerBytes;
        int m_live;
        /** Entries and bytes written into the file. */
        int m_written;
        long m_bytes;
        DataOutputStream m_out;

        Segment(long id, M header) throws IOException {
            m_id = id;
            m_file = new File(m_path, PbdSegmentName.createName(m_nonce, id));
            m_header = header;
            m_headerBytes = header == null ? new byte[0] : m_serializer.toBytes(header);
        }

        void append(Ent e) throws IOException {
            if (m_out == null) {
                boolean exists = m_file.exists();
                m_out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_file, true)));
                if (!exists) {
                    m_out.writeInt(m_headerBytes.length);
                    m_out.write(m_headerBytes);
                }
            }
            m_out.writeLong(e.m_startId);
            m_out.writeLong(e.m_endId);
            m_out.writeLong(e.m_timestamp);
            m_out.writeInt(e.m_data.length);
            m_out.writeInt(e.m_crc);
            m_out.write(e.m_data);
            m_written++;
            m_bytes += ENTRY_HEADER_SIZE + e.m_data.length;
        }

        void closeOut() throws IOException {
            if (m_out != null) {
                m_out.close();
                m_out = null;
            }
        }
    }

    private final class Ent {
        final long m_startId;
        final long m_endId;
        final long m_timestamp;
        byte[] m_data;
        /** The CRC32C of the data as written. */
        final int m_crc;
        final Segment m_segment;

        Ent(long startId, long endId, long timestamp, byte[] data, Segment segment) {
            this(startId, endId, timestamp, data, crc(data), segment);
        }

        Ent(long startId, long endId, long timestamp, byte[] data, int crc, Segment segment) {
            m_startId = startId;
            m_endId = endId;
            m_timestamp = timestamp;
            m_data = data;
            m_crc = crc;
            m_segment = segment;
        }
    }

    private final class Cursor implements BinaryDequeReader<M> {
        final String m_id;
        final boolean m_transient;
        /** Start id of the last entry handed out; entries above it are unread. */
        long m_readPos = Long.MIN_VALUE;
        /** Entries handed out and not released yet. */
        final TreeSet<Long> m_outstanding = new TreeSet<>();

        Cursor(String id, boolean isTransient) {
            m_id = id;
            m_transient = isTransient;
        }

        /** Every entry below this id was read and released. */
        long safePoint() {
            return m_outstanding.isEmpty() ? (m_readPos == Long.MIN_VALUE ? Long.MIN_VALUE : m_readPos + 1) : m_outstanding.first();
        }

        @Override
        public Entry<M> pollEntry(OutputContainerFactory factory) throws IOException {
            synchronized (PersistentBinaryDeque.this) {
                Map.Entry<Long, Ent> next = m_entries.higherEntry(m_readPos);
                if (next == null) {
                    return null;
                }
                Ent e = next.getValue();
                m_readPos = e.m_startId;
                m_outstanding.add(e.m_startId);
                BBContainer c = factory.getContainer(e.m_data.length);
                c.b().clear();
                c.b().put(e.m_data).flip();
                final M header = e.m_segment.m_header;
                return new Entry<M>() {
                    private boolean m_done;

                    @Override public M getExtraHeader() { return header; }

                    @Override public ByteBuffer getData() { return c.b(); }

                    @Override
                    public void release() {
                        synchronized (PersistentBinaryDeque.this) {
                            m_outstanding.remove(e.m_startId);
                            purge();
                        }
                        free();
                    }

                    @Override
                    public void free() {
                        if (!m_done) {
                            m_done = true;
                            c.discard();
                        }
                    }
                };
            }
        }

        @Override
        public BBContainer poll(OutputContainerFactory factory) throws IOException {
            final Entry<M> entry = pollEntry(factory);
            if (entry == null) {
                return null;
            }
            return new BBContainer(entry.getData()) {
                @Override
                public void discard() {
                    super.discard();
                    entry.release();
                }
            };
        }

        @Override
        public boolean isEmpty() {
            synchronized (PersistentBinaryDeque.this) {
                return m_entries.higherKey(m_readPos) == null;
            }
        }

        @Override
        public void skipPast(long id) {
            synchronized (PersistentBinaryDeque.this) {
                for (Ent e : m_entries.values()) {
                    if (e.m_endId > id) {
                        break;
                    }
                    m_readPos = Math.max(m_readPos, e.m_startId);
                    m_outstanding.remove(e.m_startId);
                }
                purge();
            }
        }

        @Override
        public void seekToSegment(long entryId, SeekErrorRule rule) throws NoSuchOffsetException {
            synchronized (PersistentBinaryDeque.this) {
                Map.Entry<Long, Ent> at = m_entries.floorEntry(entryId);
                if (at == null || at.getValue().m_endId < entryId) {
                    at = rule == SeekErrorRule.SEEK_AFTER ? m_entries.higherEntry(entryId)
                            : rule == SeekErrorRule.SEEK_BEFORE ? at : null;
                }
                if (at == null) {
                    throw new NoSuchOffsetException("No entry at or after " + entryId + " in " + m_nonce);
                }
                m_outstanding.headSet(at.getKey()).clear();
                m_readPos = at.getKey() - 1;
            }
        }

        @Override
        public long sizeInBytes() {
            synchronized (PersistentBinaryDeque.this) {
                long n = 0;
                for (Ent e : m_entries.tailMap(m_readPos, false).values()) {
                    n += e.m_data.length;
                }
                return n;
            }
        }

        @Override
        public int getNumObjects() {
            synchronized (PersistentBinaryDeque.this) {
                return m_entries.tailMap(m_readPos, false).size();
            }
        }
    }

    private final class GapWriter implements BinaryDequeGapWriter<M> {
        private Segment m_segment;

        @Override
        public void updateGapHeader(M gapHeader) throws IOException {
            synchronized (PersistentBinaryDeque.this) {
                if (m_segment != null) {
                    m_segment.closeOut();
                }
                m_segment = newSegment(gapHeader);
            }
        }

        @Override
        public void offer(BBContainer data, long startId, long endId, long timestamp) throws IOException {
            synchronized (PersistentBinaryDeque.this) {
                try {
                    Map.Entry<Long, Ent> before = m_entries.floorEntry(endId);
                    Map.Entry<Long, Ent> after = m_entries.ceilingEntry(startId);
                    if ((before != null && before.getValue().m_endId >= startId) || (after != null && after.getKey() <= endId)) {
                        throw new IllegalArgumentException("Gap entry [" + startId + "," + endId + "] overlaps entries of " + m_nonce);
                    }
                    if (m_segment == null) {
                        m_segment = newSegment(m_currentHeader);
                    }
                    add(m_segment, startId, endId, timestamp, data);
                } finally {
                    data.discard();
                }
            }
        }

        @Override
        public void close() throws IOException {
            synchronized (PersistentBinaryDeque.this) {
                if (m_segment != null) {
                    m_segment.closeOut();
                }
                m_segment = null;
            }
        }
    }

    private final String m_nonce;
    private final File m_path;
    private final VoltLogger m_log;
    private final BinaryDequeSerializer<M> m_serializer;
    private final boolean m_noPurgeOnCursorClose;
    private final TreeMap<Long, Ent> m_entries = new TreeMap<>();
    private final TreeMap<Long, Segment> m_segments = new TreeMap<>();
    private final Map<String, Cursor> m_cursors = new HashMap<>();
    private M m_currentHeader;
    private Segment m_writeSegment;
    private long m_nextSegmentId = 1;
    private Executor m_deferredDeleter = Runnable::run;
    private RetentionPolicyType m_retentionType;
    private long m_retentionLimit;
    private ScheduledFuture<?> m_retentionTask;
    private long m_retentionDeletionPoint = -1;
    private boolean m_closed;
    private boolean m_initializedFromExistingFiles;
    /** The highest id any entry has had; a serialization offered takes the next one. */
    private long m_lastId = -1;

    private PersistentBinaryDeque(Builder<M> b) throws IOException {
        m_nonce = b.m_nonce;
        m_path = b.m_path;
        m_log = b.m_log;
        m_serializer = b.m_serializer;
        m_noPurgeOnCursorClose = b.m_noPurgeOnCursorClose;
        m_currentHeader = b.m_header;
        m_path.mkdirs();
        File[] files = m_path.listFiles();
        TreeMap<Long, File> mine = new TreeMap<>();
        for (File f : files == null ? new File[0] : files) {
            PbdSegmentName name = PbdSegmentName.parseFile(m_log, f);
            if (name.m_result == PbdSegmentName.Result.OK && name.m_nonce.equals(m_nonce)) {
                mine.put(name.m_id, f);
            }
        }
        for (Map.Entry<Long, File> f : mine.entrySet()) {
            if (b.m_deleteExisting) {
                Files.delete(f.getValue().toPath());
            } else {
                load(f.getKey(), f.getValue());
            }
        }
        m_initializedFromExistingFiles = !m_segments.isEmpty();
        if (m_initializedFromExistingFiles) {
            m_log.info("Adopted " + m_segments.size() + " segment(s) with " + m_entries.size() + " entries for " + m_nonce);
        }
    }

    private void load(long id, File file) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        int headerLength = buf.getInt();
        ByteBuffer headerBytes = buf.slice();
        headerBytes.limit(headerLength);
        buf.position(buf.position() + headerLength);
        M header = headerLength == 0 ? null : m_serializer.fromBytes(headerBytes);
        Segment seg = new Segment(id, header);
        m_segments.put(id, seg);
        m_nextSegmentId = Math.max(m_nextSegmentId, id + 1);
        while (buf.remaining() >= ENTRY_HEADER_SIZE) {
            long start = buf.getLong();
            long end = buf.getLong();
            long ts = buf.getLong();
            int len = buf.getInt();
            int crc = buf.getInt();
            if (len < 0 || len > buf.remaining()) {
                m_log.warn("Segment " + file + " ends in a partial entry; it is dropped");
                break;
            }
            byte[] data = new byte[len];
            buf.get(data);
            m_entries.put(start, new Ent(start, end, ts, data, crc, seg));
            m_lastId = Math.max(m_lastId, end);
            seg.m_live++;
        }
    }

    private Segment newSegment(M header) throws IOException {
        Segment seg = new Segment(m_nextSegmentId++, header);
        m_segments.put(seg.m_id, seg);
        return seg;
    }

    private void add(Segment seg, long startId, long endId, long timestamp, BBContainer data) throws IOException {
        ByteBuffer b = data.b().duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        add(seg, new Ent(startId, endId, timestamp, bytes, seg));
    }

    private void add(Segment seg, Ent e) throws IOException {
        seg.append(e);
        m_entries.put(e.m_startId, e);
        m_lastId = Math.max(m_lastId, e.m_endId);
        seg.m_live++;
    }

    /** The segment offers go to: a new one after a header change, or once it is full. */
    private Segment writeSegment() throws IOException {
        if (m_writeSegment != null
                && (m_writeSegment.m_written >= SEGMENT_MAX_ENTRIES || m_writeSegment.m_bytes >= SEGMENT_MAX_BYTES)) {
            m_writeSegment.closeOut();
            m_writeSegment = null;
        }
        if (m_writeSegment == null) {
            m_writeSegment = newSegment(m_currentHeader);
        }
        return m_writeSegment;
    }

    @Override
    public synchronized void offer(BBContainer object, long startId, long endId, long timestamp) throws IOException {
        try {
            if (!m_entries.isEmpty() && startId <= m_entries.lastEntry().getValue().m_endId) {
                throw new IllegalArgumentException("Entry [" + startId + "," + endId + "] does not follow the last entry of " + m_nonce);
            }
            add(writeSegment(), startId, endId, timestamp, object);
        } finally {
            object.discard();
        }
    }

    @Override
    public synchronized int offer(DeferredSerialization ds) throws IOException {
        if (m_closed) {
            ds.cancel();
            throw new IOException("Deque " + m_nonce + " is closed");
        }
        byte[] bytes = serialize(ds);
        Segment seg = writeSegment();
        add(seg, new Ent(m_lastId + 1, m_lastId + 1, System.currentTimeMillis(), bytes, seg));
        return bytes.length;
    }

    @Override
    public synchronized void updateExtraHeader(M extraHeader) throws IOException {
        m_currentHeader = extraHeader;
        if (m_writeSegment != null) {
            m_writeSegment.closeOut();
            m_writeSegment = null;
        }
    }

    @Override
    public BinaryDequeReader<M> openForRead(String cursorId) {
        return openForRead(cursorId, false);
    }

    @Override
    public synchronized BinaryDequeReader<M> openForRead(String cursorId, boolean isTransient) {
        return m_cursors.computeIfAbsent(cursorId, id -> new Cursor(id, isTransient));
    }

    @Override
    public synchronized boolean closeCursor(String cursorId) {
        return closeCursor(cursorId, !m_noPurgeOnCursorClose);
    }

    /** Closes the cursor; with purgeOnLastCursor, the segments the remaining cursors released go. */
    @Override
    public synchronized boolean closeCursor(String cursorId, boolean purgeOnLastCursor) {
        Cursor c = m_cursors.remove(cursorId);
        if (c != null && !c.m_transient && purgeOnLastCursor) {
            purge();
        }
        return c != null;
    }

    @Override
    public synchronized int countCursors() {
        return m_cursors.size();
    }

    @Override
    public synchronized BinaryDequeGapWriter<M> openGapWriter() {
        return new GapWriter();
    }

    @Override
    public synchronized long getFirstId() {
        return m_entries.isEmpty() ? -1L : m_entries.firstKey();
    }

    @Override
    public synchronized Pair<Integer, Long> getBufferCountAndSize() {
        long size = 0;
        for (Ent e : m_entries.values()) {
            size += e.m_data.length;
        }
        return new Pair<>(m_entries.size(), size);
    }

    @Override
    public boolean initializedFromExistingFiles() {
        return m_initializedFromExistingFiles;
    }

    @Override
    public synchronized void sync() throws IOException {
        for (Segment s : m_segments.values()) {
            if (s.m_out != null) {
                s.m_out.flush();
            }
        }
    }

    @Override
    public synchronized void close() throws IOException {
        stopRetentionPolicyEnforcement();
        for (Segment s : m_segments.values()) {
            s.closeOut();
        }
        m_cursors.clear();
        m_closed = true;
    }

    @Override
    public synchronized void closeAndDelete() throws IOException {
        close();
        for (Segment s : m_segments.values()) {
            Files.deleteIfExists(s.m_file.toPath());
        }
        m_segments.clear();
        m_entries.clear();
    }

    /** Deletes the segments, save the last one and those being written, whose entries every
     *  non-transient cursor released. */
    private void purge() {
        if (m_closed) {
            return;
        }
        long point = Long.MAX_VALUE;
        boolean any = false;
        for (Cursor c : m_cursors.values()) {
            if (!c.m_transient) {
                any = true;
                point = Math.min(point, c.safePoint());
            }
        }
        if (!any || m_segments.isEmpty()) {
            return;
        }
        Set<Segment> held = new HashSet<>();
        for (Ent e : m_entries.tailMap(point, true).values()) {
            held.add(e.m_segment);
        }
        Segment last = m_segments.lastEntry().getValue();
        List<Segment> released = new ArrayList<>();
        for (Segment s : m_segments.values()) {
            if (s != last && s != m_writeSegment && s.m_out == null && s.m_live > 0 && !held.contains(s)) {
                released.add(s);
            }
        }
        if (released.isEmpty()) {
            return;
        }
        m_entries.values().removeIf(e -> released.contains(e.m_segment));
        deleteSegments(released);
    }

    private void deleteSegments(List<Segment> segments) {
        for (Segment s : segments) {
            m_segments.remove(s.m_id);
            if (s == m_writeSegment) {
                m_writeSegment = null;
            }
            try {
                s.closeOut();
            } catch (IOException e) {
                m_log.warn("Closing segment " + s.m_file + ": " + e);
            }
            m_deferredDeleter.execute(() -> {
                try {
                    Files.deleteIfExists(s.m_file.toPath());
                } catch (IOException e) {
                    m_log.warn("Deleting segment " + s.m_file + ": " + e);
                }
            });
        }
    }

    /** Writes every segment anew from the entries in memory. */
    private void rewrite() throws IOException {
        for (Segment s : m_segments.values()) {
            s.closeOut();
            Files.deleteIfExists(s.m_file.toPath());
            s.m_live = 0;
            s.m_written = 0;
            s.m_bytes = 0;
        }
        for (Ent e : m_entries.values()) {
            e.m_segment.append(e);
            e.m_segment.m_live++;
        }
        List<Segment> empty = new ArrayList<>();
        for (Segment s : m_segments.values()) {
            s.closeOut();
            if (s.m_live == 0) {
                empty.add(s);
            }
        }
        for (Segment s : empty) {
            m_segments.remove(s.m_id);
        }
        m_writeSegment = null;
    }

    @Override
    public synchronized void parseAndTruncate(BinaryDequeTruncator truncator) throws IOException {
        Iterator<Ent> it = m_entries.values().iterator();
        boolean truncating = false;
        List<Ent> shortened = new ArrayList<>();
        while (it.hasNext()) {
            Ent e = it.next();
            if (truncating) {
                it.remove();
                continue;
            }
            BBContainer c = direct(e.m_data);
            try {
                TruncatorResponse r = truncator.parse(c);
                if (r == null || r.m_status == TruncatorResponse.Status.NO_TRUNCATE) {
                    continue;
                }
                if (r.m_status == TruncatorResponse.Status.PARTIAL_TRUNCATE) {
                    ByteBuffer kept = r.truncated();
                    byte[] bytes = new byte[kept.remaining()];
                    kept.get(bytes);
                    long endId = r instanceof DeferredSerializationTruncatorResponse ? e.m_endId : r.m_rowId;
                    shortened.add(new Ent(e.m_startId, endId, e.m_timestamp, bytes, e.m_segment));
                }
                it.remove();
                truncating = true;
            } finally {
                c.discard();
            }
        }
        for (Ent e : shortened) {
            m_entries.put(e.m_startId, e);
        }
        if (truncating) {
            rewrite();
        }
    }

    @Override
    public synchronized int scanEntries(BinaryDequeScanner scanner) throws IOException {
        int count = 0;
        for (Ent e : m_entries.values()) {
            if (crc(e.m_data) != e.m_crc) {
                throw new IOException("CRC mismatch in entry " + e.m_startId + " of " + e.m_segment.m_file);
            }
            BBContainer c = direct(e.m_data);
            try {
                scanner.scan(c);
            } finally {
                c.discard();
            }
            count++;
        }
        return count;
    }

    /** A direct container holding a copy of the bytes (position 0, limit their length). */
    private static BBContainer direct(byte[] data) {
        BBContainer c = DBBPool.allocateDirect(data.length);
        c.b().put(data).flip();
        return c;
    }

    @Override
    public synchronized void deleteSegmentsToEntryId(long entryId) {
        List<Segment> emptied = new ArrayList<>();
        Iterator<Ent> it = m_entries.values().iterator();
        while (it.hasNext()) {
            Ent e = it.next();
            if (e.m_endId > entryId) {
                break;
            }
            it.remove();
            if (--e.m_segment.m_live == 0) {
                emptied.add(e.m_segment);
            }
        }
        deleteSegments(emptied);
    }

    @Override
    public synchronized boolean deletePBDSegment(BinaryDequeValidator<M> validator) {
        List<Segment> stale = new ArrayList<>();
        for (Segment s : m_segments.values()) {
            if (validator.isStale(s.m_header)) {
                stale.add(s);
            }
        }
        m_entries.values().removeIf(e -> stale.contains(e.m_segment));
        deleteSegments(stale);
        return !stale.isEmpty();
    }

    @Override
    public synchronized void registerDeferredDeleter(Executor deferredDeleter) {
        m_deferredDeleter = deferredDeleter == null ? Runnable::run : deferredDeleter;
    }

    @Override
    public synchronized void setRetentionPolicy(RetentionPolicyType policyType, Object... params) {
        m_retentionType = policyType;
        m_retentionLimit = policyType == null ? 0 : ((Number) params[0]).longValue();
    }

    @Override
    public synchronized void startRetentionPolicyEnforcement() {
        if (m_retentionType != null && m_retentionTask == null) {
            m_retentionTask = RetentionPolicyMgr.executor().scheduleWithFixedDelay(this::enforceRetention, 0, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public synchronized void stopRetentionPolicyEnforcement() {
        if (m_retentionTask != null) {
            m_retentionTask.cancel(false);
            m_retentionTask = null;
        }
    }

    @Override
    public synchronized boolean isRetentionPolicyEnforced() {
        return m_retentionTask != null;
    }

    @Override
    public synchronized long getRetentionDeletionPoint() {
        return m_retentionDeletionPoint;
    }

    /** Drops the oldest entries past the time or size limit. */
    synchronized void enforceRetention() {
        if (m_retentionType == null || m_closed) {
            return;
        }
        long size = getBufferCountAndSize().getSecond();
        long cutoff = System.currentTimeMillis() - m_retentionLimit;
        long deleteTo = -1;
        for (Ent e : m_entries.values()) {
            boolean expired = m_retentionType == RetentionPolicyType.TIME_MS ? e.m_timestamp < cutoff : size > m_retentionLimit;
            if (!expired) {
                break;
            }
            size -= e.m_data.length;
            deleteTo = e.m_endId;
        }
        if (deleteTo >= 0) {
            deleteSegmentsToEntryId(deleteTo);
            m_retentionDeletionPoint = deleteTo;
        }
    }
}
