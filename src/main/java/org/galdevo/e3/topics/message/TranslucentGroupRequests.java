/*
 * Decodes OffsetCommit and OffsetFetch requests only in part: the group id and, for commits, the
 * member fields are read at once, while all later bytes are kept raw. The topic list in that
 * remainder is parsed later on demand with the Kafka topic data classes, using the version
 * recorded during read. These requests can be read but not sized or written. read relies on the
 * Readable being a ByteBufAccessor to learn how many bytes remain.
 */
package org.galdevo.e3.topics.message;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.kafka.common.message.OffsetCommitRequestData;
import org.apache.kafka.common.message.OffsetFetchRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Message;
import org.apache.kafka.common.protocol.Readable;
import org.apache.kafka.common.protocol.Writable;
import org.galdevo.e3.topics.ByteBufAccessor;

public abstract class TranslucentGroupRequests {

    private TranslucentGroupRequests() {}

    public final static class OffsetCommitRequest extends AbstractOpaqueGroupRequest {

        /**
         * Values that stand for version 0 requests, which carry no generation or member fields;
         * readExtra assigns the same defaults explicitly.
         */
        private int m_generationId = -1;
        private String m_memberId = "";
        private String m_groupInstanceId;
        private List<OffsetCommitRequestData.OffsetCommitRequestTopic> m_topics;

        public OffsetCommitRequest() {
            super(ApiKeys.OFFSET_COMMIT);
        }

        public int generationId() {
            return m_generationId;
        }

        public String memberId() {
            return m_memberId;
        }

        public String groupInstanceId() {
            return m_groupInstanceId;
        }

        /**
         * Parsed from the remainder on first call and cached, so later calls return the same list
         * without parsing again.
         */
        public List<OffsetCommitRequestData.OffsetCommitRequestTopic> topics() {
            if (m_topics == null) {
                ByteBufAccessor accessor = new ByteBufAccessor(Unpooled.wrappedBuffer(m_remainder));
                m_topics = readOpaqueRequests(accessor, OffsetCommitRequestData.OffsetCommitRequestTopic::new);
            }
            return m_topics;
        }

        @Override
        void readExtra(Readable readable, short version) {
            // Field presence follows the version: e.g. version 1 reads generation and member id,
            // version 7 adds the group instance id, and versions 2 to 4 carry a retention time
            // that must be consumed so the remainder begins at the topic count.
            m_generationId = version >= 1 ? readable.readInt() : -1;
            m_memberId = version >= 1 ? readable.readNullableString() : "";
            m_groupInstanceId = version >= 7 ? readable.readNullableString() : null;
            // Ignore retention time in version 2 thru 4
            if (version >= 2 && version <= 4) {
                readable.readLong();
            }
        }

        @Override
        public String toString() {
            return "OffsetCommitRequest [m_version=" + m_version + ", groupId()=" + groupId() + ", m_generationId=" + m_generationId + ", m_memberId=" + m_memberId
                    + ", m_groupInstanceId=" + m_groupInstanceId + ", m_topics=" + topics() + "]";
        }

    }

    public final static class OffsetFetchRequest extends AbstractOpaqueGroupRequest {

        public OffsetFetchRequest() {
            super(ApiKeys.OFFSET_FETCH);
        }

        @Override
        public String toString() {
            ByteBufAccessor accessor = new ByteBufAccessor(Unpooled.wrappedBuffer(m_remainder));
            // Parses the remainder afresh on every call; nothing is cached for fetch requests.
            return "OffsetFetchRequest [m_version=" + m_version + ", groupId()=" + groupId() + ", m_generationId=" + ", m_topics=" + readOpaqueRequests(accessor, OffsetFetchRequestData.OffsetFetchRequestTopic::new)
                    + "]";
        }
    }

    /**
     * Shared base that records the version and group id, lets subclasses read fixed fields through
     * readExtra, then keeps all remaining bytes.
     */
    private static abstract class AbstractOpaqueGroupRequest  extends ApiKeyBasedMessage {

        /**
         * Version seen by read, reused when parsing the remainder so topic entries decode with the
         * matching layout.
         */
        short m_version;
        private String m_groupId;
        byte [] m_remainder;

        protected AbstractOpaqueGroupRequest(ApiKeys key) {
            super(key);
        }

        public String groupId() {
            return m_groupId;
        }

        public byte [] remainder() {
            return m_remainder;
        }

        @Override
        public final void read(Readable readable, short version) {
            m_version = version;
            m_groupId = readable.readNullableString();
            if (m_groupId == null) {
                // A null group id rejects the whole request with IllegalArgumentException before
                // any later field is read.
                throw new IllegalArgumentException("groupId is null");
            }
            // Add any work that needs to be done before reading the remainder
            readExtra(readable, version);
            // Be lazy for the rest
            m_remainder = new byte[((ByteBufAccessor)readable).readableBytes()];
            // Everything still readable in the buffer is taken as this request's remainder.
            readable.readArray(m_remainder);
        }
        
        /**
         * Reads nothing by default; subclasses override it to consume fields that sit before the
         * topic list.
         */
        void readExtra(Readable readable, short version) {}
        
        @Override
        public int size(short version) { throw new UnsupportedOperationException(); }

        @Override
        public void write(Writable writable, short version) { throw new UnsupportedOperationException(); }
        
        // Takes advantage of laziness to parse the extracted remainder section later
        <R extends Message> List<R> readOpaqueRequests(Readable readable, Supplier<R> factory) {
            // The remainder starts with a 4-byte topic count and each entry is then read with the
            // stored version; e.g. a count of 2 yields two messages in buffer order.
            ArrayList<R> requests = new ArrayList<>();
            int size = readable.readInt();
            for (int i = 0; i < size; ++i) {
                R request = factory.get();
                request.read(readable, m_version);
                requests.add(request);
            }
            return requests;
        }

    }

}
