package org.galdevo;

import com.google_voltpatches.common.collect.ImmutableSet;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;

import org.apache.hadoop_voltpatches.util.PureJavaCrc32;
import org.apache.hadoop_voltpatches.util.PureJavaCrc32C;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.galdevo.messaging.FastDeserializer;

/**
 * Every entry on disk is laid out as CRC (4 bytes), length (4), version (1), type (1) and LSN (8),
 * followed by the payload. The length field counts version, type, LSN and payload. For a 50 byte
 * payload it holds 60, and the whole entry is 68 bytes.
 */
public abstract class LogEntryImpl implements LogEntry {

    /// Size of the type version and LSN pre-payload
    private static final int META_DATA_SIZE = 10;

    /// Size of the CRC
    private static final int CRC_SIZE = 4;

    /// Size of all the constant length data in the header: CRC, length, version, type and LSN
    public static final int HEAD_SIZE = 18;

    // Values shared by all subclasses
    public final LogEntryType type;
    public final long lsn;
    /**
     * The default is 7, the only version readExternal parses. A valid entry with version 1 to 6
     * crashes the database there, while 0 or anything above 7 ends the log.
     */
    private byte version = CommandLogImpl.CL_VERSION;

    // Subclasses must support being able to serialize their payload data into
    // a byte buffer.
    byte[] payload = null;
    abstract byte[] serializePayload() throws IOException;

    public LogEntryImpl(final LogEntryType type, final long lsn)
    {
        this.type = type;
        this.lsn = lsn;
    }

    /**
     * Flush cached payload content
     */
    public void clearCache() {
        // Call this after any field that feeds serializePayload changes. Otherwise totalLength and
        // getAsBuffer keep using the stale bytes.
        payload = null;
    }

    /**
     * The length of the entry in the external format.
     */
    public int totalLength() throws IOException {
        // resolve payload.
        if (payload == null) {
            payload = serializePayload();
        }
        return HEAD_SIZE + payload.length;
    }

    /**
     * Set the version of the log entry to write out
     */
    public void setVersion(byte version) {
        this.version = version;
    }

    /**
     * Wraps a BB in a channel interface so it can be read by readExternal
     */
    private static class ByteBufferChannelWrapper implements SeekableByteChannel {

        private final ByteBuffer m_in;
        public ByteBufferChannelWrapper(ByteBuffer in) {
            m_in = in;
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            if (!m_in.hasRemaining()) {
                return -1;
            }
            int transferred = Math.min(dst.remaining(), m_in.remaining());
            // This reads from the backing array using the position as an index, so the wrapped
            // buffer must expose an array with no offset. It copies as many bytes as both buffers
            // allow and returns -1 once the wrapped buffer is exhausted.
            dst.put(m_in.array(), m_in.position(), transferred);
            m_in.position(m_in.position() + transferred);
            return transferred;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public long position() throws IOException {
            return m_in.position();
        }

        @Override
        public SeekableByteChannel position(long newPosition) throws IOException {
            // Positions beyond the limit are clamped to the limit.
            m_in.position((int)Math.min(newPosition, m_in.limit()));
            return this;
        }

        @Override
        public long size() throws IOException {
            return m_in.limit();
        }

        @Override
        public SeekableByteChannel truncate(long size) throws IOException {
            throw new UnsupportedOperationException();
        }
    }

    public static LogEntryImpl readExternal(ByteBuffer in, long prevLsn) throws IOException {
        ByteBufferChannelWrapper bbcw = new ByteBufferChannelWrapper(in);
        return readExternal(bbcw, prevLsn);
    }

    /**
     * Read an entry from a channel that is stored externally.
     * Throws an IOException if there are no more entries that are safe to read.
     */
    public static LogEntryImpl readExternal(SeekableByteChannel in, long prevLsn) throws IOException {

        //Set up buffer to read in the log entry header
        ByteBuffer headBuf = ByteBuffer.allocate(HEAD_SIZE);

        // Read in the log entry header
        while (headBuf.hasRemaining()) {
            int read = in.read(headBuf);
            if (read == -1) {
                throw new EOFException();
            }
        }

        assert(!headBuf.hasRemaining());
        headBuf.flip();

        //Read the CRC and the length
        int crc = headBuf.getInt();
        int len = headBuf.getInt();

        // Do sanity check to catch probably corrupted data - missing bytes, etc
        if (len < META_DATA_SIZE) {
            // All structural checks report the same message, so callers treat a corrupt tail
            // exactly like the end of the log. Lengths below 10, including negative ones, cannot
            // hold version, type and LSN.
            throw new IOException("No more log entries to read");
        }

        // Read and decode the version to ensure sanity. Should fail if stream is corrupted/missing bytes
        byte version = headBuf.get();

        // reject version 0 and versions newer than this build knows
        if (version == 0 || version > CommandLogImpl.CL_VERSION) {
            throw new IOException("No more log entries to read");
        }

        // Read and decode the log entry type
        byte btype = headBuf.get();
        LogEntryType type = LogEntryType.valueOf(btype);
        if (type == null) {
            throw new IOException("No more log entries to read");
        }

        // Read the LogSequenceNumber
        long lsn = headBuf.getLong();

        // Check LSN versus expected LSN
        if (type == LogEntryType.TOPOLOGY) {
            // Topology entries must carry LSN 0. Any other entry must follow prevLsn by exactly
            // one, unless prevLsn is -1, which disables the check.
            if (lsn != 0) {
                throw new IOException("No more log entries to read");
            }
        } else if (prevLsn != -1 && lsn != prevLsn + 1) {
            throw new IOException("No more log entries to read");
        }

        // Can we even read len bytes
        len -= META_DATA_SIZE;
        // Checking the remaining size before allocating keeps a corrupt length from requesting a
        // huge buffer.
        if (len > (in.size() - in.position())) {
            throw new EOFException();
        }

        // Make sure we can safely read len bytes
        ByteBuffer bodyBuf = ByteBuffer.allocate(len);

        // Read the log entry data
        while (bodyBuf.hasRemaining()) {
            int read = in.read(bodyBuf);
            if (read == -1) {
                throw new EOFException();
            }
        }

        assert(!bodyBuf.hasRemaining());
        bodyBuf.flip();

        // Check CRC for corruption
        // Fast path: CRC32C
        PureJavaCrc32C recalc = new PureJavaCrc32C();
        // The checksum covers header bytes 4 to 17 (length, version, type and LSN) plus the body.
        // This is the same range getAsBuffer covers when writing.
        recalc.update(headBuf.array(), 4, 14);
        recalc.update(bodyBuf.array(), 0, len);
        if (crc != (int)recalc.getValue()) {
            // Slow path: fall back to legacy CRC32
            PureJavaCrc32 crc32 = new PureJavaCrc32();
            crc32.update(headBuf.array(), 4, 14);
            crc32.update(bodyBuf.array(), 0, len);
            if (crc != (int)crc32.getValue()) {
                throw new IOException("CRC mismatch");
            }
        }

        //Make sure this is a build that can read this version
        if (version != CommandLogImpl.CL_VERSION) {
            // This runs only after the CRC check, so a corrupt version byte ends reading instead
            // of crashing the database.
            StringBuilder sb = new StringBuilder();
            sb.append("Unexpected version number (").append(version)
              .append(") in command log record.");
            sb.append(" Expected version number is ").
               append(7);
            sb.append(" Upgrading by directly restoring a command log is unsupported. ");
            sb.append(" Use SnapshotSave/Restore instead");
            GaldeVo.crashGlobalGaldeVo(sb.toString(), false, null);
        }

        // Data structure to return
        LogEntryImpl entry = null;

        // Parse log entry type specific data
        try {
            if (type == LogEntryType.TOPOLOGY) {
                assert(lsn == 0);
                byte[] jsonBytes = new byte[bodyBuf.remaining()];
                bodyBuf.get(jsonBytes);
                entry = readTopologyFromJSON(jsonBytes, 0, jsonBytes.length);
            } else if (type == LogEntryType.INITIATION) {
                // The INITIATION body holds txnId (8), timestamp (8) and partitionId (4), then a
                // short count followed by that many int partition ids, then the procedure name,
                // then optional parameters.
                final long txnId = bodyBuf.getLong();
                final long timestamp = bodyBuf.getLong();
                final int partitionId = bodyBuf.getInt();

                final short involvedPartitionCount = bodyBuf.getShort();
                ImmutableSet.Builder<Integer> involvedPartitionsBuilder = ImmutableSet.builder();
                for (int i = 0; i < involvedPartitionCount; i++) {
                    involvedPartitionsBuilder.add(bodyBuf.getInt());
                }

                final String name = FastDeserializer.readString(bodyBuf);

                ParameterSet params = null;
                // A body with nothing left after the name gets an empty parameter set.
                if (bodyBuf.hasRemaining()) {
                    params = ParameterSet.fromByteBuffer(bodyBuf);
                } else {
                    params = ParameterSet.emptyParameterSet();
                }

                entry =
                    new InitiationLogEntry(
                            lsn, txnId, timestamp, partitionId,
                            involvedPartitionsBuilder.build(),
                            name, params);
            } else if (type == LogEntryType.IV2FAULT || type == LogEntryType.MASTERMODE){
                byte[] jsonBytes = new byte[bodyBuf.remaining()];
                bodyBuf.get(jsonBytes);
                entry = Iv2FaultLogEntry.createFromJSON(lsn, jsonBytes, 0, jsonBytes.length, type);
            } else {
                GaldeVo.crashGlobalGaldeVo("Unable to recover from a pre version 3.0 command log.", false, null);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        return entry;
    }

    public static LogEntryImpl readTopologyFromJSON(byte[] jsonBytes, int offset, int len)
        throws UnsupportedEncodingException, JSONException, IOException
    {
        String jsonString = new String(jsonBytes, offset, len, "UTF-8");
        JSONObject jsObj = new JSONObject(jsonString);
        return new TopologyLogEntry(jsObj);
    }

    /**
     * Write a log entry to the output stream
     */
    @Override
    public void writeExternal(FileChannel out) throws IOException {
        if (payload == null) {
            payload = serializePayload();
        }

        // Write header with CRC to the output stream
        ByteBuffer buf = getAsBuffer();

        // Each write goes to an explicit position starting from the current one, and the channel
        // is advanced afterwards, so consecutive calls append entries one after another.
        long pos = out.position();
        while (buf.hasRemaining()) {
            int written = out.write( buf, pos );
            pos += written;
        }
        out.position(pos);
    }

    @Override
    public ByteBuffer getAsBuffer() throws IOException {
        if (payload == null) {
            payload = serializePayload();
        }

        ByteBuffer buf = ByteBuffer.allocate(totalLength());

        // Skip crc int during calculation
        buf.position(LogEntryImpl.CRC_SIZE);
        // The length field excludes the CRC and itself: it is the total minus 8, which is 10 plus
        // the payload length.
        buf.putInt(buf.remaining() - LogEntryImpl.CRC_SIZE);
        buf.put(version);
        buf.put(type.asByte());
        buf.putLong(lsn);

        buf.put(payload);

        // Calculate and write out CRC
        PureJavaCrc32C crc = new PureJavaCrc32C();
        crc.update(buf.array(), LogEntryImpl.CRC_SIZE, totalLength() - LogEntryImpl.CRC_SIZE);
        // The CRC is written last, at index 0, once all the bytes it covers are in place.
        buf.putInt(0, (int)crc.getValue());

        // clear resets position to 0 and limit to capacity, so the caller gets the whole entry
        // including the CRC.
        buf.clear();
        return buf;
    }
}
