/*
 * Base DR event whose wire form starts with one byte holding the event type's ordinal; subclasses
 * append their own fields after it. deserializeEvent reads that byte and hands the rest of the
 * buffer to the matching subclass constructor.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.voltcore.utils.DeferredSerialization;
import org.galdevo.jni.ExecutionEngine;

public class DREvent implements DeferredSerialization {
    public final ExecutionEngine.EventType m_type;
    public final String m_receivedFromHost;

    public static DREvent deserializeEvent(ByteBuffer bb, String receivedFromHost) {
        // Failsafe if the bytebuffer is clobbered.
        final byte ordinal = bb.get();
        // An ordinal outside the EventType array, including any negative byte, throws
        // IndexOutOfBoundsException and becomes a DRUnknownEvent carrying the raw byte instead of
        // failing.
        try {
            final ExecutionEngine.EventType type = ExecutionEngine.EventType.values()[ordinal];
            DREvent newEvent;
            switch (type) {
                case POISON_PILL:
                    // Only the poison pill is given the sending host here; types not listed in
                    // this switch become DRUnknownEvent.
                    newEvent = new DRPoisonPillEvent(bb, receivedFromHost);
                    break;
                case CATALOG_UPDATE:
                    newEvent = new DRCatalogUpdateEvent(bb);
                    break;
                case DR_STREAM_START:
                    newEvent = new DRStreamStartEvent(bb);
                    break;
                case SWAP_TABLE:
                    newEvent = new DRSwapTableEvent(bb);
                    break;
                case DR_STREAM_END:
                    // Stream end has no payload, so nothing more is read from the buffer.
                    newEvent = new DRStreamEndEvent();
                    break;
                case DR_ELASTIC_CHANGE:
                    newEvent = new DRElasticChangeEvent(bb);
                    break;
                case DR_ELASTIC_REBALANCE:
                    newEvent = new DRElasticRebalanceEvent(bb);
                    break;
                default:
                    newEvent = new DRUnknownEvent(ordinal);
            }
            return newEvent;
        } catch (IndexOutOfBoundsException e) {
            return new DRUnknownEvent(ordinal);
        }
    }

    public DREvent(ExecutionEngine.EventType type) {
        this(type, null);
    }


    public DREvent(ExecutionEngine.EventType type, String receivedFromHost) {
        m_type = type;
        m_receivedFromHost = receivedFromHost;
    }

    @Override
    public String toString() {
        return m_type.toString();
    }
    @Override
    public void serialize(ByteBuffer buf) throws IOException {
        // The ordinal is written as one byte, matching the single byte read in deserializeEvent
        // and the size of 1 reported below.
        buf.put((byte)m_type.ordinal());
    }

    @Override
    public void cancel() {}

    @Override
    public int getSerializedSize() throws IOException {
        return 1;
    }
}
