/*
 * Stream-start event that appends one flag byte to the base event encoding, marking whether the
 * stream is new for an elastic add.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.jni.ExecutionEngine;

public class DRStreamStartEvent extends DREvent
{

    private final boolean m_isNewStreamForElasticAdd;

    public DRStreamStartEvent(ByteBuffer bb) {
        super(ExecutionEngine.EventType.DR_STREAM_START);
        /*
         * Protect against DRStreamStartEvent messages that lack the is new stream for elastic add flag
         */
        m_isNewStreamForElasticAdd = bb.hasRemaining() ? bb.get() != 0 : false;
    }

    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        super.serialize(buf);
        // Writes the flag as 1 or 0; this is the one extra byte counted by getSerializedSize, and
        // the constructor reads any nonzero byte back as true.
        buf.put(m_isNewStreamForElasticAdd ? (byte)1 : (byte)0);
    }

    @Override
    public int getSerializedSize() throws IOException {
        return super.getSerializedSize() + 1;
    }

    boolean isNewStreamForElasticAdd() {
        return m_isNewStreamForElasticAdd;
    }
}
