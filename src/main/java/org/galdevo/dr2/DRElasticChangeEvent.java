/*
 * Carries the old and new partition counts of an elastic change as a DR event. The constructor
 * reads both ints in that order after deserializeEvent has consumed the type byte. serialize
 * writes them back the same way after the type byte, for a fixed size of 1 + 4 + 4 = 9 bytes.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.jni.ExecutionEngine;

public class DRElasticChangeEvent extends DREvent {
    private final int m_oldPartitionCount;
    private final int m_newPartitionCount;

    public DRElasticChangeEvent(ByteBuffer bb) {
        super(ExecutionEngine.EventType.DR_ELASTIC_CHANGE);
        m_oldPartitionCount = bb.getInt();
        m_newPartitionCount = bb.getInt();
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        buf.putInt(m_oldPartitionCount);
        buf.putInt(m_newPartitionCount);
    }

    @Override
    public int getSerializedSize() throws IOException {
        return super.getSerializedSize() + 4 + 4;
    }

    int getOldPartitionCount() {
        return m_oldPartitionCount;
    }

    int getNewPartitionCount() {
        return m_newPartitionCount;
    }
}
