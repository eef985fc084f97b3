package org.galdevo.e3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.PersistedMetadata;

/**
 * Blocks of one generation sent back for a gap fill request. serialize() copies the blocks into
 * the message, so the sender may discard them before sending; the receiver polls blocks made from
 * that copy, carrying the message's metadata.
 */
public class GapFillResponse extends GapFillMessage {
    private final ArrayDeque<StreamBlock> m_blocks = new ArrayDeque<>();
    private PersistedMetadata m_metadata;
    private long m_totalBlocksSize;
    private boolean m_error;
    private boolean m_lastResponse;
    private ByteBuffer m_serialized;

    public GapFillResponse(String streamName, int partitionId) {
        super(streamName, partitionId);
    }

    public GapFillResponse setError() {
        m_error = true;
        return setLastResponse();
    }

    public GapFillResponse setLastResponse() {
        m_lastResponse = true;
        return this;
    }

    public boolean isError() {
        return m_error;
    }

    public boolean isLastResponse() {
        return m_lastResponse;
    }

    public boolean isSerialized() {
        return m_serialized != null;
    }

    public boolean isEmpty() {
        return m_serialized == null ? m_blocks.isEmpty() : !m_serialized.hasRemaining();
    }

    public PersistedMetadata getMetadata() {
        return m_metadata;
    }

    public void setMetadata(PersistedMetadata metadata) {
        m_metadata = metadata;
    }

    public void addBlock(StreamBlock block) {
        m_blocks.add(block);
        m_totalBlocksSize += block.totalSize();
    }

    public long getTotalBlocksSize() {
        return m_totalBlocksSize;
    }

    /** Copies the blocks, each as its length and its bytes, header included. */
    public void serialize() throws IOException {
        ByteBuffer out = ByteBuffer.allocate((int) m_totalBlocksSize + 4 * m_blocks.size());
        for (StreamBlock block : m_blocks) {
            ByteBuffer b = block.asBBContainer().b().duplicate();
            b.position(0);
            out.putInt(b.remaining());
            out.put(b);
        }
        out.flip();
        m_serialized = out;
    }

    /** The next block, or null when there are no more. */
    public StreamBlock poll() {
        if (m_serialized == null) {
            return m_blocks.poll();
        }
        if (!m_serialized.hasRemaining()) {
            return null;
        }
        ByteBuffer b = m_serialized.slice();
        int length = b.getInt();
        b = b.slice();
        b.limit(length);
        m_serialized.position(m_serialized.position() + 4 + length);
        return StreamBlock.from(new HeapPBDEntry(b, m_metadata));
    }

    /** Frees the blocks not sent. */
    public void discard() {
        StreamBlock block;
        while ((block = m_blocks.poll()) != null) {
            block.discard();
        }
    }

    @Override
    public String toString() {
        return super.toString() + (m_error ? " error" : "") + (m_lastResponse ? " last" : "")
                + " bytes " + m_totalBlocksSize;
    }
}
