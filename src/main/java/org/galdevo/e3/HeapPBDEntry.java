package org.galdevo.e3;

import java.nio.ByteBuffer;

import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.utils.BinaryDequeReader;

/**
 * A queue entry over a heap buffer that no queue holds: releasing or freeing it does nothing.
 */
class HeapPBDEntry implements BinaryDequeReader.Entry<PersistedMetadata> {
    private final ByteBuffer m_data;
    private final PersistedMetadata m_metadata;

    HeapPBDEntry(ByteBuffer data) {
        this(data, null);
    }

    HeapPBDEntry(ByteBuffer data, PersistedMetadata metadata) {
        m_data = data;
        m_metadata = metadata;
    }

    @Override
    public PersistedMetadata getExtraHeader() {
        return m_metadata;
    }

    @Override
    public ByteBuffer getData() {
        return m_data;
    }

    @Override
    public void release() {}

    @Override
    public void free() {}
}
