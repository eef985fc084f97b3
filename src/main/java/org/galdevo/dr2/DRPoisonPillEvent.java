/*
 * Represents a DR poison pill event that carries a text cause. After the base event fields, it
 * serializes the cause as a 4-byte length followed by its UTF-8 bytes, and the ByteBuffer
 * constructor reads back the same layout. serialize and getSerializedSize both use the same cached
 * encoded bytes.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.common.Constants;
import org.galdevo.jni.ExecutionEngine;

public class DRPoisonPillEvent extends DREvent {

    public final String m_poisonPillCause;

    public DRPoisonPillEvent(String poisonPillCause) {
        super(ExecutionEngine.EventType.POISON_PILL);
        // A null cause becomes an empty string, which is written with length 0 and read back on
        // the other side as "Unspecified Reason".
        m_poisonPillCause = (poisonPillCause != null) ? poisonPillCause : "";
    }

    public DRPoisonPillEvent(ByteBuffer bb, String receivedFromHost) {
        super(ExecutionEngine.EventType.POISON_PILL, receivedFromHost);
        final int dataLen = bb.getInt();
        // A zero or negative length reads no cause bytes and falls back to the default text.
        if (dataLen > 0) {
            byte dataBytes[] = new byte[dataLen];
            bb.get(dataBytes);
            m_poisonPillCause = new String(dataBytes, 0, dataLen, Constants.UTF8ENCODING);
        } else {
            m_poisonPillCause = "Unspecified Reason";
        }
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        buf.putInt(serializedCauseBytes().length);
        buf.put(serializedCauseBytes());
    }

    @Override
    public int getSerializedSize() throws IOException {
        return super.getSerializedSize() + 4 + serializedCauseBytes().length;
    }

    /**
     * Encoded once and reused; the cause field is final, so the cache cannot go stale.
     */
    private byte m_serializedCauseBytes[] = null;

    private byte[] serializedCauseBytes() {
        if (m_serializedCauseBytes == null) {
            assert(m_poisonPillCause != null);
            m_serializedCauseBytes = m_poisonPillCause.getBytes(Constants.UTF8ENCODING);
        }
        return m_serializedCauseBytes;
    }
}
