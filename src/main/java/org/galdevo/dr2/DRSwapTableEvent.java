package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.voltcore.utils.Pair;
import org.galdevo.jni.ExecutionEngine;

/**
 * Payload layout: int length and name bytes for table A, the same for table B, then txn id A and
 * txn id B as longs. For names "T1" and "T2" that is 4+2+4+2+8+8 = 28 bytes.
 */
public class DRSwapTableEvent extends DREvent
{
    /*
     * Serialized as the buffer is exchanged between the producers and consumers.
     */
    private final ByteBuffer m_payload;

    public DRSwapTableEvent(ByteBuffer bb) {
        super(ExecutionEngine.EventType.SWAP_TABLE);

        // Keep a private copy of the payload
        m_payload = ByteBuffer.allocate(bb.remaining());
        // The lengths and txn ids are read little-endian.
        m_payload.order(ByteOrder.LITTLE_ENDIAN);
        m_payload.put(bb);
        m_payload.flip();
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        buf.put(m_payload.array());
    }

    @Override
    public int getSerializedSize() throws IOException {
        return super.getSerializedSize() + m_payload.remaining();
    }

    /**
     * Reading moves the payload position. The flip afterwards resets it to 0 with the limit at the
     * bytes read, so a second call reads the same fields again.
     */
    Set<Pair<String, Long>> getSwappedTables() {
        byte tableA[] = new byte[m_payload.getInt()];
        m_payload.get(tableA);
        byte tableB[] = new byte[m_payload.getInt()];
        m_payload.get(tableB);
        long txnIdA = m_payload.getLong();
        long txnIdB = m_payload.getLong();

        // flip back the payload to be prepared for writing into the binary buffer
        m_payload.flip();

        // If both names and txn ids are equal, the two pairs collapse into one set entry.
        Set<Pair<String, Long>> res = new HashSet<>();
        res.add(Pair.of(new String(tableA, StandardCharsets.UTF_8), txnIdA));
        res.add(Pair.of(new String(tableB, StandardCharsets.UTF_8), txnIdB));
        return res;
    }
}
