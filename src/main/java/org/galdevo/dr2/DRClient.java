/*
 * Maintains one consumer-side DR connection to a producer host. The constructor connects the
 * socket, optionally completes a TLS handshake, and registers the channel with the network pool.
 * It then sends a connect request, blocks for the reply, settles the protocol version and passes
 * the remote schema to the response handler. Incoming frames are decoded by
 * ForwardingInputHandler: data buffers go straight to the response handler, while control replies
 * are matched against pending futures in m_responsePool by request id count. Timeout checks and
 * close() both use that pool, in oldest-first order.
 */
package org.galdevo.dr2;

import static org.voltcore.utils.ssl.SSLConfiguration.GCM_CIPHERS;
import static org.voltcore.utils.ssl.SSLConfiguration.PREFERRED_CIPHERS;

import com.google.protobuf.TextFormat;
import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLEngine;

import org.voltcore.logging.VoltLogger;
import org.voltcore.network.CipherExecutor;
import org.voltcore.network.Connection;
import org.voltcore.network.QueueMonitor;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.network.VoltProtocolHandler;
import org.voltcore.utils.Pair;
import org.galdevo.client.TLSHandshaker;
import org.galdevo.dr2.DRConsumerProtocol.ConnectResponse;
import org.galdevo.dr2.DRConsumerProtocol.CtrlRequest;
import org.galdevo.dr2.DRConsumerProtocol.CtrlResponse;
import org.galdevo.dr2.DRConsumerProtocol.QueryResponse;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.pmsg.DRAgent.ClusterInfo;

public class DRClient extends AbstractDRClient {

    private static final VoltLogger m_log = new VoltLogger("DRAGENT");
    /**
     * Milliseconds, read from the DR_RECV_TIMEOUT system property (default 90000, i.e. 90 s); it
     * bounds both a single ResponseFutureImpl.get wait and the age of the oldest pending request
     * in checkForTimeout.
     */
    static int RECV_TIMEOUT = Integer.getInteger("DR_RECV_TIMEOUT", 90000);

    final VoltNetworkPool m_network;

    /**
     * Assigned only after the channel is registered in the constructor; send, close and
     * connectionId dereference it.
     */
    Connection m_conn;

    /**
     * Decodes each frame on the network side and hands the work to the response handler; it
     * returns null for every backpressure hook and monitor, so none is installed.
     */
    class ForwardingInputHandler extends VoltProtocolHandler {

        @Override
        public int getMaxRead() {
            return Integer.MAX_VALUE;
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

        @Override
        public void handleMessage(ByteBuffer serializedMessage, Connection c) throws IOException {
            final DRProducerProtocol.ProducerMessage message;
            try {
                // Before the constructor has settled the version (m_setAgreedProtocolVersion still
                // false, e.g. while the connect reply is arriving), -1 is passed in place of an
                // agreed version.
                message = DRProducerProtocol.deserialize(
                        serializedMessage,
                        m_host,
                        m_setAgreedProtocolVersion ? m_agreedProtocolVersion : -1);
            } catch (Exception e) {
                // A frame that cannot be decoded is logged and dropped; the connection itself
                // stays open.
                m_log.warn("Received unrecognized message from the producer", e);
                return;
            }
            switch (message.getMessageType()) {
            case BUFFER_DATA:
                // After close, data buffers are dropped here, so neither the handler nor the
                // incoming-buffer stats see them.
                if (m_isClosed) {
                    return;
                }
                DRProducerProtocol.BufferDataMessage bufferMessage = (DRProducerProtocol.BufferDataMessage) message;
                m_responseHandler.offer(bufferMessage.ib);
                m_stats.reportIncomingBuffer(bufferMessage.ib.size());
                break;
            case CTRL_RESPONSE:
                final DRProducerProtocol.CtrlResponseMessage responseTask = (DRProducerProtocol.CtrlResponseMessage) message;
                // Decoding the control reply is deferred into a task run by the response handler
                // rather than done in this callback.
                m_responseHandler.submitAsyncTask(new DRClientResponseTask() {
                    @Override
                    public void run() {
                        if (m_isClosed) {
                            return;
                        }
                        DRConsumerProtocol.CtrlResponse response;
                        try {
                            response = responseTask.call();
                        } catch (Exception e) {
                            m_log.warn("Error deserializing response message from DR producer", e);
                            return;
                        }
                        assert response != null;
                        // The reply's id must carry this client's instance; otherwise it is logged
                        // and ignored without touching the pool.
                        if (!checkInstance(response.getId().getInstance())) {
                            // Shouldn't happen
                            m_log.warn("Received response message for an incorrect host");
                            return;
                        }
                        // Removing the entry claims the future, so a later close() cannot also
                        // cancel it; null means the request was already cancelled by close or
                        // never registered.
                        ResponseFuture requestFuture = m_responsePool.remove(response.getId().getCount());
                        if (requestFuture == null) {
                            m_log.debug("Received response for unrecognized or timed out message of type " + response.getType());
                            return;
                        }
                        assert response.getType() == requestFuture.m_request.getType();
                        // Unchecked cast: ResponseFutureImpl is always built around a future that
                        // yields CtrlResponse.
                        SettableFuture<CtrlResponse> fut = (SettableFuture<CtrlResponse>) requestFuture.m_future;
                        fut.set(response);
                    }

                    @Override
                    public String getTaskName() {
                        return "Handle server ctrl response";
                    }});
                break;
            case UNKNOWN_REQUEST:
                final DRProducerProtocol.UnknownRequestMessage unknownRequestTask = (DRProducerProtocol.UnknownRequestMessage) message;
                m_responseHandler.submitAsyncTask(new DRClientResponseTask() {
                    @Override
                    public void run() {
                        DRAgent.CtrlEnvelope request;
                        try {
                            request = unknownRequestTask.call();
                        } catch (IOException e) {
                            m_log.warn("Could not deserialize unknown control request returned by DR producer", e);
                            return;
                        }
                        assert request != null;
                        String requestString = TextFormat.shortDebugString(request);
                        // An unknown-request reply that echoes a pending request's id completes
                        // that future with null, so the blocked caller wakes up at once instead of
                        // waiting out RECV_TIMEOUT.
                        ResponseFuture requestFuture = m_responsePool.remove(request.getId().getCount());
                        if (requestFuture == null) {
                            m_log.debug("Heartbeat message or unrecognized request: " + requestString);
                            return;
                        } else {
                            m_log.debug("Heartbeat message or unrecognized request: " + requestString);
                            SettableFuture<CtrlResponse> fut = (SettableFuture<CtrlResponse>) requestFuture.m_future;
                            fut.set(null);
                        }
                    }

                    @Override
                    public String getTaskName() {
                        return "Handle server ctrl response (unknown)";
                    }});
                break;
            case CATALOG_UPDATE:
                // Catalog update messages are logged and otherwise discarded.
                m_log.info("Ignoring legacy catalog update message from DR producer");
                break;
            default:
                m_log.warn("Discarding invalid message type from DR producer: " + message.getMessageType());
            }
        }
    }

    /**
     * Wraps a pending request so that callers get a plain blocking get that returns null on every
     * failure instead of throwing.
     */
    class ResponseFutureImpl extends ResponseFuture {

        ResponseFutureImpl(CtrlRequest request, boolean expectResponse) {
            super(request, expectResponse);
        }

        @Override
        public CtrlResponse get() {
            try {
                return m_future.get(RECV_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // A timeout is treated as a dead link: the whole client closes, cancelling every
                // other pending future, and the handler is told the connection was lost.
                close();
                m_responseHandler.connectionLost(m_host, m_instance);
            } catch (CancellationException e) {
                // Cancellation comes from close(); the trace shows the send time recovered from
                // the timestamp embedded in the request id.
                if (m_log.isTraceEnabled()) {
                    m_log.trace("Discarding in-flight message type " + m_request.getType() + ", timestamp " + UniqueIdGenerator.getTimestampFromUniqueId(m_request.getId().getCount()));
                }
            } catch (Throwable e) {
                m_log.warn("Unexpected error communication with host " + m_host, e);
            }
            // Timeout, cancellation and any other error all end up here, so callers must be ready
            // for a null response.
            return null;
        }
    }

    /**
     * Volatile because the handler and response tasks read it while close() sets it from another
     * thread.
     */
    volatile boolean m_isClosed = false;
    private final int m_agreedProtocolVersion;
    /**
     * Stays false until the constructor has set m_agreedProtocolVersion; the input handler checks
     * it before using that version.
     */
    private final boolean m_setAgreedProtocolVersion;
    private final List<ClusterInfo> m_clustersAtConnection;
    /**
     * Keyed by the request id count produced by UniqueIdGenerator, which embeds a timestamp, so
     * firstKey() is the oldest outstanding request; the concurrent map lets network-side tasks,
     * send and close touch it at once.
     */
    private final SortedMap<Long, ResponseFuture> m_responsePool = new ConcurrentSkipListMap<Long, ResponseFuture>();

    /**
     * Sends a query request, blocks for the reply, and fails the connection with
     * DRConsumerException unless the reply summarises as SUCCESS.
     */
    private int determineAgreedProtocolVersionWithExtraQuery() throws DRConsumerException {
        QueryResponse queryResponse = (QueryResponse) query().get();
        ResponseSummary querySummary = summaryForResponse(queryResponse, m_host, this, m_stats, m_clusterStats);
        if (querySummary.m_status != ResponseStatus.SUCCESS) {
            StringBuilder err = new StringBuilder();
            err.append("Could not query DR producer host ").append(m_host).append(": ");
            err.append(querySummary.m_failureCause);
            throw new DRConsumerException(err.toString());
        }
        return queryResponse.getProtocolVersion();
    }

    DRClient(VoltNetworkPool network, String hostname, int port, SslContext sslContext,
            int consumerClusterId, long consumerCreationId, long consumerRecoveryId, int protocolVersion,
            DRConsumerStats stat, DRConsumerStats.DRConsumerClusterStats clusterStat,
            String drInterface, int drPort, DRClientResponseHandler responseHandler) throws DRConsumerException {

        // m_host becomes "hostname:port", e.g. "drhost:5555", and is used in every log and error
        // message.
        super(responseHandler, hostname + ":" + port, stat, clusterStat);
        m_network = network;
        try {
            SSLEngine sslEngine = null;
            InetSocketAddress addr = new InetSocketAddress(hostname, port);

            // We do this so we can catch connect errors ourselves rather than getting them later on the VoltNetwork thread
            SocketChannel channel = SocketChannel.open(addr);
            // SocketChannel.open(addr) has already connected in blocking mode; the channel is
            // switched to non-blocking before the handshake and before it is registered with the
            // network pool.
            channel.configureBlocking(false);
            channel.socket().setTcpNoDelay(true);

            // SSL handshake and connection validation
            if (sslContext != null) {
                sslEngine = sslContext.newEngine(ByteBufAllocator.DEFAULT, hostname, port);
                sslEngine.setUseClientMode(true);

                // Always prefer GCM ciphers.  Only fall back to some other cipher when GCM not
                // available
                ImmutableSet<String> enabled = ImmutableSet.copyOf(sslEngine.getEnabledCipherSuites());
                // Fallback chain: GCM suites the engine enables; if none, preferred suites it
                // enables; if still none, every enabled suite is kept as it was.
                Set<String> intersection = Sets.intersection(GCM_CIPHERS, enabled);
                if (intersection.isEmpty()) {
                    intersection = Sets.intersection(PREFERRED_CIPHERS, enabled);
                }
                if (intersection.isEmpty()) {
                    intersection = enabled;
                }
                sslEngine.setEnabledCipherSuites(intersection.toArray(new String[0]));

                TLSHandshaker handshaker = new TLSHandshaker(channel, sslEngine);
                boolean shookHands = false;
                try {
                    shookHands = handshaker.handshake();
                } catch (IOException e) {
                    // Both failure paths close the channel before throwing, so a failed handshake
                    // does not leave the socket open.
                    channel.close();
                    throw new IOException("DR SSL handshake failed", e);
                }

                if (!shookHands) {
                    channel.close();
                    throw new IOException("DR SSL handshake failed");
                }
            }
            // sslEngine stays null when no SslContext was given, which registers a plain
            // connection.
            m_conn = m_network.registerChannel(channel, new ForwardingInputHandler(), CipherExecutor.CLIENT, sslEngine);
            m_log.info("Establishing DR client connection" + (sslContext != null ? " with SSL" : "") + " to " + hostname + ":" + port);
        } catch (Throwable e) {
            // Any failure up to registration, including the handshake IOExceptions above, is
            // rewrapped as DRConsumerException.
            throw new DRConsumerException("Could not establish connection to DR producer host " + m_host, e);
        }

        if (stat != null) {
            stat.addClient(this);
        }

        ResponseFuture fut = send(connectRequest(consumerClusterId, consumerCreationId, consumerRecoveryId, protocolVersion, drInterface, drPort));
        assert fut != null;
        // Blocks for up to RECV_TIMEOUT; on timeout this same call closes the client before
        // returning null.
        ConnectResponse resp = (ConnectResponse) fut.get();
        ResponseSummary connectSummary = summaryForResponse(resp, m_host, this, m_stats, m_clusterStats);
        if (connectSummary.m_status != ResponseStatus.SUCCESS) {
            StringBuilder err = new StringBuilder();
            err.append("Could not connect to DR producer host ").append(m_host).append(": ");
            err.append(connectSummary.m_failureCause);
            throw new DRConsumerException(err.toString());
        }
        int agreedProtocolVersion = resp.getProtocolVersion();
        // Integer.MIN_VALUE in the connect reply means no version was returned, so one more query
        // round trip fetches it before the constructor completes.
        if (agreedProtocolVersion != Integer.MIN_VALUE) {
            m_agreedProtocolVersion = agreedProtocolVersion;
        } else {
            m_agreedProtocolVersion = determineAgreedProtocolVersionWithExtraQuery();
        }
        // From here on the input handler decodes frames with the agreed version rather than -1.
        m_setAgreedProtocolVersion = true;
        m_clustersAtConnection = resp.getClusterInfoList();
        m_log.info("After negotiation the DR protocol version has been set to " + m_agreedProtocolVersion);

        // The remote schema is passed as a pair of its CRC and the serialized catalog commands
        // from the connect reply.
        m_responseHandler.notifyOfRemoteSchema(Pair.of(resp.getCatalogCommandsCRC(), resp.getSerializedCatalogCommands()));
    }

    @Override
    public List<ClusterInfo> getClustersAtConnectionTime() {
        return m_clustersAtConnection;
    }

    @Override
    public ClusterInfo getActualProducerClusterInfo() {
        // The last entry of the cluster list received at connect time is treated as the producer
        // cluster itself; the result is null only when that list is null.
        return m_clustersAtConnection != null ? m_clustersAtConnection.get(m_clustersAtConnection.size() - 1) : null;
    }

    @Override
    ResponseFuture send(CtrlRequest request) {
        if (m_isClosed) {
            return new ResponseFutureImpl(request, false);
        }
        ResponseFuture fut = new ResponseFutureImpl(request, true);
        // Registering before enqueueing means a reply that arrives very quickly already finds its
        // future in the pool.
        m_responsePool.put(request.getId().getCount(), fut);
        m_conn.writeStream().enqueue(request);
        return fut;
    }

    @Override
    boolean checkForTimeout(long currentTimeMillis) {
        // Only the oldest pending request is checked: if it was sent at time T and
        // currentTimeMillis is T + 90000, then 90000 >= RECV_TIMEOUT closes the client and true is
        // returned.
        Long oldestKey = getOldestRequestKey();
        if (oldestKey == null) {
            return false;
        }
        long firstTimestamp = UniqueIdGenerator.getTimestampFromUniqueId(oldestKey);
        long requestOutstandingTime = (currentTimeMillis - firstTimestamp);
        if (requestOutstandingTime >= RECV_TIMEOUT) {
            m_log.warn("Have not heard from " + m_host + " in " + requestOutstandingTime + " milliseconds.");
            close();
            return true;
        }
        return false;
    }

    /**
     * Makes close() idempotent: a second call only asserts that the client is already marked
     * closed.
     */
    private volatile boolean m_once = false;

    @Override
    void close() {
        if (m_once) {
            assert m_isClosed;
            return;
        }
        m_once = true;
        m_isClosed = true;
        // Unregistering first stops new frames from arriving before the pending futures are
        // cancelled.
        m_conn.unregister();
        if (m_log.isDebugEnabled() && !m_responsePool.isEmpty()) {
            m_log.debug("Connection to " + m_host + " closed, timing out " + m_responsePool.size() + " in-flight messages");
        }
        Long oldestKey;
        while ((oldestKey = getOldestRequestKey()) != null) {
            ResponseFuture fut = m_responsePool.remove(oldestKey);
            // A response task may have removed the same key between firstKey and remove, leaving
            // nothing to cancel.
            if (fut != null) {
                // cancel(false) wakes any thread blocked in ResponseFutureImpl.get, which takes
                // the CancellationException branch and returns null.
                fut.m_future.cancel(false);
            }
        }
        if (m_stats != null) {
            m_stats.removeClient(this);
        }
    }

    @Override
    public boolean isClosed() {
        return m_isClosed;
    }

    public long connectionId() {
        return m_conn.connectionId();
    }

    @Override
    public int getAgreedProtocolVersion() {
        return m_agreedProtocolVersion;
    }

    /**
     * The isEmpty check and the NoSuchElementException catch both return null because another
     * thread can empty the pool between the check and firstKey().
     */
    private Long getOldestRequestKey() {
        if (m_responsePool.isEmpty()) {
            return null;
        }
        try {
            return m_responsePool.firstKey();
        } catch (NoSuchElementException e) {
            return null;
        }
    }
}
