/*
 * Carries a source partition, a destination partition and a rebalance id as a DR event. Fields are
 * read after the type byte in the order source int, destination int, id long. They are written
 * back in that same order after the base class's type byte, giving 1 + 4 + 4 + 8 = 17 bytes.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.jni.ExecutionEngine;

public class DRElasticRebalanceEvent extends DREvent {
    private final int m_srcPartition;
    private final int m_destPartition;
    private final long m_rebalanceId;

    public DRElasticRebalanceEvent(ByteBuffer bb) {
        super(ExecutionEngine.EventType.DR_ELASTIC_REBALANCE);
        m_srcPartition = bb.getInt();
        m_destPartition = bb.getInt();
        m_rebalanceId = bb.getLong();
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        buf.putInt(m_srcPartition);
        buf.putInt(m_destPartition);
        buf.putLong(m_rebalanceId);
    }

    @Override
    public int getSerializedSize() throws IOException {
        return super.getSerializedSize() + 4 + 4 + 8;
    }

    int getSrcPartition() {
        return m_srcPartition;
    }

    int getDestPartition() {
        return m_destPartition;
    }

    long getRebalanceId() {
        return m_rebalanceId;
    }
}
