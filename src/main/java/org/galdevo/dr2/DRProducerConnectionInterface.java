/*
 * Accepts TCP connections, optionally over TLS, from DR consumer clusters and serves their control
 * protocol on the producer side. An acceptor thread binds the listen socket, runs any TLS
 * handshake and registers each channel with the network pool under its own CtrlMsgInputHandler.
 * That handler deserializes each request and queues it on the producer's task queue, where
 * handleCtrlMsg dispatches it by type. CONNECT must come first on a connection: it records the
 * connection metadata that the QUERY, SNAPSHOT_REQ, SUBSCRIBE, ACK and START_CURSOR handlers read,
 * and SUBSCRIBE records which connection owns each partition stream. prepareForDispatch uses both
 * maps to send buffers or heartbeats to the owning connection, and a stopped connection has both
 * kinds of metadata removed through the task queue.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.net.HostAndPort;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.SSLEngine;

import org.voltcore.logging.VoltLogger;
import org.voltcore.network.CipherExecutor;
import org.voltcore.network.Connection;
import org.voltcore.network.QueueMonitor;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.network.VoltProtocolHandler;
import org.voltcore.utils.ssl.SSLConfiguration;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ProducerDRGateway;
import org.galdevo.GaldeVo;
import org.galdevo.client.TLSHandshaker;
import org.galdevo.dr2.DRConsumerProtocol.AckRequest;
import org.galdevo.dr2.DRConsumerProtocol.ConnectRequest;
import org.galdevo.dr2.DRConsumerProtocol.QueryRequest;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.dr2.DRConsumerProtocol.SnapshotRequest;
import org.galdevo.dr2.DRConsumerProtocol.StartCursorRequest;
import org.galdevo.dr2.DRConsumerProtocol.SubscribeRequest;
import org.galdevo.dr2.DRPartitionStreamReader.SubscribeId;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.pmsg.DRAgent.ClusterInfo;
import org.galdevo.pmsg.DRAgent.CtrlProtoResponse;
import org.galdevo.pmsg.DRAgent.NodeInfo;
import org.galdevo.utils.MiscUtils;
import org.galdevo.utils.VoltTrace;

/**
 * Extends the producer dispatcher; reply, responseFor, unknownRequest, heartbeat and sendData are
 * called unqualified and are not declared here, so they come from the superclass chain.
 */
public class DRProducerConnectionInterface extends DRProducerProtocol.DRProducerDispatcher {
    private static final VoltLogger DR_LOG = new VoltLogger("DR");
    private static final VoltLogger CONSOLE_LOG = new VoltLogger("CONSOLE");
    /**
     * Reads the system property CONNECTION_HEARTBEAT_TIME_SECONDS in seconds (default 30) and
     * converts it to milliseconds, so the default gives 30000 ms between heartbeats on an idle
     * connection.
     */
    private static int HEARTBEAT_TIME_MS = Integer.getInteger("CONNECTION_HEARTBEAT_TIME_SECONDS", 30) * 1000;

    private final DRProducer m_server;
    private final VoltNetworkPool m_network;
    private final ConnectionAcceptor m_acceptor;
    /**
     * An entry is added only after a successful CONNECT, so a missing entry is how handleCtrlMsg
     * rejects other requests on a connection that has not connected yet.
     */
    private final Map<Connection,ConnectionMetadata> m_connectionMetadata = new HashMap<>();
    /**
     * Holds one entry per cluster id, cluster creation id and partition; a later SUBSCRIBE for the
     * same key replaces the earlier owner, and that owner is then the only one whose ACKs are
     * accepted and whose connection receives data.
     */
    private final Map<DRPartitionStreamReader.SubscribeId, SubscribeMetadata> m_subscribeMetadata = new HashMap<>();
    /**
     * A CONNECT from a cluster in this set gets the TEST_CLUSTER_DETACHED failure cause, but it
     * still goes on to m_server.connect.
     */
    private final Set<Byte> m_debugDetachedClusterIds = new HashSet<>();

    DRProducerConnectionInterface(DRProducer server) {
        m_server = server;
        m_network = server.m_network;
        // The acceptor opens its server socket here, but it binds and starts accepting only when
        // startListeningForClientConnections is called.
        m_acceptor = new ConnectionAcceptor(m_server.m_portInterface, m_server.m_drListenPort);
    }

    /**
     * Scans every subscription and drops each one whose owning connection is this exact object
     * (compared by reference). It then unregisters the connection and returns its removed
     * metadata, or null if it never completed a CONNECT.
     */
    private ConnectionMetadata cleanupMetadataByConnection(Connection connection) {
        // Remove all subscribe metadata associated with the connection
        Iterator<Map.Entry<DRPartitionStreamReader.SubscribeId, SubscribeMetadata>> it = m_subscribeMetadata.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<DRPartitionStreamReader.SubscribeId, SubscribeMetadata> entry = it.next();
            if (entry.getValue().connection == connection) {
                it.remove();
            }
        }
        connection.unregister();
        return m_connectionMetadata.remove(connection);
    }

    /**
     * Identifies the consumer cluster that completed CONNECT on one connection; nodeInfo is null
     * when the consumer sent no DR interface.
     */
    private static class ConnectionMetadata {
        final byte clusterId;
        final long clusterCreationId;
        final HostAndPort nodeInfo;
        /**
         * Starts at 0, so on the first pass through prepareForDispatch the idle time (now minus 0)
         * already exceeds the heartbeat interval and a heartbeat goes out at once.
         */
        long lastSentTime = 0;

        ConnectionMetadata(byte clusterId, long clusterCreationId, HostAndPort nodeInfo) {
            this.clusterId = clusterId;
            this.clusterCreationId = clusterCreationId;
            this.nodeInfo = nodeInfo;
        }
    }

    // Information about a subscription and the connection that made it
    private static class SubscribeMetadata {
        final Connection connection;
        /**
         * The instance part of the subscribe request id; checkPartitionOwnership compares an ACK's
         * id instance against this value.
         */
        final long client;
        /**
         * Only covering subscriptions receive log buffers from prepareForDispatch; non-covering
         * ones receive heartbeats only.
         */
        final boolean isCovering;

        SubscribeMetadata(Connection connection, SubscribeRequest subscribe) {
            this.connection = connection;
            this.client = subscribe.getId().getInstance();
            isCovering = subscribe.isCovering();
        }
    }

    /**
     * Delegates to DRCtrlRespFailure, which writes the failure cause built from id and args into
     * the response builder.
     */
    private void setFailureCause(DRCtrlRespFailure id, CtrlProtoResponse.Builder responseb, Object... args) {
        DRCtrlRespFailure.setFailureCause(id, responseb, args);
    }

    /**
     * One instance is created per accepted channel. Its back-pressure callbacks return null, so
     * back pressure is instead detected by polling hadBackPressure in prepareForDispatch.
     */
    private class CtrlMsgInputHandler extends VoltProtocolHandler {
        @Override
        public int getMaxRead() {
            return Integer.MAX_VALUE;
        }

        @Override
        public void handleMessage(final ByteBuffer message, final Connection c) {
            // Uses the whole backing array, so the buffer must be heap-backed and hold exactly one
            // message body; the remnant path below allocates its copy at exactly that size for
            // this reason.
            final byte[] ctrl = message.array();
            final DRConsumerProtocol.CtrlRequest request;
            try {
                request = DRConsumerProtocol.deserializeRequest(ctrl);
            }
            catch (Exception e) {
                // A request that fails to deserialize is answered through unknownRequest right
                // here and is never queued to the task queue.
                DR_LOG.warn("Failed to deserialize request from DR consumer", e);
                unknownRequest(ctrl, c);
                return;
            }

            // A reset-all in progress is checked before queuing: the request gets FAILURE with
            // RESET_IN_PROGRESS at once, sent with the fixed protocol version 7 rather than
            // protocolVersionForReply.
            if (m_server.IsResetAllInitiated()) {
                CtrlProtoResponse.Builder responseb = responseFor(request);
                setFailureCause(DRCtrlRespFailure.RESET_IN_PROGRESS, responseb, m_server.getDRClusterId());
                reply(responseb, DRConsumerProtocol.ResponseStatus.FAILURE, c, 7);
                return;
            }
            // All accepted requests are processed by handleCtrlMsg from the producer's task queue
            // rather than inside this callback, which is also where both metadata maps are
            // changed.
            m_server.m_taskQueue.offer(new Runnable() {
                @Override
                public void run() {
                    handleCtrlMsg(request, c);
                }
            });
        }

        @Override
        public void stopped(final Connection connection) {
            // Cleanup is posted to the same task queue as the control requests, so it goes through
            // the same path that reads and writes the metadata maps.
            m_server.m_taskQueue.offer(new Runnable() {
                @Override
                public void run() {
                    ConnectionMetadata metadata = cleanupMetadataByConnection(connection);
                    if (metadata == null || metadata.nodeInfo == null) {
                        // This connection never completed a CONNECT with node info
                        return;
                    }

                    // Only report the disconnect if no other connection remains for this consumer node
                    if (!hasConnectionMetadata(metadata.clusterId, metadata.clusterCreationId,
                            metadata.nodeInfo)) {
                        // For example, with two connections from the same consumer node, the first
                        // one to stop still leaves the other's entry, so no disconnect is reported
                        // until the second one stops too.
                        if (DR_LOG.isDebugEnabled()) {
                            DR_LOG.debug("Removing connection info for " + metadata.clusterId + "/" + metadata.clusterCreationId +
                                    "[" + metadata.nodeInfo + "]");
                        }
                        m_server.handleConsumerDisconnect(metadata.clusterId, metadata.clusterCreationId, metadata.nodeInfo);
                    }
                }
            });
        }

        /**
         * Linear scan over all connections. nodeInfo is the non-null argument, so equals against a
         * stored null nodeInfo simply returns false.
         */
        private boolean hasConnectionMetadata(byte clusterId, long clusterCreationId, HostAndPort nodeInfo) {
            for (ConnectionMetadata metadata : m_connectionMetadata.values()) {
                if(metadata.clusterId == clusterId &&
                        metadata.clusterCreationId == clusterCreationId &&
                        nodeInfo.equals(metadata.nodeInfo)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Runnable onBackPressure() {
            return null;
        }

        @Override
        public Runnable offBackPressure() {
            return null;
        }

        @Override
        public QueueMonitor writestreamMonitor() {
            return null;
        }
    }

    /**
     * Checks run in a fixed order: protocol version, drop-in-progress, test detachment, then
     * m_server.connect. The first two reply here and return null, so handleCtrlMsg sends no second
     * reply.
     */
    private DRConsumerProtocol.ResponseStatus handleConnectMsg(Connection c, DRConsumerProtocol.CtrlRequest request,
                                                               CtrlProtoResponse.Builder responseb) {
        ConnectRequest connect = (ConnectRequest) request;
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("Connect received from consumer cluster " + connect.getClusterId() +
                    " host " + c.getHostnameAndIPAndPort());
        }

        // Version 6 or lower is rejected; version 7 and above go on.
        if (connect.getProtocolVersion() < 7) {
            DR_LOG.warn("Rejected connect request from a pre-7.0 cluster because it is not supported");
            setFailureCause(DRCtrlRespFailure.PRE_VERSION7_CONNECT, responseb);
            m_server.updateLastFailure(connect.getClusterId(), DRCtrlRespFailure.PRE_VERSION7_CONNECT);
            // Echoes the consumer's own protocol version instead of protocolVersionForReply, and
            // the status is ERROR.
            reply(responseb, ResponseStatus.ERROR, c, connect.getProtocolVersion());
            return null;
        }

        // While the local cluster is being dropped, only consumer clusters that are already active
        // may connect.
        if (m_server.isDropLocal() &&
            !m_server.isActiveConsumerCluster(connect.getClusterId(), connect.getClusterCreationId())) {
            setFailureCause(DRCtrlRespFailure.DROP_IN_PROGRESS_CONNECT,
                            responseb, m_server.getDRClusterId());
            m_server.updateLastFailure(connect.getClusterId(), DRCtrlRespFailure.DROP_IN_PROGRESS_CONNECT);
            reply(responseb, ResponseStatus.ERROR, c, connect.getProtocolVersion());
            return null;
        }
        // Unlike the checks above this does not return; the failure cause is written into
        // responseb and m_server.connect still runs with it.
        if (m_debugDetachedClusterIds.contains(connect.getClusterId())) {
            setFailureCause(DRCtrlRespFailure.TEST_CLUSTER_DETACHED, responseb);
            m_server.updateLastFailure(connect.getClusterId(), DRCtrlRespFailure.TEST_CLUSTER_DETACHED);
        }
        // A null hostPort is stored as is; stopped later skips disconnect reporting for such
        // connections.
        HostAndPort hostPort = connect.getDrInterface() == null ? null :
                HostAndPort.fromParts(connect.getDrInterface(), connect.getDrPort());
        if (m_server.connect(connect.getClusterId(), connect.getClusterCreationId(),
                             connect.getProtocolVersion(), connect.getClusterRecoveryId(),
                             hostPort, responseb)) {
            // Metadata is recorded only on success, so after a failed CONNECT every later
            // non-CONNECT request on this connection is turned away. A repeated successful CONNECT
            // overwrites the earlier entry.
            m_connectionMetadata.put(c, new ConnectionMetadata(connect.getClusterId(), connect.getClusterCreationId(), hostPort));
            return ResponseStatus.SUCCESS;
        }
        return ResponseStatus.FAILURE;
    }

    /**
     * Chooses between a mesh-wide query and a query for the connected cluster's id; both paths
     * return SUCCESS, and whatever the server wrote into responseb is sent with it.
     */
    private DRConsumerProtocol.ResponseStatus handleQueryMsg(ConnectionMetadata connectionMetadata, Connection c, DRConsumerProtocol.CtrlRequest request,
                                                             CtrlProtoResponse.Builder responseb) {
        QueryRequest queryRequest = (QueryRequest) request;
        if (queryRequest.isMeshQuery()) {
            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("Mesh Query received from consumer cluster " + connectionMetadata.clusterId);
            }
            m_server.meshQuery(responseb);
            return ResponseStatus.SUCCESS;
        } else {
            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("Query received from consumer cluster " + connectionMetadata.clusterId);
            }
            m_server.query(connectionMetadata.clusterId, responseb);
            return ResponseStatus.SUCCESS;
        }
    }

    // Queue the reply to be sent from the producer's thread.
    private void replyWithInfo(final ResponseStatus status,
                               final String failureCause,
                               final Connection c,
                               final CtrlProtoResponse.Builder responseb) {
        // Used by the asynchronous snapshot and start-cursor handlers. A null failureCause leaves
        // the builder's cause untouched, and the reply always uses protocolVersionForReply.
        m_server.offer(new Runnable() {
            @Override
            public void run() {
                assert status != null;
                if (failureCause != null) {
                   responseb.setFailureCause(failureCause);
                }
                reply(responseb, status, c, m_server.protocolVersionForReply());
            }
        });
    }

    /**
     * A drop in progress returns ERROR at once. Otherwise requestSnapshot either gives a status to
     * reply with now, or null, in which case the state-machine handler later fills the same final
     * responseb and replies through replyWithInfo, while the null returned here stops
     * handleCtrlMsg from replying.
     */
    private DRConsumerProtocol.ResponseStatus handleSnapshotRequestMsg(ConnectionMetadata connectionMetadata, Connection c, DRConsumerProtocol.CtrlRequest request,
                                                                       final CtrlProtoResponse.Builder responseb) {
        SnapshotRequest snapshotRequest = (SnapshotRequest) request;
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("Snapshot request received from consumer cluster " + connectionMetadata.clusterId);
        }
        if (m_server.isDropLocal()) {
            setFailureCause(DRCtrlRespFailure.DROP_IN_PROGRESS_SNAPSHOT, responseb);
            m_server.updateLastFailure(connectionMetadata.clusterId, DRCtrlRespFailure.DROP_IN_PROGRESS_SNAPSHOT);
            return ResponseStatus.ERROR;
        }
        ResponseStatus status = m_server.requestSnapshot(connectionMetadata.clusterId, responseb);
        if (status == null) {
            // No immediate status; the handler replies once the state machine responds
            m_server.requestSnapshotWithStateMachine(connectionMetadata.clusterId,
                    snapshotRequest.getGlobalPartitionCount(),
                    this.m_server.new DRSnapshotRequestResponseHandler(){
                @Override
                public void notifyOfResponse(final ResponseStatus status,
                                             final String failureCause) {
                    replyWithInfo(status, failureCause, c, responseb);
                }
            });
        }
        return status;
    }

    /**
     * The SubscribeId is built from the connection's recorded cluster id and creation id, not from
     * fields in the request, plus the requested partition.
     */
    private DRConsumerProtocol.ResponseStatus handleSubscribeMsg(ConnectionMetadata connectionMetadata, Connection c, DRConsumerProtocol.CtrlRequest request,
                                                                 CtrlProtoResponse.Builder responseb) {
        SubscribeRequest subscribe = (SubscribeRequest) request;
        SubscribeId subscribeId = new SubscribeId(connectionMetadata.clusterId, connectionMetadata.clusterCreationId,
                subscribe.getPartitionId());
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("Received " + (subscribe.isCovering() ? "covering" : "non-covering") + " " +
                    (subscribe.isSyncingSnapshot() ? "snapshot" : "normal") + " subscribe for partition " +
                    subscribeId.clusterId + ":" + subscribeId.partitionId + " drId: " + subscribe.getAckedDRId());
        }

        // A rejected subscribe returns FAILURE, but only a normal (non-snapshot) subscribe logs a
        // warning and records SUBSCRIBE_FROM_UNKNOWN_CLUSTER.
        if (!m_server.validateConversation(subscribeId.clusterId)) {
            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("This subscribe is for an invalid conversation");
            }
            if (! subscribe.isSyncingSnapshot()) {
                DR_LOG.warn("Received subscribe for a conversation that has not made a Snapshot Request");
                setFailureCause(DRCtrlRespFailure.SUBSCRIBE_FROM_UNKNOWN_CLUSTER, responseb, m_server.getDRClusterId());
                m_server.updateLastFailure(subscribeId.clusterId, DRCtrlRespFailure.SUBSCRIBE_FROM_UNKNOWN_CLUSTER);
            }
            return ResponseStatus.FAILURE;
        }
        // Ownership is recorded before the snapshot and reset steps, so from here on this
        // connection is the one prepareForDispatch sends to for the partition.
        m_subscribeMetadata.put(subscribeId, new SubscribeMetadata(c, subscribe));

        if (!subscribe.isSyncingSnapshot()) {
            // A normal subscribe that arrives while the cluster is still syncing its snapshot
            // marks this partition's snapshot as complete.
            if (m_server.isSyncingSnapshot(subscribeId.clusterId)) {
                if (DR_LOG.isDebugEnabled()) {
                    DR_LOG.debug("Received post-snapshot data subscription for partition " +
                            subscribeId);
                }
                m_server.reportSnapshotCompletion(subscribeId.clusterId, subscribeId.partitionId);
            }
            // Tested again rather than with else, so if the completion report above ends syncing,
            // this same subscribe also resets the stream to the acked DR id; while syncing
            // continues, no reset happens.
            if (!m_server.isSyncingSnapshot(subscribeId.clusterId)) {
                m_server.resetToDRId(subscribeId.clusterId, subscribeId.partitionId, subscribe.getAckedDRId(),
                responseb);
            }
        }
        else if (subscribe.isCovering() && subscribe.isSyncingSnapshot()){
            m_server.snapshotSubscribe(subscribeId.clusterId, subscribeId.partitionId);
        }
        return ResponseStatus.SUCCESS;
    }

    private DRConsumerProtocol.ResponseStatus handleAckMsg(ConnectionMetadata connectionMetadata, DRConsumerProtocol.CtrlRequest request,
                                                           CtrlProtoResponse.Builder responseb) {
        AckRequest ack = (AckRequest) request;
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("Received ack for partition " + connectionMetadata.clusterId + ":" + ack.getPartitionId() +
                    " drId: " + ack.getAckDRId());
        }

        // The conversation must be valid before ownership is checked; either failure returns
        // FAILURE and m_server.ack is not called.
        if (!m_server.validateConversation(connectionMetadata.clusterId)) {
            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("This ack is for an invalid conversation");
            }
            return ResponseStatus.FAILURE;
        }

        // For example, if two connections of the same consumer both subscribed partition 3, only
        // ACKs carrying the instance id of the most recent subscriber pass.
        boolean isValid = checkPartitionOwnership(connectionMetadata.clusterId, connectionMetadata.clusterCreationId,
                                                  ack.getPartitionId(), request);
        if (isValid) {
            m_server.ack(connectionMetadata.clusterId, ack.getPartitionId(), ack.getAckDRId(),
                         ack.getAverageRowLatencyNanos(), responseb);
            return ResponseStatus.SUCCESS;
        }
        return ResponseStatus.FAILURE;
    }

    /**
     * Converts each cluster entry of the request into a MeshMemberInfo with its node host and DR
     * port list, then hands the whole list to the state machine; the reply is sent only from the
     * handler's notifyOfResponse.
     */
    private DRConsumerProtocol.ResponseStatus handleStartCursorMsg(ConnectionMetadata connectionMetadata, final Connection c,
                                                                   DRConsumerProtocol.CtrlRequest request,
                                                                   final CtrlProtoResponse.Builder responseb) {
        StartCursorRequest startCursor = (StartCursorRequest) request;
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug("StartCursor request received from cluster " + connectionMetadata.clusterId);
        }
        List<ProducerDRGateway.MeshMemberInfo> requestedCursorsList = new ArrayList<>();
        for (ClusterInfo clusterInfo : startCursor.getClusterInfoList()) {
            List<HostAndPort> nodeInfoList = new ArrayList<>(clusterInfo.getNodeInfoCount());
            for (NodeInfo nodeInfo : clusterInfo.getNodeInfoList()) {
                nodeInfoList.add(HostAndPort.fromParts(nodeInfo.getHostname(), nodeInfo.getDrport()));
            }
            // The protobuf cluster id is narrowed to byte, matching the byte cluster ids used by
            // the rest of this code.
            requestedCursorsList.add(new ProducerDRGateway.MeshMemberInfo((byte) clusterInfo.getClusterId(),
                                                     clusterInfo.getCreationId(),
                                                     clusterInfo.getGlobalPartitionCount(),
                                                     clusterInfo.getProtocolVersion(),
                                                     nodeInfoList));

        }

        m_server.startCursorWithStateMachineSync(requestedCursorsList, true, (byte) -1,
                m_server.new DRStartCursorRequestResponseHandler() {
                @Override
                public void notifyOfResponse(final ResponseStatus status,
                                             final String failureCause) {
                    replyWithInfo(status, failureCause, c, responseb);
                }
            });

        // The reply is sent later by the response handler
        return null;
    }

    /**
     * Runs from the task queue. Status starts as FAILURE, and a handler returning null means it
     * has already replied or will reply asynchronously.
     */
    private void handleCtrlMsg(DRConsumerProtocol.CtrlRequest request, Connection c) {
        CtrlProtoResponse.Builder responseb = responseFor(request);

        ResponseStatus status = ResponseStatus.FAILURE;
        ConnectionMetadata connectionMetadata = m_connectionMetadata.get(c);

        // If we haven't seen this connection yet but received a non-CONNECT message it's a protocol error
        DRAgent.CtrlEnvelope.Type requestType = request.getType();
        // Returning here means every handler except CONNECT gets a non-null connectionMetadata;
        // the status sent is the initial FAILURE.
        if (requestType != DRAgent.CtrlEnvelope.Type.CONNECT && connectionMetadata == null) {
            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("Received " + requestType.name() + " from a connection that hasn't sent CONNECT");
            }
            // Reply with the producer's version.
            reply(responseb, status, c, this.m_server.protocolVersionForReply());
            return;
        }
        switch (request.getType()) {
            case CONNECT:
                status = handleConnectMsg(c, request, responseb);
                break;
            case QUERY:
                status = handleQueryMsg(connectionMetadata, c, request, responseb);
                break;
            case SNAPSHOT_REQ:
                status = handleSnapshotRequestMsg(connectionMetadata, c, request, responseb);
                break;
            case SUBSCRIBE:
                status = handleSubscribeMsg(connectionMetadata, c, request, responseb);
                break;
            case ACK:
                status = handleAckMsg(connectionMetadata, request, responseb);
                break;
            case START_CURSOR:
                status = handleStartCursorMsg(connectionMetadata, c, request, responseb);
                break;
            default:
                // With assertions disabled, an unexpected type falls through and is answered with
                // the initial FAILURE status.
                assert(false);
        }
        // Only non-null statuses are sent, which avoids a second reply after the version and drop
        // rejections in handleConnectMsg and before asynchronous snapshot or start-cursor
        // responses.
        if (status != null) {
            reply(responseb, status, c, m_server.protocolVersionForReply());
        }
    }

    // The sender must be the client that subscribed to this partition.
    private boolean checkPartitionOwnership(byte clusterId, long clusterCreationId, int partitionId,
                                            DRConsumerProtocol.CtrlRequest request) {
        // Compares the request id's instance with the client stored at SUBSCRIBE for the same
        // cluster, creation id and partition; a missing subscription or a different instance is
        // logged at info and rejected.
        long client = request.getId().getInstance();
        SubscribeMetadata subscribeMetadata = m_subscribeMetadata.get(new SubscribeId(clusterId, clusterCreationId, partitionId));
        if (subscribeMetadata != null && subscribeMetadata.client == client) {
            return true;
        }
        DR_LOG.info("Discarding ctrl message. Client " + client +
                " does not own data for cluster " + clusterId + " partition " + partitionId);
        return false;
    }

    /**
     * Reports UP whenever a subscription entry exists for the reader, without checking whether its
     * connection is still healthy.
     */
    public String getReaderConnectionStatus(DRPartitionStreamReader reader) {
        SubscribeMetadata subscribeMetadata = m_subscribeMetadata.get(reader.getSubscribeId());
        if (subscribeMetadata == null) {
            return "DOWN";
        } else {
            return "UP";
        }
    }

    // Try to send data on the connection registered for the reader
    long prepareForDispatch(DRPartitionStreamReader reader) {
        SubscribeMetadata subscribeMetadata = m_subscribeMetadata.get(reader.getSubscribeId());
        if (subscribeMetadata == null) {
            return -1;
        }

        // Back pressured, try again later
        if (subscribeMetadata.connection.writeStream().hadBackPressure()) {
            return -1;
        }

        ConnectionMetadata connMetadata = m_connectionMetadata.get(subscribeMetadata.connection);
        if (!subscribeMetadata.isCovering) {
            // Non-covering subscribers only get heartbeats
            if (connMetadata != null &&
                System.currentTimeMillis() - connMetadata.lastSentTime >= HEARTBEAT_TIME_MS) {
                heartbeat(subscribeMetadata.connection);
                // The timestamp is taken after sending, so with the default interval the next
                // heartbeat falls due 30000 ms later.
                connMetadata.lastSentTime = System.currentTimeMillis();
            }
            return -1;
        }

        // A null result means the reader has nothing to send, which leads to the heartbeat check
        // below.
        InvocationBuffer ib = reader.getToSend();
        if (ib != null) {
            // The buffer could not be locked for dispatch
            if (!ib.lock()) {
                if (DR_LOG.isTraceEnabled()) {
                    DR_LOG.trace("Buffer discarded prior to dispatch: " + ib.toString());
                }
                return -1;
            }

            // A null batch means no tracing is done; the lambda builds the event arguments only
            // when the batch evaluates it.
            VoltTrace.TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
            if (traceLog != null) {
                traceLog.add(() -> VoltTrace.beginAsync(
                        "sendBinLog",
                        DRUtils.binLogTraceID(m_server.getDRClusterId(), reader.getSubscribeId().clusterId, ib.partitionId(),
                                DRLogSegmentId.getSequenceNumberFromDRId(ib.endDRId())),
                        "producer", m_server.getDRClusterId(),
                        "consumer", reader.getSubscribeId().clusterId,
                        "partition",  ib.partitionId(),
                        "startDRID",  DRLogSegmentId.getDebugStringFromDRId(ib.startDRId()),
                        "endDRID",  DRLogSegmentId.getDebugStringFromDRId(ib.endDRId()),
                        "lastSpUniqueId", UniqueIdGenerator.toShortString(ib.endSpUniqueId()),
                        "lastMpUniqueId", UniqueIdGenerator.toShortString(ib.endMpUniqueId())));
            }

            if (DR_LOG.isDebugEnabled()) {
                DR_LOG.debug("Dispatching buffer: " + ib.toString());
            }

            // Send the data directly
            sendData(ib, subscribeMetadata.connection, m_server.m_taskQueue);
            if (connMetadata != null) {
                connMetadata.lastSentTime = System.currentTimeMillis();
            }

            // The poison-pill buffer is sent to the consumer before replication for that cluster
            // and creation id is broken.
            if (ib.isEventBuffer() && ib.event().m_type == ExecutionEngine.EventType.POISON_PILL) {
                // Break replication for this consumer on a poison pill
                m_server.m_stateMachine.breakReplication(reader.getSubscribeId().clusterId,
                        reader.getSubscribeId().clusterCreationId);
            }
            // The delay is clamped to 0 only on this sending path; the no-data paths below return
            // getDelayNanos unchanged.
            return Math.max(0, reader.getDelayNanos());

        } else if (connMetadata != null &&
                System.currentTimeMillis() - connMetadata.lastSentTime >= HEARTBEAT_TIME_MS) {
            // No new data, send a heartbeat to keep the link alive
            heartbeat(subscribeMetadata.connection);
            connMetadata.lastSentTime = System.currentTimeMillis();
            return reader.getDelayNanos();
        }
        return reader.getDelayNanos();
    }

    /**
     * Binds the socket if it is not bound yet and starts the acceptor thread; a second call throws
     * IllegalStateException.
     */
    void startListeningForClientConnections() {
        m_acceptor.start();
    }

    void stopListeningForClientConnections() {
        m_acceptor.shutdown();
    }

    boolean isListening() {
        return m_acceptor.isRunning();
    }

    /**
     * Runnable run by an acceptor thread to create connections for
     * incoming connections from new clients
     */
    class ConnectionAcceptor implements Runnable {
        final String m_hostname;
        final int m_port;
        final ServerSocketChannel m_serverSocket;

        Thread m_thread;
        /**
         * Volatile because shutdown writes it from the calling thread while the acceptor loop
         * reads it on its own thread.
         */
        volatile boolean m_running = false;

        ConnectionAcceptor(String hostname, int port) {
            // A null hostname becomes an empty string, and in start both that and "*" mean
            // listening on all local interfaces.
            m_hostname = hostname == null ? "" : hostname.trim();
            m_port = port;
            ServerSocketChannel serverSocket = null;
            try {
                serverSocket = ServerSocketChannel.open();
            } catch (Exception e) {
                // Failing to open the server socket crashes the local node rather than letting the
                // producer run without a listener.
                GaldeVo.crashLocalGaldeVo("Failed to open socket for DRProducer", true, e);
            }

            m_serverSocket = serverSocket;
        }

        public void start() {
            // m_thread is never reset, so start also throws after shutdown; the acceptor cannot be
            // restarted.
            if (m_thread != null) {
                throw new IllegalStateException("Connection acceptor thread already running for DRProducer");
            }
            if (!m_serverSocket.socket().isBound()) {
                InetSocketAddress endpoint;
                if (m_hostname.isEmpty() || m_hostname.equals("*")) {
                    endpoint = new InetSocketAddress(m_port);
                    DR_LOG.info("DR Listening on all local interfaces, port " + m_port);
                } else {
                    endpoint = new InetSocketAddress(m_hostname, m_port);
                    DR_LOG.info("DR Listening on local interface " + m_hostname
                            + ", Port " + m_port);
                }
                try {
                    m_serverSocket.socket().bind(endpoint);
                } catch (IOException e) {
                    // The ports in use are printed to the console log before the crash, to show
                    // what is holding the port.
                    MiscUtils.printPortsInUse(CONSOLE_LOG);
                    GaldeVo.crashLocalGaldeVo("DRProducer failed to bind to port:" + m_port,
                            false, e);
                }
            }
            m_thread = new Thread( null, this, "DRProducer client connection acceptor");
            // Set before the thread starts so the loop's do-while condition holds from its first
            // iteration.
            m_running = true;
            // As a daemon, this thread does not keep the JVM alive on its own.
            m_thread.setDaemon(true);
            m_thread.start();
        }

        @Override
        public void run() {
            // The TLS setting is read once per run; TLS is used only when a configuration exists
            // and its DR SSL flag is set.
            GaldeVo.Configuration config = GaldeVo.instance().getConfig();
            SslContext sslContext = null;
            if (config != null && config.m_sslDR) {
                sslContext = config.m_sslServerContext;
            }

            try {
                // Each pass accepts one connection. Any Throwable while setting it up aborts only
                // that connection, and the loop continues while m_running is true.
                do {
                    String connectingHost = null;
                    SocketChannel socket = null;
                    Connection conn = null;
                    SSLEngine sslEngine = null;
                    // Starts empty, so a plaintext connection skips both remnant steps below.
                    ByteBuffer remnant = ByteBuffer.wrap(new byte[0]);
                    try {
                        // Blocks until a client connects. shutdown closes the channel to break
                        // this wait, and because m_running is already false the resulting
                        // exception is not logged and the loop ends.
                        socket = m_serverSocket.accept();
                        connectingHost = socket.getRemoteAddress().toString();

                        // Heartbeat connections on connect
                        for (Connection c : m_network.getConnections()) {
                            heartbeat(c);
                        }

                        // Switched to non-blocking before the handshake and registration;
                        // TCP_NODELAY turns off Nagle's algorithm so small control messages are
                        // sent without waiting to be batched.
                        socket.configureBlocking(false);
                        socket.socket().setTcpNoDelay(true);

                        // Set up TLS when DR SSL is enabled
                        if (sslContext != null) {
                            try {
                                // Failure to create the engine becomes an IOException, which the
                                // outer catch handles like any other aborted connection.
                                sslEngine = sslContext.newEngine(ByteBufAllocator.DEFAULT);
                            } catch (Exception e) {
                                throw new IOException("Rejected accepting new connection, failed to create SSLEngine, "
                                        + "indicates problem with SSL configuration.", e);
                            }
                            // Runs as the TLS server and does not require a client certificate.
                            sslEngine.setUseClientMode(false);
                            sslEngine.setNeedClientAuth(false);

                            // Prefers suites that are both preferred and enabled, falling back to
                            // all enabled suites when none overlap; for example, enabled {A, B}
                            // and preferred {B, C} leave only B.
                            final Set<String> enabled = ImmutableSet.copyOf(sslEngine.getEnabledCipherSuites());
                            Set<String> intersection = Sets.intersection(SSLConfiguration.PREFERRED_CIPHERS, enabled);
                            if (intersection.isEmpty()) {
                                DR_LOG.warn("Preferred cipher suites are not available");
                                intersection = enabled;
                            }

                            sslEngine.setEnabledCipherSuites(intersection.toArray(new String[] {}));

                            boolean handshakeStatus;
                            try {
                                // The handshake runs on the acceptor thread before the channel is
                                // registered; any application bytes read past its end come back as
                                // the remnant.
                                TLSHandshaker handshaker = new TLSHandshaker(socket, sslEngine);
                                handshakeStatus = handshaker.handshake();
                                remnant = handshaker.getRemnant();
                                if (DR_LOG.isDebugEnabled()) {
                                    DR_LOG.debug("SSL Handshake complete with status " + handshakeStatus + " for host "
                                                + connectingHost + " with remnant bytes " + remnant.remaining());
                                }
                            } catch (IOException e) {
                                try {
                                    socket.close();
                                } catch (IOException e1) {
                                    DR_LOG.warn("failed to close channel", e1);
                                }
                                throw new IOException("Rejected accepting new connection, SSL handshake failed: "
                                        + e.getMessage());
                            }
                            if (!handshakeStatus) {
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    DR_LOG.warn("failed to close channel", e);
                                }
                                throw new IOException("Rejected accepting new connection, SSL handshake failed.");
                            }
                        }

                        // Verify that the remnant is a valid length-prefixed GaldeVo message
                        if (remnant.hasRemaining() &&
                                (remnant.remaining() <= 4 || remnant.getInt() != remnant.remaining())) {
                            if (DR_LOG.isDebugEnabled()) {
                                DR_LOG.debug("Invalid remnant length for " + connectingHost);
                            }
                            throw new IOException("SSL Handshake remnant is not a valid GaldeVo message: " + remnant);
                        }

                        CtrlMsgInputHandler ctrlMsgInputHandler = new CtrlMsgInputHandler();
                        // sslEngine is null for plaintext connections and the handshaken engine
                        // otherwise.
                        conn = m_network.registerChannel(socket, ctrlMsgInputHandler, CipherExecutor.SERVER, sslEngine);
                        if (remnant.hasRemaining()) {
                            if (DR_LOG.isDebugEnabled()) {
                                DR_LOG.debug("Handling remnant message from SSL handshake with size " + remnant.remaining());
                            }
                            // Copies only the body after the length prefix into a heap buffer of
                            // exactly that size, because handleMessage reads message.array()
                            // regardless of the buffer's position.
                            ByteBuffer remnantCopy = ByteBuffer.allocate(remnant.remaining());
                            remnantCopy.put(remnant);
                            // Called on the acceptor thread, but handleMessage only deserializes
                            // the request and queues it, so the real processing still goes through
                            // the task queue.
                            ctrlMsgInputHandler.handleMessage(remnantCopy, conn);
                        }
                        DR_LOG.info("New Connection received from host "
                                + connectingHost + (sslContext != null ? " with SSL" : ""));
                        if (sslContext != null) {
                            // Pause briefly after accepting an SSL connection
                            Thread.sleep(250);
                        }
                    } catch (Throwable e) {
                        // Errors raised after shutdown has cleared m_running are ignored;
                        // otherwise the socket is closed and any registered connection
                        // unregistered before the warning is logged.
                        if (m_running) {
                            // Shut down connection, clean up
                            try {
                                if (socket != null) {
                                    socket.close();
                                }
                                if (conn != null) {
                                    conn.unregister();
                                }
                            } catch (IOException ioe) {
                                if (DR_LOG.isDebugEnabled()) {
                                    DR_LOG.debug("Failed to close accepted socket", ioe);
                                }
                            }
                            DR_LOG.warn("New Connection from "
                                    + (connectingHost == null ? "unknown Host" : connectingHost)
                                    + " aborted before initialization completed: " + e.getMessage());
                            if (DR_LOG.isDebugEnabled()) {
                                DR_LOG.debug("New connection aborted", e);
                            }
                        }
                    }
                } while (m_running);
            } finally {
                try {
                    // Closes the server socket whenever the loop ends, including on an unexpected
                    // Throwable; a failed close is logged only if the acceptor was still meant to
                    // be running.
                    m_serverSocket.close();
                } catch (IOException e) {
                    if (m_running) {
                        DR_LOG.warn("Failed to close socket for DRProducer connection acceptor", e);
                    }
                }
            }
        }

        public void shutdown() {
            // Does nothing if start was never called. Clearing the flag before closing the socket
            // makes the pending accept's exception end the loop quietly, and join then waits for
            // the thread to exit.
            if (m_thread != null) {
                m_running = false;
                try {
                    m_serverSocket.close();
                } catch (IOException e) {
                    DR_LOG.warn("Failed to close socket for DRProducer connection acceptor", e);
                }
                try {
                    m_thread.join();
                } catch (InterruptedException e) {
                    // An interrupt while waiting for the acceptor thread is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        }

        public boolean isRunning() {
            return m_running;
        }
    }

    /**
     * Detaching adds the id and unregisters every connection currently recorded for that cluster,
     * leaving their metadata entries in place here; attaching only removes the id so later
     * CONNECTs proceed without the test failure cause.
     */
    void detachClusterIdForTest(boolean detachCluster, byte clusterId) {
        if (detachCluster) {
            m_debugDetachedClusterIds.add(clusterId);
            for (Entry<Connection, ConnectionMetadata> e : m_connectionMetadata.entrySet()) {
                if (e.getValue().clusterId == clusterId) {
                    e.getKey().unregister();
                }
            }
        } else {
            m_debugDetachedClusterIds.remove(clusterId);
        }
    }

}
