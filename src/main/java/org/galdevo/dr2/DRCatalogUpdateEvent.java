/*
 * Carries a private copy of catalog update bytes, writes them after the base event header, and can
 * also return them decoded as UTF-8 text.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.galdevo.jni.ExecutionEngine;

public class DRCatalogUpdateEvent extends DREvent {

    private final ByteBuffer m_catalogBytes;

    public DRCatalogUpdateEvent(ByteBuffer bb) {
        super(ExecutionEngine.EventType.CATALOG_UPDATE);
        // Copies everything remaining in the source, advancing its position to its limit; the flip
        // rewinds the copy so remaining() equals the copied length.
        m_catalogBytes = ByteBuffer.allocate(bb.remaining());
        m_catalogBytes.put(bb);
        m_catalogBytes.flip();
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        // The backing array is exactly the copied length, so the whole array is written.
        buf.put(m_catalogBytes.array());
    }

    @Override
    public int getSerializedSize() throws IOException {
        return super.getSerializedSize() + m_catalogBytes.remaining();
    }

    String serializedCatalogCommands() {
        // Decodes as UTF-8.
        return new String(m_catalogBytes.array(), StandardCharsets.UTF_8);
    }
}
