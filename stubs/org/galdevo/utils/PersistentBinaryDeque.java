// Stands in for the host server's persistent binary deque: entries in segment files
// <nonce>_<id>.pbd (each entry: int size, int CRC32C, the bytes), read through named cursors. A
// segment other than the one being written is deleted once every open cursor has polled and
// discarded all its entries. Existing segments of the nonce are adopted when the deque is built.
package org.galdevo.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32C;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.DBBPool.BBContainer;
import org.voltcore.utils.DeferredSerialization;
import org.voltcore.utils.Pair;

public class PersistentBinaryDeque<M> implements BinaryDeque<M> {
    private static final int ENTRY_HEADER_SIZE = 8;
    /** A segment takes at most this many entries or bytes before the next one is started. */
    static final int SEGMENT_MAX_ENTRIES = 64;
    static final long SEGMENT_MAX_BYTES = 64L * 1024 * 1024;

    public static final OutputContainerFactory UNSAFE_CONTAINER_FACTORY =
            size -> DBBPool.allocateUnsafeByteBuffer(size);

    /** Drops the entry it is given and every entry after it. */
    private static final TruncatorResponse FULL_TRUNCATE = new TruncatorResponse() {};

    public static TruncatorResponse fullTruncateResponse() {
        return FULL_TRUNCATE;
    }

    /** Replaces the entry with what the serialization writes, and drops every entry after it. */
    public static class DeferredSerializationTruncatorResponse extends TruncatorResponse {
        public interface Callback {
            void bytesWritten(int bytes);
        }

        final DeferredSerialization m_ds;
        final Callback m_callback;

        public DeferredSerializationTruncatorResponse(DeferredSerialization ds, Callback callback) {
            m_ds = ds;
            m_callback = callback;
        }
    }

    public static class Builder<M> {
        private final String m_nonce;
        private final VoltFile m_dir;
        private final VoltLogger m_log;

        Builder(String nonce, VoltFile dir, VoltLogger log) {
            m_nonce = nonce;
            m_dir = dir;
            m_log = log;
        }

        public PersistentBinaryDeque<M> build() throws IOException {
            return new PersistentBinaryDeque<>(m_nonce, m_dir, m_log);
        }
    }

    public static <M> Builder<M> builder(String nonce, VoltFile dir, VoltLogger log) {
        return new Builder<>(nonce, dir, log);
    }

    private static class Segment {
        final long m_id;
        final File m_file;
        final FileChannel m_channel;
        final List<Entry> m_entries = new ArrayList<>();
        long m_size;

        Segment(long id, File file) throws IOException {
            m_id = id;
            m_file = file;
            m_channel = new RandomAccessFile(file, "rw").getChannel();
            m_size = m_channel.size();
        }
    }

    private static class Entry {
        final long m_id;
        final Segment m_segment;
        final long m_offset;
        final int m_size;

        Entry(long id, Segment segment, long offset, int size) {
            m_id = id;
            m_segment = segment;
            m_offset = offset;
            m_size = size;
        }
    }

    private class Cursor implements BinaryDequeReader<M> {
        long m_next;
        final Set<Long> m_outstanding = new HashSet<>();

        Cursor() {
            m_next = m_entries.isEmpty() ? m_nextEntryId : m_entries.firstKey();
        }

        boolean isDone(long entryId) {
            return entryId < m_next && !m_outstanding.contains(entryId);
        }

        @Override
        public BBContainer poll(OutputContainerFactory factory) throws IOException {
            synchronized (PersistentBinaryDeque.this) {
                Map.Entry<Long, Entry> e = m_entries.ceilingEntry(m_next);
                if (e == null) {
                    return null;
                }
                final Entry entry = e.getValue();
                final BBContainer inner = factory.getContainer(entry.m_size);
                readEntry(entry, inner.b(), false);
                m_next = entry.m_id + 1;
                m_outstanding.add(entry.m_id);
                return new BBContainer(inner.b()) {
                    @Override
                    public void discard() {
                        inner.discard();
                        synchronized (PersistentBinaryDeque.this) {
                            if (m_outstanding.remove(entry.m_id)) {
                                deleteReadSegments();
                            }
                        }
                    }
                };
            }
        }

        @Override
        public boolean isEmpty() {
            synchronized (PersistentBinaryDeque.this) {
                return m_entries.ceilingKey(m_next) == null;
            }
        }
    }

    private final String m_nonce;
    private final File m_dir;
    private final VoltLogger m_log;
    private final TreeMap<Long, Segment> m_segments = new TreeMap<>();
    private final TreeMap<Long, Entry> m_entries = new TreeMap<>();
    private final Map<String, Cursor> m_cursors = new HashMap<>();
    private long m_nextEntryId = 0;
    private final boolean m_initializedFromExistingFiles;
    private boolean m_closed = false;

    private PersistentBinaryDeque(String nonce, File dir, VoltLogger log) throws IOException {
        m_nonce = nonce;
        m_dir = dir;
        m_log = log;
        dir.mkdirs();
        TreeMap<Long, File> existing = new TreeMap<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                PbdSegmentName name = PbdSegmentName.parseFile(log, f);
                if (nonce.equals(name.m_nonce)) {
                    existing.put(name.m_id, f);
                }
            }
        }
        for (Map.Entry<Long, File> e : existing.entrySet()) {
            Segment segment = new Segment(e.getKey(), e.getValue());
            m_segments.put(segment.m_id, segment);
            indexSegment(segment);
        }
        m_initializedFromExistingFiles = !existing.isEmpty();
        if (m_initializedFromExistingFiles) {
            m_log.info("Adopted " + existing.size() + " segment(s) with " + m_entries.size() + " entries for " + nonce);
        }
    }

    /** Indexes the entries of a segment file; a partly written last entry is cut off. */
    private void indexSegment(Segment segment) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(ENTRY_HEADER_SIZE);
        long offset = 0;
        while (offset + ENTRY_HEADER_SIZE <= segment.m_size) {
            header.clear();
            segment.m_channel.read(header, offset);
            int size = header.getInt(0);
            if (size < 0 || offset + ENTRY_HEADER_SIZE + size > segment.m_size) {
                break;
            }
            addEntry(segment, offset, size);
            offset += ENTRY_HEADER_SIZE + size;
        }
        if (offset != segment.m_size) {
            m_log.warn("Truncating partial entry at the end of " + segment.m_file);
            segment.m_channel.truncate(offset);
            segment.m_size = offset;
        }
    }

    private void addEntry(Segment segment, long offset, int size) {
        Entry entry = new Entry(m_nextEntryId++, segment, offset, size);
        segment.m_entries.add(entry);
        m_entries.put(entry.m_id, entry);
    }

    /** Reads an entry into buf (position 0, limit its size), checking its CRC when asked. */
    private void readEntry(Entry entry, ByteBuffer buf, boolean checkCrc) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(ENTRY_HEADER_SIZE);
        entry.m_segment.m_channel.read(header, entry.m_offset);
        buf.clear();
        buf.limit(entry.m_size);
        long pos = entry.m_offset + ENTRY_HEADER_SIZE;
        while (buf.hasRemaining()) {
            int n = entry.m_segment.m_channel.read(buf, pos);
            if (n < 0) {
                throw new IOException("Unexpected end of " + entry.m_segment.m_file);
            }
            pos += n;
        }
        buf.flip();
        if (checkCrc) {
            CRC32C crc = new CRC32C();
            crc.update(buf.duplicate());
            if ((int) crc.getValue() != header.getInt(4)) {
                throw new IOException("CRC mismatch in entry " + entry.m_id + " of " + entry.m_segment.m_file);
            }
        }
    }

    private Segment writableSegment() throws IOException {
        Segment tail = m_segments.isEmpty() ? null : m_segments.lastEntry().getValue();
        if (tail == null || tail.m_entries.size() >= SEGMENT_MAX_ENTRIES || tail.m_size >= SEGMENT_MAX_BYTES) {
            long id = tail == null ? 1 : tail.m_id + 1;
            tail = new Segment(id, new File(m_dir, PbdSegmentName.createName(m_nonce, id)));
            m_segments.put(id, tail);
        }
        return tail;
    }

    private void append(ByteBuffer data) throws IOException {
        Segment segment = writableSegment();
        CRC32C crc = new CRC32C();
        crc.update(data.duplicate());
        ByteBuffer header = ByteBuffer.allocate(ENTRY_HEADER_SIZE);
        header.putInt(data.remaining()).putInt((int) crc.getValue()).flip();
        long offset = segment.m_size;
        int size = data.remaining();
        long pos = offset;
        while (header.hasRemaining()) {
            pos += segment.m_channel.write(header, pos);
        }
        while (data.hasRemaining()) {
            pos += segment.m_channel.write(data, pos);
        }
        segment.m_size = pos;
        addEntry(segment, offset, size);
    }

    /** Serializes into a direct buffer of getSerializedSize() bytes; the bytes written, flipped. */
    private static BBContainer serialize(DeferredSerialization ds) throws IOException {
        BBContainer cont = DBBPool.allocateDirect(ds.getSerializedSize());
        ds.serialize(cont.b());
        cont.b().flip();
        return cont;
    }

    @Override
    public synchronized int offer(DeferredSerialization ds) throws IOException {
        if (m_closed) {
            ds.cancel();
            throw new IOException("Deque " + m_nonce + " is closed");
        }
        BBContainer cont = serialize(ds);
        try {
            int written = cont.b().remaining();
            append(cont.b());
            return written;
        } finally {
            cont.discard();
        }
    }

    @Override
    public synchronized BinaryDequeReader<M> openForRead(String cursorId) throws IOException {
        Cursor cursor = m_cursors.get(cursorId);
        if (cursor == null) {
            cursor = new Cursor();
            m_cursors.put(cursorId, cursor);
        }
        return cursor;
    }

    @Override
    public synchronized boolean closeCursor(String cursorId, boolean purgeOnLastCursor) {
        if (m_cursors.remove(cursorId) == null) {
            return false;
        }
        deleteReadSegments();
        return true;
    }

    /** Deletes the segments before the one being written whose entries every open cursor has read. */
    private void deleteReadSegments() {
        if (m_cursors.isEmpty() || m_closed) {
            return;
        }
        while (m_segments.size() > 1) {
            Segment head = m_segments.firstEntry().getValue();
            for (Entry entry : head.m_entries) {
                for (Cursor cursor : m_cursors.values()) {
                    if (!cursor.isDone(entry.m_id)) {
                        return;
                    }
                }
            }
            for (Entry entry : head.m_entries) {
                m_entries.remove(entry.m_id);
            }
            m_segments.remove(head.m_id);
            try {
                head.m_channel.close();
            } catch (IOException e) {
            }
            if (!head.m_file.delete()) {
                m_log.warn("Failed to delete segment " + head.m_file);
            }
        }
    }

    @Override
    public synchronized Pair<Integer, Long> getBufferCountAndSize() {
        long size = 0;
        for (Entry entry : m_entries.values()) {
            size += entry.m_size;
        }
        return Pair.of(m_entries.size(), size);
    }

    @Override
    public boolean initializedFromExistingFiles() {
        return m_initializedFromExistingFiles;
    }

    @Override
    public synchronized void parseAndTruncate(BinaryDequeTruncator truncator) throws IOException {
        List<ByteBuffer> kept = new ArrayList<>();
        long firstId = m_entries.isEmpty() ? m_nextEntryId : m_entries.firstKey();
        boolean changed = false;
        for (Entry entry : m_entries.values()) {
            BBContainer cont = DBBPool.allocateDirect(entry.m_size);
            TruncatorResponse response;
            ByteBuffer copy;
            try {
                readEntry(entry, cont.b(), false);
                copy = ByteBuffer.allocate(entry.m_size);
                copy.put(cont.b().duplicate()).flip();
                response = truncator.parse(cont);
            } finally {
                cont.discard();
            }
            if (response == null) {
                kept.add(copy);
                continue;
            }
            changed = true;
            if (response instanceof DeferredSerializationTruncatorResponse) {
                DeferredSerializationTruncatorResponse dsResponse = (DeferredSerializationTruncatorResponse) response;
                BBContainer replacement = serialize(dsResponse.m_ds);
                try {
                    ByteBuffer bytes = ByteBuffer.allocate(replacement.b().remaining());
                    bytes.put(replacement.b()).flip();
                    kept.add(bytes);
                    dsResponse.m_callback.bytesWritten(bytes.remaining());
                } finally {
                    replacement.discard();
                }
            }
            break;
        }
        if (!changed) {
            return;
        }
        // Rewrite the kept entries into fresh segments, under the same entry ids.
        deleteFiles();
        m_entries.clear();
        m_nextEntryId = firstId;
        for (ByteBuffer bytes : kept) {
            append(bytes);
        }
        for (Cursor cursor : m_cursors.values()) {
            cursor.m_next = Math.min(cursor.m_next, m_nextEntryId);
            cursor.m_outstanding.removeIf(id -> id >= m_nextEntryId);
        }
    }

    @Override
    public synchronized int scanEntries(BinaryDequeScanner scanner) throws IOException {
        int count = 0;
        for (Entry entry : m_entries.values()) {
            BBContainer cont = DBBPool.allocateDirect(entry.m_size);
            try {
                readEntry(entry, cont.b(), true);
                scanner.scan(cont);
            } finally {
                cont.discard();
            }
            count++;
        }
        return count;
    }

    @Override
    public synchronized void sync() throws IOException {
        for (Segment segment : m_segments.values()) {
            segment.m_channel.force(false);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        for (Segment segment : m_segments.values()) {
            segment.m_channel.close();
        }
        m_closed = true;
    }

    @Override
    public synchronized void closeAndDelete() throws IOException {
        deleteFiles();
        m_entries.clear();
        m_closed = true;
    }

    private void deleteFiles() throws IOException {
        for (Segment segment : m_segments.values()) {
            segment.m_channel.close();
            if (!segment.m_file.delete()) {
                m_log.warn("Failed to delete segment " + segment.m_file);
            }
        }
        m_segments.clear();
    }
}
