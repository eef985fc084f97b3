/*
 * Frames DR traffic from producer to consumer as a 4-byte length, a one-byte MessageType ordinal
 * and a body. On the sending side, DRProducerDispatcher wraps control responses, heartbeats,
 * echoed request bytes and InvocationBuffer data in DeferredSerialization objects and enqueues
 * them on a Connection's write stream, so the bytes are produced only when that stream serializes
 * them. On the receiving side, deserialize takes a buffer positioned at the type byte and builds a
 * ProducerMessage. Control and unknown-request payloads are kept as raw bytes and parsed only when
 * their call() runs.
 */
package org.galdevo.dr2;

import com.google.protobuf.CodedInputStream;
import com.google_voltpatches.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.Callable;

import org.voltcore.logging.VoltLogger;
import org.voltcore.network.Connection;
import org.voltcore.utils.DeferredSerialization;
import org.galdevo.dr2.DRConsumerProtocol.ConnectResponse;
import org.galdevo.dr2.DRConsumerProtocol.CtrlRequest;
import org.galdevo.dr2.DRConsumerProtocol.CtrlResponse;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.dr2.DRProducerProtocol.ProducerMessage.MessageType;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.pmsg.DRAgent.CtrlEnvelope;

/**
 * Defines the message types sent from the producer to the consumer
 * Defines the dispatch interface that the producer uses to send back
 * responses and buffer data
 *
 */
public class DRProducerProtocol implements DRProtocol {

    private static final VoltLogger m_drLog = new VoltLogger("DR");
    /**
     * Built once at class load and shared by every heartbeat, since its content never changes.
     */
    private static final byte[] HEARTBEAT_BYTES;
    static {
        // The heartbeat is a RESPONSE envelope whose id is built from -1 components
        DRAgent.CtrlEnvelope.Builder builder = DRAgent.CtrlEnvelope.newBuilder();
        builder.setType(DRAgent.CtrlEnvelope.Type.RESPONSE);
        builder.setId(DRConsumerProtocol.makeUUIDFromComponents(-1, -1));
        HEARTBEAT_BYTES = builder.build().toByteArray();
    }

    /**
     * Base class defining how responses and buffer data are sent from the producer to the consumer.
     */
    public static abstract class DRProducerDispatcher {
        /**
         * Send a heartbeat to the connection defined in {@code conn}.
         * It is sent as an UNKNOWN_REQUEST message holding a RESPONSE envelope
         * whose id is built from -1 components.
         * @param conn The connection to send to
         */
        protected void heartbeat(Connection conn) {
            send( new ServerResponseArray( MessageType.UNKNOWN_REQUEST, HEARTBEAT_BYTES),
                  conn);
        }

        /**
         * Sets the status on the response and sends it to the connection,
         * serialized for the given protocol version.
         */
        protected void reply(DRAgent.CtrlProtoResponse.Builder respb, ResponseStatus status,
                Connection conn, int protocolVersion) {
            Preconditions.checkNotNull(respb);
            // The status travels as the enum's ordinal, so the order of ResponseStatus constants
            // is part of the wire format.
            respb.setStatus(status.ordinal());

            // The builder is turned into bytes by DRMessagesTranslator with a layout chosen by
            // protocolVersion, so one reply path serves consumers that speak different versions.
            send( new ServerResponseArray( MessageType.CTRL_RESPONSE,
                                           DRMessagesTranslator.getResponseByteArray(respb,protocolVersion)),
                  conn);
        }

        /**
         * Sends the given bytes back unchanged under UNKNOWN_REQUEST, the same type that
         * heartbeats use.
         */
        protected void unknownRequest(byte[] requestBytes, Connection conn) {
            send( new ServerResponseArray( MessageType.UNKNOWN_REQUEST, requestBytes), conn);
        }

        /**
         * The InvocationBuffer is handed to ServerResponseData, which releases it with the
         * callback queue once it is written or cancelled.
         */
        protected void sendData(InvocationBuffer ib, Connection conn, Queue<Runnable> callbacks) {
            send( new ServerResponseData(ib,callbacks), conn);
        }

        /**
         * Starts a response that carries the request envelope's id and type, so the reply echoes
         * the request's identity. Callers add the body and pass the builder to reply, which sets
         * the status.
         */
        protected DRAgent.CtrlProtoResponse.Builder responseFor(final CtrlRequest request) {
            DRAgent.CtrlProtoResponse.Builder respb = DRAgent.CtrlProtoResponse.newBuilder();

            DRAgent.CtrlEnvelope env = request.request();

            respb.setId(env.getId());
            respb.setType(env.getType());

            return respb;
        }

        /**
         * This only queues the message. The write stream calls getSerializedSize and serialize
         * later.
         */
        private void send(DeferredSerialization message, Connection conn) {
            Preconditions.checkNotNull(conn);
            conn.writeStream().enqueue(message);
        }
    }

    /**
     * Represents a message sent from the producer to the consumer
     */
    public static interface ProducerMessage {
        /**
         * Each constant's ordinal is its one-byte wire code (BUFFER_DATA 0, CTRL_RESPONSE 1,
         * UNKNOWN_REQUEST 2, CATALOG_UPDATE 3). The serializers below write it and deserialize
         * decodes it, so constants can be appended but never reordered.
         */
        static public enum MessageType {
            BUFFER_DATA,
            CTRL_RESPONSE,
            UNKNOWN_REQUEST,
            CATALOG_UPDATE
        };
        public MessageType getMessageType();
    }

    /**
     * get() consumes the type byte and leaves the buffer at the body for the message constructors.
     * CATALOG_UPDATE is a known type, but it is rejected here.
     */
    public static ProducerMessage deserialize(ByteBuffer message, String sourceHost, int protocolVersion) {
        byte t = message.get();
        assert(t < MessageType.values().length);
        MessageType type = MessageType.values()[t];

        switch(type) {
        case BUFFER_DATA:
            return new BufferDataMessage(message, sourceHost);
        case CTRL_RESPONSE:
            return new CtrlResponseMessage(message, protocolVersion);
        case UNKNOWN_REQUEST:
            return new UnknownRequestMessage(message);
        case CATALOG_UPDATE:
            throw new IllegalArgumentException("Shouldn't have received CATALOG_UPDATE message");
        }
        throw new IllegalArgumentException("Deserializing bad MessageType: " + type);
    }

    public static final class BufferDataMessage implements ProducerMessage {
        public final InvocationBuffer ib;

        private BufferDataMessage(ByteBuffer serializedBuffer, String sourceHost) {
            // slice() starts at the current position, so the InvocationBuffer sees only the body
            // after the type byte while sharing the same memory.
            ByteBuffer bb = serializedBuffer.slice();
            ib = new InvocationBuffer(bb, sourceHost);
        }

        @Override
        public MessageType getMessageType() {
            return MessageType.BUFFER_DATA;
        }
    }

    /**
     * Parsing is deferred to call(), which also handles a protocol version of -1 by trying
     * versions in turn.
     */
    public static final class CtrlResponseMessage implements ProducerMessage, Callable<CtrlResponse> {
        private final byte[] m_serializedResponse;
        private final int m_protocolVersion;

        private CtrlResponseMessage(ByteBuffer serializedResponse, int protocolVersion) {
            assert(serializedResponse.hasArray());
            // Keeps the whole backing array rather than just the remaining bytes, so the stored
            // contents do not depend on the buffer's position.
            m_serializedResponse = serializedResponse.array();
            m_protocolVersion = protocolVersion;
        }

        @Override
        public CtrlResponse call() throws Exception {
            // A version of -1 means the version is not yet known, so version 7 is tried first. Its
            // result is kept only if it is a CONNECT response that is not a SUCCESS reporting a
            // version below 7. Otherwise, or if parsing throws, the bytes are parsed again as
            // version 3, and that attempt's exceptions reach the caller. For example, a SUCCESS
            // connect response that claims version 5 is discarded and reparsed as version 3.
            if (m_protocolVersion == -1) {
                CtrlResponse response = null;
                try {
                    response = DRConsumerProtocol.deserializeResponse(m_serializedResponse, 7);
                    if (response.getType() != CtrlEnvelope.Type.CONNECT) {
                        if (m_drLog.isDebugEnabled()) {
                            m_drLog.debug("Deserializing using default protocol version gave incorrect type");
                        }
                        response = null;
                    } else {
                        ConnectResponse connectResponse = (ConnectResponse) response;
                        if (connectResponse.getStatus() == ResponseStatus.SUCCESS
                                && connectResponse.getProtocolVersion() < 7) {
                            if (m_drLog.isDebugEnabled()) {
                                m_drLog.debug("Deserializing using default protocol version gave incorrect version in response");
                            }
                            response = null;
                        }
                    }
                } catch (Throwable t) {
                    if (m_drLog.isDebugEnabled()) {
                        m_drLog.debug("Failed to deserialize using default protocol version. " +
                                "Falling back to first compatibility protocol version(3)");
                    }
                    response = null;
                }

                if (response == null) {
                    if (m_drLog.isDebugEnabled()) {
                        m_drLog.debug("Attempting deserialization using first compatibility protocol version(3)");
                    }
                    response = DRConsumerProtocol.deserializeResponse(m_serializedResponse, 3);
                }
                return response;
            } else {
                // With a known version there is a single attempt and no fallback, so parse errors
                // propagate to the caller.
                return DRConsumerProtocol.deserializeResponse(m_serializedResponse, m_protocolVersion);
            }
        }

        @Override
        public MessageType getMessageType() {
            return MessageType.CTRL_RESPONSE;
        }
    }

    public static final class UnknownRequestMessage implements ProducerMessage, Callable<DRAgent.CtrlEnvelope> {
        public final byte[] payload;

        private UnknownRequestMessage(ByteBuffer payload) {
            assert(payload.hasArray());
            this.payload = payload.array();
        }

        @Override
        public DRAgent.CtrlEnvelope call() throws IOException {
            // Parsing starts at index 1 of the backing array and covers length-1 bytes. This skips
            // the type byte read by deserialize, which relies on that byte sitting at index 0.
            return DRAgent.CtrlEnvelope.parseFrom(CodedInputStream.newInstance(this.payload, 1, this.payload.length-1));
        }

        @Override
        public MessageType getMessageType() {
            return MessageType.UNKNOWN_REQUEST;
        }
    }

    /**
     * Wrapper of data to be sent back to the consumer as response to a message
     * For data messages see {@link ServerResponseData}
     */
    private static class ServerResponseArray implements DeferredSerialization {
        private final byte m_type;
        private final byte[] m_response;

        private ServerResponseArray(MessageType type, byte[] payload) {
            // Stored as a single byte, matching the one type byte that deserialize reads.
            m_type = (byte)type.ordinal();
            m_response = payload;
        }

        @Override
        public void serialize(ByteBuffer buf) throws IOException {
            // The length prefix counts everything after itself. When the buffer's capacity equals
            // getSerializedSize, a 10-byte payload gives capacity 15 and a prefix of 11.
            buf.putInt(buf.capacity()-4);
            buf.put(m_type);
            buf.put(m_response);
        }

        @Override
        public void cancel() {}

        @Override
        public int getSerializedSize() throws IOException {
            // 4-byte length, then the 1-byte type, then the payload.
            return 4+1 + m_response.length;
        }

    }

    /**
     * Wrapper for serialization of buffer data.
     * When serializing or cancelling, the {@link InvocationBuffer} is released
     * with the {@code callbackQueue}
     */
    private static class ServerResponseData implements DeferredSerialization {
        private final static byte TYPE = (byte)MessageType.BUFFER_DATA.ordinal();
        final InvocationBuffer m_ib;
        final Queue<Runnable> m_callbackQueue;

        ServerResponseData( InvocationBuffer ib, Queue<Runnable> callbackQueue) {
            m_ib = ib;
            m_callbackQueue = callbackQueue;
        }

        /* (non-Javadoc)
         * @see org.voltcore.utils.DeferredSerialization#serialize(java.nio.ByteBuffer)
         */
        @Override
        public void serialize(ByteBuffer buf) throws IOException {
            buf.putInt(buf.capacity() - 4);
            buf.put(TYPE);
            buf.put(m_ib.serialize());

            // Released right after its bytes are copied into buf, so the InvocationBuffer must not
            // be used after serialize. cancel covers the path where the message is never written.
            m_ib.release(m_callbackQueue);
        }

        /* (non-Javadoc)
         * @see org.voltcore.utils.DeferredSerialization#cancel()
         */
        @Override
        public void cancel() {
            m_ib.release(m_callbackQueue);
        }

        /* (non-Javadoc)
         * @see org.voltcore.utils.DeferredSerialization#getSerializedSize()
         */
        @Override
        public int getSerializedSize() throws IOException {
            // Only the bytes from consumerDataOffset to size count as body. For example, size 1000
            // and offset 40 give 4+1+960 = 965.
            return 4+1+m_ib.size()-m_ib.consumerDataOffset();
        }
    }
}
