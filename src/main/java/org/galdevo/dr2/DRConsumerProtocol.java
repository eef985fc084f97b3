/*
 * Wraps the DR control protobuf messages (DRAgent.CtrlEnvelope for requests,
 * DRAgent.CtrlProtoResponse for replies) in typed Java objects. A DRConsumer builds outgoing
 * requests, each stamped with its own instance id plus the next id from its generator. Requests
 * are built lazily and written through the DeferredSerialization contract as an int length
 * followed by the protobuf bytes. Incoming bytes go through deserializeRequest or
 * deserializeResponse, which switch on the envelope type to pick a wrapper class. Response
 * wrappers check required fields and their type-specific body in the constructor, so a malformed
 * reply throws IllegalArgumentException before any accessor runs.
 */
package org.galdevo.dr2;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.voltcore.utils.DeferredSerialization;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.utils.MiscUtils;

/**
 * Provides protocol serialization and deserialization of DR TCP
 * ctrl messages.  Basic idea is to wrap DRAgent (protobuf) messages with
 * a callable interface.  Note, uses delayed serialization provided by the
 * underlying transport stack.
 */
public class DRConsumerProtocol
{
    /**
     * Ctrl response status codes
     */
    public enum ResponseStatus
    {
        /**
         * This response instance represents a non-existent response
         * message.
         */
        RESPONSE_UNAVAILABLE,

        /**
         * Response status is success.
         */
        SUCCESS,

        /**
         * The target ICE remote executed the request, but clients should consider
         * the remote request a failure.
         */
        FAILURE,

        /**
         * The target ICE remote did not executed the request due to a protocol error.
         */
        ERROR
    }


    /**
     * Actions specific to a ICE agent in DR consumer mode.
     */
    public abstract static class DRConsumer
    {
        /**
         * Random 64-bit id taken from an MD5 digest of a random UUID; it is the instance half of
         * every request id this consumer creates, so ids from different consumers are told apart
         * by this value.
         */
        final long m_instance;
        /**
         * Supplies the count half of each request id; every factory method below draws one value
         * from it per request.
         */
        private final UniqueIdGenerator m_generator;

        /**
         * The id is made by writing the UUID's low and high 64-bit halves into a buffer, hashing
         * the buffer with MD5 and keeping the first 8 digest bytes as a long.
         */
        public DRConsumer()
        {
            UUID uuid = UUID.randomUUID();

            // The digest covers the whole 128-byte backing array: the 16 bytes written below come
            // first and the remaining 112 stay zero, which adds nothing random but is still
            // hashed.
            ByteBuffer buf = ByteBuffer.allocate(128);
            buf.putLong(uuid.getLeastSignificantBits());
            buf.putLong(uuid.getMostSignificantBits());

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Hashes buf.array(), the full backing array, not just the 16 bytes written, so the
            // position left by putLong has no effect.
            md.update(buf.array());

            // MD5 yields 16 bytes; getLong reads the first 8 in ByteBuffer's default big-endian
            // order, and the last 8 are dropped.
            m_instance = ByteBuffer.wrap(md.digest()).getLong();
            m_generator = new UniqueIdGenerator(0,0);
        }

        /**
         * The partition, acked DR id and latency are copied into the Ack body; the id pair
         * (m_instance, next generated id) tags the request so its reply can be matched by getId.
         */
        protected AckRequest ackRequest(int partitionId, long ackDRId, long averageRowLatencyNanos) {
            return new AckRequest(m_instance, m_generator.getNextUniqueId(), partitionId, ackDRId, averageRowLatencyNanos);
        }

        /**
         * A null drInterface leaves out the NodeInfo, and drPort is then ignored (see the
         * ConnectRequest constructor).
         */
        protected ConnectRequest connectRequest(int clusterId, long clusterCreationId, long clusterRecoveryId, int protocolVersion, String drInterface, int drPort) {
            return new ConnectRequest(m_instance, m_generator.getNextUniqueId(), clusterId, clusterCreationId, clusterRecoveryId, protocolVersion, drInterface, drPort);
        }

        /**
         * includeMesh decides which shape QueryResponse.validate expects in the reply: several
         * clusters when true, exactly one when false.
         */
        protected QueryRequest queryRequest(boolean includeMesh) {
            return new QueryRequest(m_instance, m_generator.getNextUniqueId(), includeMesh);
        }

        protected SnapshotRequest snapshotRequest(int globalPartitionCount) {
            return new SnapshotRequest(m_instance, m_generator.getNextUniqueId(), globalPartitionCount);
        }

        /**
         * ackedDRId ends up in the Subscribe message's rewindToUniqueId field.
         */
        protected SubscribeRequest subscribeRequest(int partitionId, boolean isCovering, long ackedDRId, boolean isSyncingSnapshot) {
            return new SubscribeRequest(m_instance, m_generator.getNextUniqueId(), partitionId, isCovering, ackedDRId, isSyncingSnapshot);
        }

        /**
         * The list is copied into the StartCursor builder via addAllClusterInfo; this side does
         * not check its length.
         */
        protected StartCursorRequest startCursorRequest(List<DRAgent.ClusterInfo> clusterInfoList) {
            return new StartCursorRequest(m_instance, m_generator.getNextUniqueId(), clusterInfoList);
        }
    }

    /**
     * Test support
     */
    static class DRProducerForTest
    {
        /**
         * Only ACK and CONNECT get a body here, because their validate methods reject a SUCCESS
         * response that has no such field; a QUERY reply comes from queryResponseForTest.
         */
        static CtrlResponse statusResponseForTest(DRAgent.CtrlEnvelope.Type type, boolean success)
        {
            // success chooses SUCCESS, and false chooses FAILURE; the status goes into the message
            // as the enum ordinal (1 or 2).
            DRAgent.CtrlProtoResponse.Builder respb = response(type, success ? ResponseStatus.SUCCESS : ResponseStatus.FAILURE);

            // For a FAILURE status the bodies are not needed, since validate returns early on any
            // status other than SUCCESS; adding them anyway makes no difference.
            switch (type) {
            case ACK: {
                DRAgent.AckResponse.Builder ackResponse = DRAgent.AckResponse.newBuilder();
                respb.setAckResponse(ackResponse);
                break;
            }
            case CONNECT: {
                respb.setConnectResponse(DRAgent.ConnectResponse.newBuilder());
                break;
            }
            default:
                break;
            }

            // Goes through the same type switch and validation as a received reply, so a SUCCESS
            // QUERY built here would throw for lacking a query body.
            return deserializeResponse(respb.build());
        }

        /**
         * Builds a single-cluster, non-mesh reply; validate then requires a creation id, a global
         * partition count and at least one node, so an empty nodes list makes the constructor
         * throw.
         */
        static QueryResponse queryResponseForTest(byte clusterId, long creationId, int globalPartitionCount, List<DRAgent.NodeInfo> nodes, List<DRAgent.PartitionInfo> partitions)
        {
            DRAgent.CtrlProtoResponse.Builder respb = response(DRAgent.CtrlEnvelope.Type.QUERY, ResponseStatus.SUCCESS);
            DRAgent.QueryResponse.Builder queryResponse = DRAgent.QueryResponse.newBuilder();
            DRAgent.ClusterInfo.Builder clusterInfo = DRAgent.ClusterInfo.newBuilder();
            clusterInfo.setClusterId(clusterId);
            clusterInfo.setCreationId(creationId);
            clusterInfo.setGlobalPartitionCount(globalPartitionCount);
            // addAll copies the list entries into the builder.
            clusterInfo.addAllNodeInfo(nodes);
            clusterInfo.addAllPartitionInfo(partitions);
            queryResponse.addClusterInfo(clusterInfo);
            respb.setQueryResponse(queryResponse);
            // Calls the constructor directly instead of deserializeResponse; it still runs the
            // same validation through the CtrlResponse constructor.
            return new QueryResponse(respb.build());
        }

        /**
         * Fills in only the fields checkValid demands for every response: type, status and id.
         */
        private static DRAgent.CtrlProtoResponse.Builder response(DRAgent.CtrlEnvelope.Type type, ResponseStatus status)
        {
            DRAgent.CtrlProtoResponse.Builder respb = DRAgent.CtrlProtoResponse.newBuilder();
            respb.setType(type);
            // Status travels as the enum's ordinal, so reordering ResponseStatus changes the wire
            // values; CtrlResponse maps the int back by the same ordinal.
            respb.setStatus(status.ordinal());
            // A fixed id of (0, 0); test replies are not matched to a request by id.
            respb.setId(makeUUIDFromComponents(0,0));
            return respb;
        }
    }

    /**
     * Constructs a ctrl request using deserialized data.
     *
     * @param serializedRequest input data
     * @return ctrl request instance
     * @throws InvalidProtocolBufferException
     */
    public static CtrlRequest deserializeRequest(byte[] serializedRequest) throws InvalidProtocolBufferException
    {
        // Parse errors leave parseFrom as InvalidProtocolBufferException; only an unknown type
        // reaches the IllegalArgumentException below.
        DRAgent.CtrlEnvelope request = DRAgent.CtrlEnvelope.parseFrom(serializedRequest);
        DRAgent.CtrlEnvelope.Type type = request.getType();
        // Each case builds the wrapper whose getType matches, which the CtrlRequest constructor
        // asserts.
        switch (request.getType()) {
        case ACK:
            return new AckRequest(request);
        case CONNECT:
            return new ConnectRequest(request);
        case QUERY:
            return new QueryRequest(request);
        case SNAPSHOT_REQ:
            return new SnapshotRequest(request);
        case SUBSCRIBE:
            return new SubscribeRequest(request);
        case START_CURSOR:
            return new StartCursorRequest(request);
        default:
            throw new IllegalArgumentException("Received unexpected ctrl message type: " + type);
        }
    }


    /**
     * Constructs a ctrl response using deserialized data.
     *
     * @param serializedResponse serialized response
     * @param protocolVersion remote response protocol version
     * @return ctrl response instance
     * @throws IOException
     */
    public static CtrlResponse deserializeResponse(byte[] serializedResponse, int protocolVersion) throws IOException
    {
        // DRMessagesTranslator turns the bytes for the given protocol version into a
        // CtrlProtoResponse, which the private overload then wraps by type.
        return deserializeResponse(DRMessagesTranslator.deserializeResponse(serializedResponse, protocolVersion));
    }

    /**
     * Constructs a ctrl response using raw protobuf pojo instance.
     */
    private static CtrlResponse deserializeResponse(DRAgent.CtrlProtoResponse response)
    {
        // The assert runs only with assertions on; without them a missing type reaches the switch
        // and, failing any case, ends in the default branch's exception.
        assert (response.hasType());
        // Each constructor calls checkValid, so the wrapper comes back validated or the call
        // throws IllegalArgumentException.
        switch (response.getType()) {
        case ACK:
            return new AckResponse(response);
        case CONNECT:
            return new ConnectResponse(response);
        case QUERY:
            return new QueryResponse(response);
        case SNAPSHOT_REQ:
            return new SnapshotResponse(response);
        case SUBSCRIBE:
            return new SubscribeResponse(response);
        case START_CURSOR:
            return new StartCursorResponse(response);
        default:
            throw new IllegalArgumentException("Deserializing bad response type: " + response.getType());
        }
    }

    /**
     * Ctrl message root interface.
     */
    public static abstract class CtrlMessage
    {
        /** @return CtrlEnvelope or CtrlProtoResponse id */
        public abstract DRAgent.UUID getId();

        /** @return Message ctrl type */
        public abstract DRAgent.CtrlEnvelope.Type getType();
    }

    /**
     * Base wrapper class for a ctrl request message.
     */
    public static abstract class CtrlRequest extends CtrlMessage implements DeferredSerialization
    {
        /**
         * Set for received requests, or built from builder on first use; once set it never
         * changes.
         */
        private DRAgent.CtrlEnvelope request = null;
        /**
         * Non-null only between construction of an outgoing request and its first request() call;
         * subclass constructors fill in their body through it right after super returns.
         */
        protected DRAgent.CtrlEnvelope.Builder builder = null;

        /**
         * getType() is a virtual call made before the subclass fields are set up; it works because
         * every subclass returns a constant.
         */
        private CtrlRequest(DRAgent.CtrlEnvelope request)
        {
            assert (request.getType() == getType());
            assert (request.hasId());
            this.request = request;
        }

        /**
         * Sets type and id first; the subclass constructor adds the type-specific body to builder
         * afterwards.
         */
        private CtrlRequest(long instance, long requestId)
        {
            builder = DRAgent.CtrlEnvelope.newBuilder();
            builder.setType(getType());
            builder.setId(makeUUIDFromComponents(instance, requestId));
        }

        /**
         * Returns ctrl message id.
         */
        @Override
        public DRAgent.UUID getId()
        {
            return request().getId();
        }

        /**
         * Copy serialized request to destination buffer.
         */
        @Override
        public void serialize(ByteBuffer buf) throws IOException
        {
            // The prefix is buf.capacity() - 4, so the caller must pass a buffer whose capacity is
            // exactly getSerializedSize(); e.g. a 30-byte envelope needs capacity 34 and writes
            // prefix 30 then the 30 bytes.
            buf.putInt(buf.capacity() - 4);
            buf.put(request().toByteArray());
        }

        /**
         * No-op: nothing is held that needs releasing if the transport drops the message.
         */
        @Override
        public void cancel()
        {
        }

        /**
         * @return serialized request length including length prefix
         * @throws IOException
         */
        @Override
        public int getSerializedSize() throws IOException
        {
            // The 4 is the int length prefix written by serialize.
            return request().getSerializedSize() + 4;
        }

        /**
         * @return protobuf pojo instance.
         */
        protected DRAgent.CtrlEnvelope request()
        {
            // The first call freezes the message: builder is built and cleared, so any builder
            // change after this point would be lost, and later calls return the same instance.
            if (request == null) {
                assert (builder != null);
                request = builder.build();
                builder = null;
            }
            return request;
        }

        @Override
        public String toString()
        {
            // Calling this on an outgoing request also triggers the lazy build in request().
            return TextFormat.shortDebugString(request());
        }
    }

    /**
     * Base wrapper class for a ctrl response message.
     *
     */
    public static abstract class CtrlResponse extends CtrlMessage
    {
        /** protobuf pojo instance */
        protected final DRAgent.CtrlProtoResponse response;

        /** Plain java enum status available out of band */
        protected final ResponseStatus status;

        /**
         * checkValid runs first and calls the subclass validate from here, before any subclass
         * field is set, so validate must use only its argument.
         */
        private CtrlResponse(DRAgent.CtrlProtoResponse response)
        {
            checkValid(response);
            // Set out of band status
            if (response.getStatus() < ResponseStatus.values().length) {
                // Ordinals map as 0 RESPONSE_UNAVAILABLE, 1 SUCCESS, 2 FAILURE, 3 ERROR; e.g. wire
                // status 2 gives FAILURE.
                status = ResponseStatus.values()[response.getStatus()];
            }
            else {
                // Any status at or above the enum size, e.g. 7, gives RESPONSE_UNAVAILABLE rather
                // than failing.
                status = ResponseStatus.RESPONSE_UNAVAILABLE;
            }

            this.response = response;
        }

        /** Validates response contents.  Delegates to children */
        protected abstract void validate(DRAgent.CtrlProtoResponse response);

        /**
         * @param response
         */
        protected void checkValid(DRAgent.CtrlProtoResponse response)
        {
            // A reply must carry id, type and status, and its type must be the one the wrapper
            // class stands for; e.g. a CONNECT reply given to AckResponse throws here.
            if (!response.hasId() ||
                !response.hasType() ||
                (response.getType() != getType()) ||
                !response.hasStatus()) {
                throw new IllegalArgumentException("Invalid control response received -  missing required fields");
            }
            // Body checks come only after the shared required fields have passed.
            validate(response);
        }

        /**
         * @return protobuf pojo id
         */
        @Override
        public DRAgent.UUID getId()
        {
            return response.getId();
        }

        /**
         * @return enumerated status
         */
        public ResponseStatus getStatus()
        {
            return status;
        }

        /**
         * @return String failure cause, or null for no cause.
         */
        public String getFailureCause()
        {
            // Returns null instead of protobuf's default empty string when no cause was sent.
            if (response.hasFailureCause()) {
                return response.getFailureCause();
            }

            return null;
        }

    }


    /**
     * Static creator method called by child classes.
     *
     * @param instance 64b unique DR client id.
     * @param requestId 64b unique request id
     * @return DRAgent UUID instance
     */
    static DRAgent.UUID makeUUIDFromComponents(long instance, long requestId)
    {
        // instance goes to the instance field and requestId to count; together the pair identifies
        // one request.
        DRAgent.UUID.Builder uuidb = DRAgent.UUID.newBuilder();
        uuidb.setInstance(instance);
        uuidb.setCount(requestId);
        return uuidb.build();
    }

    /*
     * Ctrl request and response method class below.
     */

    /**
     * AckRequest
     */
    public static class AckRequest extends CtrlRequest
    {
        /**
         * These asserts check a received Ack only when assertions are enabled; with them off,
         * missing fields read as protobuf defaults.
         */
        private AckRequest (DRAgent.CtrlEnvelope request)
        {
            super(request);
            assert (request.hasAck());
            DRAgent.Ack ack = request.getAck();
            assert (ack.hasPartitionId());
            assert (ack.hasTimestamp());
            assert (ack.hasAverageRowLatencyNanos());
        }

        private AckRequest(long instance, long requestId, int partitionId, long ackDRId, long averageRowLatencyNanos)
        {
            super(instance, requestId);
            DRAgent.Ack.Builder ackb = DRAgent.Ack.newBuilder();
            ackb.setPartitionId(partitionId);
            // The acked DR id travels in the Ack's timestamp field; getAckDRId reads it back from
            // there.
            ackb.setTimestamp(ackDRId);
            ackb.setAverageRowLatencyNanos(averageRowLatencyNanos);
            builder.setAck(ackb);
        }

        public int getPartitionId()
        {
            return request().getAck().getPartitionId();
        }

        public long getAckDRId()
        {
            // Reads the timestamp field, where the constructor stores the acked DR id.
            return request().getAck().getTimestamp();
        }

        public long getAverageRowLatencyNanos() {
            return request().getAck().getAverageRowLatencyNanos();
        }

        /**
         * @return CtrlEnvelope type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.ACK;
        }
    }

    /**
     * AckResponse
     */
    public static final class AckResponse extends CtrlResponse
    {
        private AckResponse(DRAgent.CtrlProtoResponse response)
        {
            super(response);
        }

        @Override
        protected void validate(DRAgent.CtrlProtoResponse response)
        {
            // Non-success replies pass without a body; isEndOfStream then reports false.
            if (response.getStatus() != ResponseStatus.SUCCESS.ordinal()) {
                // this should have failure cause. no special checking
                return;
            }

            // A SUCCESS ack reply must carry the AckResponse body.
            if (!response.hasAckResponse()) {
                throw new IllegalArgumentException("Invalid Ack control response - ack response fields not found");
            }
        }

        /**
         * @return CtrlProtoResponse type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.ACK;
        }

        /**
         * True only when the body is present, the flag is set and the flag is true; any missing
         * piece gives false.
         */
        public boolean isEndOfStream() {
            return response.hasAckResponse() && response.getAckResponse().hasIsEndOfStream() &&
                    response.getAckResponse().getIsEndOfStream();
        }
    }

    /**
     * ConnectRequest
     */
    public static class ConnectRequest extends CtrlRequest
    {
        private ConnectRequest (DRAgent.CtrlEnvelope request)
        {
            super(request);
            // Assertion-only checks; the four Connect fields and, if NodeInfo is present, its
            // hostname and port are expected.
            assert (request.hasConnect());
            DRAgent.Connect connect = request.getConnect();
            assert (connect.hasClusterId());
            assert (connect.hasClusterCreationId());
            assert (connect.hasClusterRecoveryId());
            assert (connect.hasProtocolVersion());
            if (connect.hasNodeInfo()) {
                assert (connect.getNodeInfo().hasHostname());
                assert (connect.getNodeInfo().hasDrport());
            }
        }

        private ConnectRequest(long instance, long requestId, int clusterId, long clusterCreationId,
                long clusterRecoveryId, int protocolVersion, String drInterface, int drPort)
        {
            super(instance, requestId);
            DRAgent.Connect.Builder connectb = DRAgent.Connect.newBuilder();
            connectb.setClusterId(clusterId);
            connectb.setClusterCreationId(clusterCreationId);
            connectb.setClusterRecoveryId(clusterRecoveryId);
            connectb.setProtocolVersion(protocolVersion);
            // Without an interface no NodeInfo is sent, so on the receiving side
            // getNodeInfoAsString and getDrInterface return null and getDrPort returns -1.
            if (drInterface != null) {
                DRAgent.NodeInfo.Builder nodeInfob = DRAgent.NodeInfo.newBuilder();
                nodeInfob.setHostname(drInterface);
                nodeInfob.setDrport(drPort);
                connectb.setNodeInfo(nodeInfob);
            }
            builder.setConnect(connectb);
        }

        public String getNodeInfoAsString() {
            if (!request().getConnect().hasNodeInfo()) {
                return null;
            }
            DRAgent.NodeInfo info = request().getConnect().getNodeInfo();
            // MiscUtils joins the hostname and DR port into one host:port string.
            return MiscUtils.getHostnameColonPortString(info.getHostname(), info.getDrport());
        }

        public String getDrInterface() {
            if (!request().getConnect().hasNodeInfo()) {
                return null;
            }
            return request().getConnect().getNodeInfo().getHostname();
        }

        public int getDrPort() {
            if (!request().getConnect().hasNodeInfo()) {
                return -1;
            }
            return request().getConnect().getNodeInfo().getDrport();
        }

        public byte getClusterId()
        {
            // The int cluster id is narrowed to a byte; values from 128 to 255 come out negative,
            // e.g. 200 becomes -56.
            return (byte)request().getConnect().getClusterId();
        }

        public long getClusterCreationId()
        {
            return request().getConnect().getClusterCreationId();
        }

        /**
         * @return cluster recovery id, or -1 when the request carries none
         */
        public long getClusterRecoveryId()
        {
            DRAgent.Connect connect = request().getConnect();
            // Gives -1 for a request that carries no recovery id, instead of protobuf's default 0.
            if (connect.hasClusterRecoveryId()) {
                return connect.getClusterRecoveryId();
            }
            return -1L;
        }

        /**
         * @return the protocol version specified in the connect
         */
        public int getProtocolVersion()
        {
            return request().getConnect().getProtocolVersion();
        }

        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.CONNECT;
        }
    }

    /**
     * ConnectResponse
     */
    public static final class ConnectResponse extends CtrlResponse
    {
        private ConnectResponse(DRAgent.CtrlProtoResponse response)
        {
            super(response);
        }

        @Override
        protected void validate(DRAgent.CtrlProtoResponse response)
        {
            // Non-success connect replies need no body; the accessors below then see protobuf's
            // empty default body and return their absent-value results.
            if (response.getStatus() != ResponseStatus.SUCCESS.ordinal()) {
                return;
            }

            // A SUCCESS connect reply must carry the ConnectResponse body.
            if (!response.hasConnectResponse()) {
                throw new IllegalArgumentException("Invalid Connect control response - connect response fields not found");
            }
        }

        /**
         * @return catalog commands crc, or Long.MIN_VALUE when absent
         */
        public long getCatalogCommandsCRC()
        {
            // Long.MIN_VALUE stands for "not sent" so a missing CRC is not read as 0.
            return (response.getConnectResponse().hasCatalogCRC()
                    ? response.getConnectResponse().getCatalogCRC()
                            : Long.MIN_VALUE);
        }

        /**
         * @return serialized catalog commands, or null when absent
         */
        public String getSerializedCatalogCommands()
        {
            return (response.getConnectResponse().hasCatalogSignature()
                    ? response.getConnectResponse().getCatalogSignature()
                            : null);
        }

        /**
         * @return protocol version, or Integer.MIN_VALUE when absent
         */
        public int getProtocolVersion() {
            // Integer.MIN_VALUE marks an absent version, separate from any real version number.
            return (response.getConnectResponse().hasProtocolVersion()
                    ? response.getConnectResponse().getProtocolVersion()
                            : Integer.MIN_VALUE);
        }

        /**
         * @return CtrlProtoResponse type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.CONNECT;
        }

        /**
         * Returns the list only when the body exists and has at least one entry.
         */
        public List<DRAgent.ClusterInfo> getClusterInfoList() {
            // empty when the response carries no cluster info
            return (response.hasConnectResponse() && response.getConnectResponse().getClusterInfoCount() > 0
                    ? response.getConnectResponse().getClusterInfoList()
                            : Collections.<DRAgent.ClusterInfo>emptyList());
        }
    }

    /**
     * QueryRequest
     */
    public static final class QueryRequest extends CtrlRequest
    {
        private QueryRequest (DRAgent.CtrlEnvelope request)
        {
            // No body checks here: a Query with no fields still parses, and isMeshQuery then reads
            // false.
            super(request);
        }

        private QueryRequest(long instance, long requestId, boolean includeMesh)
        {
            super(instance, requestId);
            DRAgent.Query.Builder queryB = DRAgent.Query.newBuilder();
            queryB.setIncludeMesh(includeMesh);
            builder.setQuery(queryB);
        }

        /**
         * @return whether detailed mesh information should be returned
         */
        public boolean isMeshQuery()
        {
            // An unset includeMesh reads as false, the protobuf default.
            return request().getQuery().getIncludeMesh();
        }

        /**
         * @return CtrlEnvelope type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.QUERY;
        }

        /**
         * Gives the same value as isMeshQuery.
         */
        public final boolean getIncludeMesh() {
            DRAgent.Query query = request().getQuery();
            return query == null ? false : query.getIncludeMesh();
        }
    }

    /**
     * QueryResponse
     */
    public static final class QueryResponse extends CtrlResponse
    {
        /**
         * Always non-null after construction: the first cluster of the reply, or the placeholder
         * with cluster id -1.
         */
        private final DRAgent.ClusterInfo m_cluster;
        /**
         * Boxed so that an absent signature can be told from a signature of 0: null means the
         * reply had none.
         */
        private final Long m_hashinatorSignature;

        private QueryResponse(DRAgent.CtrlProtoResponse response)
        {
            // validate has already run inside super, so a SUCCESS reply reaching the next line
            // meets the cluster-count rules checked there.
            super(response);
            // Runs after validate; a reply without any ClusterInfo, which only a non-success
            // status allows, gets one with cluster id -1 (no producer cluster).
            m_cluster = response.getQueryResponse().getClusterInfoCount() > 0 ?
                    response.getQueryResponse().getClusterInfo(0)
                    : DRAgent.ClusterInfo.newBuilder().setClusterId(-1).build();
            // Kept as null when the field is absent, which is what hasHashinatorSignature tests.
            m_hashinatorSignature = response.getQueryResponse().hasHashinatorSignature() ?
                    Long.valueOf(response.getQueryResponse().getHashinatorSignature())
                    : null;
        }

        /**
         * @return CtrlEnvelope type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.QUERY;
        }

        @Override
        protected void validate(DRAgent.CtrlProtoResponse response)
        {
            if (response.getStatus() != ResponseStatus.SUCCESS.ordinal()) {
                return;
            }

            // A SUCCESS query reply must carry the QueryResponse body before its cluster list is
            // examined.
            if (!response.hasQueryResponse())
                throw new IllegalArgumentException("Invalid Query control response - query response field not found");

            // The includeMesh flag on the reply, not on the request, picks the rule: a mesh reply
            // needs at least one cluster.
            if (response.getQueryResponse().getIncludeMesh()) {
                if (response.getQueryResponse().getClusterInfoCount() == 0)
                    throw new IllegalArgumentException("Invalid MeshQuery control response - mesh clusters info not found");
            }
            else {
                // A non-mesh reply must hold exactly one cluster; e.g. zero or two clusters both
                // throw.
                if (response.getQueryResponse().getClusterInfoCount() != 1)
                    throw new IllegalArgumentException("Invalid Query control response - Expected single cluster in response");
                DRAgent.ClusterInfo cluster = response.getQueryResponse().getClusterInfo(0);
                // The single cluster must carry a creation id, a global partition count and at
                // least one node.
                if (!cluster.hasCreationId() ||
                    !cluster.hasGlobalPartitionCount() ||
                    cluster.getNodeInfoCount() <= 0) {
                    throw new IllegalArgumentException("Invalid Query control response - query response fields not found");
                }
            }
        }

        /**
         * @return size of the global partition count
         */
        public int getGlobalPartitionCount()
        {
            // With the placeholder cluster (non-success reply) this reads 0, the protobuf default.
            return m_cluster.getGlobalPartitionCount();
        }

        public boolean hasHashinatorSignature() {
            return m_hashinatorSignature != null;
        }

        /**
         * Unboxes m_hashinatorSignature, which throws NullPointerException when no signature was
         * sent; call hasHashinatorSignature first.
         */
        public long getHashinatorSignature() {
            return m_hashinatorSignature;
        }

        /**
         * @return list of ICE agent info for target cluster
         */
        public List<DRAgent.NodeInfo> getNodeInfo()
        {
            // Only the first cluster's nodes; getClusters gives every cluster of a mesh reply.
            return m_cluster.getNodeInfoList();
        }

        /**
         * @return list of partition master assignments
         */
        public List<DRAgent.PartitionInfo> getPartitionInfo()
        {
            return m_cluster.getPartitionInfoList();
        }

        /**
         * @return remote DR cluster id
         */
        public byte getClusterId()
        {
            // Same byte narrowing as ConnectRequest.getClusterId; the placeholder's -1 stays -1.
            return (byte) m_cluster.getClusterId();
        }

        /**
         * @return cluster creation id (timestamp)
         */
        public long getCreationId()
        {
            return m_cluster.getCreationId();
        }

        /**
         * @return cluster recovery id
         */
        public long getRecoveryId()
        {
            // Reads 0 when the cluster has no recovery id, because no presence check is made here.
            return m_cluster.getRecoveryId();
        }

        /**
         * accessor for the protocol version number, 2 when the cluster info carries none
         */
        public int getProtocolVersion() {
            return (m_cluster.hasProtocolVersion()
                    ? m_cluster.getProtocolVersion()
                            : 2);
        }

        /**
         * @return remote cluster information
         */
        public List<DRAgent.ClusterInfo> getClusters()
        {
            // All clusters of the reply, unlike the accessors above, which read only the first
            // one.
            return response.getQueryResponse().getClusterInfoList();
        }
    }

    /**
     * SnapshotRequest
     */
    public static final class SnapshotRequest extends CtrlRequest
    {
        private SnapshotRequest (DRAgent.CtrlEnvelope request)
        {
            super(request);
            // Only checks that the body is present, and only with assertions on; the partition
            // count may still be missing (see getGlobalPartitionCount).
            assert (request.hasSnapshotReq());
        }

        /**
         * Constructor.
         *
         * @param instance consumer instance id
         * @param requestId request id
         * @param globalPartitionCount source partition count
         */
        private SnapshotRequest(long instance, long requestId, int globalPartitionCount)
        {
            super(instance, requestId);
            DRAgent.SnapshotReq.Builder snapshotb = DRAgent.SnapshotReq.newBuilder();
            snapshotb.setGlobalPartitionCount(globalPartitionCount);

            builder.setSnapshotReq(snapshotb);
        }

        /**
         * @return remote protobuf declared partition count
         */
        public int getGlobalPartitionCount()
        {
            DRAgent.SnapshotReq snapshotReq = request().getSnapshotReq();
            // Returns -1 when the request carries no partition count, instead of protobuf's
            // default 0.
            return (snapshotReq.hasGlobalPartitionCount() ? snapshotReq.getGlobalPartitionCount() : -1);
        }
        /**
         * @return CtrlEnvelope type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.SNAPSHOT_REQ;
        }
    }


    /**
     * SnapshotResponse
     */
    public static final class SnapshotResponse extends CtrlResponse
    {
        private SnapshotResponse(DRAgent.CtrlProtoResponse response)
        {
            super(response);
        }

        /**
         * Any status passes, including SUCCESS with no body, since this reply carries nothing this
         * class reads.
         */
        @Override
        protected void validate(DRAgent.CtrlProtoResponse response) {
            // Nothing to do here.
        }

        /**
         * @return CtrlProtoResponse type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.SNAPSHOT_REQ;
        }
    }


    /**
     * SubscribeRequest
     */
    public static final class SubscribeRequest extends CtrlRequest
    {
        private SubscribeRequest(DRAgent.CtrlEnvelope request)
        {
            super(request);
            // Assertion-only checks: all four Subscribe fields are expected on a received request.
            assert (request.hasSubscribe());
            DRAgent.Subscribe sub = request.getSubscribe();
            assert (sub.hasPartitionId());
            assert (sub.hasIsCovering());
            assert (sub.hasRewindToUniqueId());
            assert (sub.hasIsSyncing());
        }

        private SubscribeRequest(long instance, long requestId, int partitionId,
                                 boolean isCovering, long ackedDRId, boolean isSyncingSnapshot)
        {
            super(instance, requestId);
            DRAgent.Subscribe.Builder subb = DRAgent.Subscribe.newBuilder();
            subb.setPartitionId(partitionId);
            subb.setIsCovering(isCovering);
            // The acked DR id is stored as rewindToUniqueId; getAckedDRId reads the same field
            // back.
            subb.setRewindToUniqueId(ackedDRId);
            subb.setIsSyncing(isSyncingSnapshot);
            builder.setSubscribe(subb);
        }

        /**
         * @return the partition id for this subscribe message
         */
        public int getPartitionId()
        {
            return request().getSubscribe().getPartitionId();
        }

        public boolean isCovering()
        {
            return request().getSubscribe().getIsCovering();
        }

        public long getAckedDRId()
        {
            // Reads rewindToUniqueId, which carries the acked DR id set by the constructor.
            return request().getSubscribe().getRewindToUniqueId();
        }

        public boolean isSyncingSnapshot()
        {
            return request().getSubscribe().getIsSyncing();
        }

        /**
         * @return CtrlEnvelope type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.SUBSCRIBE;
        }
    }

    /**
     * SubscribeResponse
     */
    public static final class SubscribeResponse extends CtrlResponse
    {
        private SubscribeResponse(DRAgent.CtrlProtoResponse response)
        {
            super(response);
        }

        /**
         * No body checks: any status and any body are accepted.
         */
        @Override
        protected void validate(DRAgent.CtrlProtoResponse response) {
        }

        /**
         * @return CtrlProtoResponse type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.SUBSCRIBE;
        }

        public boolean isEndOfStream() {
            // Reads the AckResponse body of the reply, not a subscribe-specific field; false when
            // that body or its flag is missing or the flag is false.
            return response.hasAckResponse() && response.getAckResponse().hasIsEndOfStream() &&
                    response.getAckResponse().getIsEndOfStream();
        }

    }

    /**
     * StartCursorRequest
     */
    public static final class StartCursorRequest extends CtrlRequest
    {
        private StartCursorRequest(DRAgent.CtrlEnvelope request)
        {
            super(request);
            assert (request.hasStartCursor());
            // A received StartCursor is expected to list at least one cluster, checked only with
            // assertions on.
            assert (request.getStartCursor().getClusterInfoCount() >= 1);
        }

        private StartCursorRequest(long instance, long requestId, List<DRAgent.ClusterInfo> clusterInfoList)
        {
            super(instance, requestId);
            DRAgent.StartCursor.Builder scb = DRAgent.StartCursor.newBuilder();
            // The outgoing side does not check the count, so an empty list gives an envelope the
            // receiving side's assert rejects.
            scb.addAllClusterInfo(clusterInfoList);
            builder.setStartCursor(scb);
        }

        /**
         * @return the cluster info list for this start cursor message
         */
        public List<DRAgent.ClusterInfo> getClusterInfoList()
        {
            return request().getStartCursor().getClusterInfoList();
        }

        /**
         * @return CtrlEnvelope type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.START_CURSOR;
        }
    }

    /**
     * StartCursorResponse
     */
    public static final class StartCursorResponse extends CtrlResponse
    {
        private StartCursorResponse(DRAgent.CtrlProtoResponse response)
        {
            super(response);
        }

        /**
         * No body checks: any status is accepted, as with SnapshotResponse and SubscribeResponse.
         */
        @Override
        protected void validate(DRAgent.CtrlProtoResponse response) {
        }

        /**
         * @return CtrlProtoResponse type
         */
        @Override
        public final DRAgent.CtrlEnvelope.Type getType()
        {
            return DRAgent.CtrlEnvelope.Type.START_CURSOR;
        }

    }
}
