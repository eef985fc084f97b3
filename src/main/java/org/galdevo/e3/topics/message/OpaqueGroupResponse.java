/*
 * Response for group requests whose body is already encoded, held as one varbinary chunk per row
 * in column 0 of a VoltTable. Writing emits an optional throttle time followed by the chunks in
 * row order, and size sums the same pieces, so the two must walk the table the same way. toString
 * rebuilds those bytes and parses them with the Kafka message class for OFFSET_COMMIT or
 * OFFSET_FETCH to show readable content. The version is fixed at construction and must match the
 * version given to size and write.
 */
package org.galdevo.e3.topics.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;

import org.apache.kafka.common.message.OffsetCommitResponseData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Readable;
import org.apache.kafka.common.protocol.Writable;
import org.galdevo.VoltTable;
import org.galdevo.e3.topics.ByteBufAccessor;
import org.galdevo.utils.VoltTableUtil;

public class OpaqueGroupResponse extends ApiKeyBasedMessage implements TopicsResponse {

    private final short m_version;
    private final VoltTable m_table;
    private int m_throttleTimeMs;
    
    public OpaqueGroupResponse(ApiKeys key, short version, VoltTable table) {
        super(key);
        m_version = version;
        m_table = table;
    }

        @Override
    public void read(Readable readable, short version) {
            throw new UnsupportedOperationException();
    }

    @Override
    public int size(short version) {
        assert(m_version == version) : "Response for " + getKey() + " version " + m_version + " not same as " + version;
        // Resetting the row cursor lets size and write each walk every row, whichever is called
        // first.
        m_table.resetRowPosition();
        // Throttle time adds 4 bytes from version 3 on; e.g. version 3 with chunks of 10 and 6
        // bytes gives 4 + 10 + 6 = 20.
        int length = hasThrottleTimeMs() ? 4 : 0;
        while (m_table.advanceRow()) {
            length += m_table.getVarbinaryLen(0);
        }
        return length;
    }

    @Override
    public void write(Writable writable, short version) {
        assert(m_version == version) : "Response for " + getKey() + " version " + m_version + " not same as " + version;
        if (hasThrottleTimeMs()) {
            writable.writeInt(m_throttleTimeMs);
        }
        m_table.resetRowPosition();
        while (m_table.advanceRow()) {
            writable.writeArray(m_table.getVarbinary(0));
        }
    }
    
    @Override
    public String toString() {
        CompositeByteBuf composite = Unpooled.compositeBuffer();
        if (hasThrottleTimeMs()) {
            ByteBuf throttleTimeMs = Unpooled.buffer(Integer.BYTES);
            throttleTimeMs.writeInt(m_throttleTimeMs);
            composite.addComponent(true,  throttleTimeMs);
        }
        // The composite starts with the throttle bytes, so the parser sees the same layout that
        // write produces.
        VoltTableUtil.joinLargeBuffer(m_table, composite);
        ByteBufAccessor accessor = new ByteBufAccessor(composite);
        switch (getKey()) {
        case OFFSET_COMMIT:
            return new OffsetCommitResponseData(accessor, m_version).toString();
        case OFFSET_FETCH:
            return new OffsetFetchResponseData(accessor, m_version).toString();
        default:
            return super.toString();
        }
    }
        
    @Override
    public OpaqueGroupResponse setThrottleTimeMs(int throttleTimeMs) {
        m_throttleTimeMs = throttleTimeMs;
        return this;
    }
    
    @Override
    public int throttleTimeMs() {
        return m_throttleTimeMs;
    }
    
    private boolean hasThrottleTimeMs() {
        return m_version >= 3;
    }
}
