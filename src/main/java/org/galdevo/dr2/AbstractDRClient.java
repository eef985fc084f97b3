package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.Future;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.galdevo.pmsg.DRAgent;

public abstract class AbstractDRClient extends DRConsumerProtocol.DRConsumer {
    private static final VoltLogger drLog = new VoltLogger("DRAGENT");

    final DRClientResponseHandler m_responseHandler;
    final String m_host;
    final DRConsumerStats m_stats;
    final DRConsumerStats.DRConsumerClusterStats m_clusterStats;

    public static class ResponseSummary {
        final DRConsumerProtocol.ResponseStatus m_status;
        final String m_failureCause;
        final Byte m_failureCauseId;

        /**
         * A cause of the form "[id]text" is split into a numeric id and its text. Example:
         * "[3]disk full" gives id 3 and cause "[Remote Host reported]disk full".
         */
        ResponseSummary(DRConsumerProtocol.ResponseStatus status, String failureCause, byte producerClusterId,
                        DRConsumerStats.DRConsumerClusterStats clusterStats) {
            m_status = status;
            int offset = -1;
            byte failureCauseId = 0;
            if (failureCause != null && failureCause.startsWith("[")) {
                // With no closing bracket this is -1, substring throws, and the id stays 0.
                offset = failureCause.indexOf("]", 1);
                try {
                    failureCauseId = Byte.parseByte(failureCause.substring(1, offset));
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    drLog.warn("Failed to parse failure cause ID from the producer response, set the ID to 0.");
                }
            }
            // The prefix is stripped only when a bracket pair with at least one character inside
            // was found. "[]x" has offset 1, so the whole text is kept. A null cause becomes
            // "[Remote Host reported]null".
            failureCause = "[Remote Host reported]" + (offset > 1 && failureCause != null ? failureCause.substring(offset + 1) : failureCause);
            m_failureCauseId = failureCauseId;
            m_failureCause = failureCause;
            // Stats are updated with the parsed id even when parsing failed and it is 0.
            if (clusterStats != null) {
                clusterStats.update(producerClusterId, m_failureCauseId);
            }
        }
    }

    /**
     * This class wraps the listenable future which can be addressed via
     * the m_responseHandler with respect to this consumer.
     */
    abstract class ResponseFuture {
        final DRConsumerProtocol.CtrlRequest m_request;
        final ListenableFuture<DRConsumerProtocol.CtrlResponse> m_future;

        ResponseFuture(DRConsumerProtocol.CtrlRequest request, boolean expectResponse) {
            m_request = request;
            // Requests that expect no reply get a future already completed with null, so listeners
            // added to it run right away.
            if (expectResponse) {
                m_future = SettableFuture.create();
            }
            else {
                m_future = Futures.immediateFuture(null);
            }
        }

        public boolean isDone() {
            return m_future.isDone();
        }

        /**
         * Get the response, potentially blocking for a while since
         * this isn't a future. May return null if the request is asynchronous.
         */
        public abstract DRConsumerProtocol.CtrlResponse get();

        public void addListener(DRClientResponseTask listener) {
            // The listener is registered through the response handler, which decides where it
            // runs.
            m_responseHandler.addListener(m_future, listener);
        }

        public String getHostname() {
            return m_host;
        }
    }

    public AbstractDRClient(DRClientResponseHandler responseHandler, String host,
                            DRConsumerStats stats, DRConsumerStats.DRConsumerClusterStats clusterStats) {
        m_responseHandler = responseHandler;
        m_host = host;
        m_stats = stats;
        m_clusterStats = clusterStats;
    }

    /**
     * Ack a tranche
     * @param partitionId
     * @param ackDRId last universal DR id acked
     * @param averageRowLatencyNanos average row latency in nanoseconds
     * @return asynchronous response
     */
    public ResponseFuture ack(int partitionId, long ackDRId, long averageRowLatencyNanos) {
        return send(ackRequest(partitionId, ackDRId, averageRowLatencyNanos));
    }

    /**
     * Query producer for cluster information
     */
    public ResponseFuture query() {
        return query(false);
    }

    /**
     * Query producer for cluster information
     * Optionally query mesh information such as topology and connection stats
     */
    public ResponseFuture query(boolean includeMesh) {
        return send(queryRequest(includeMesh));
    }

    /**
     * Request a snapshot from the producer
     * @param globalPartitionCount partition count on this cluster
     */
    public ResponseSummary requestSnapshot(int globalPartitionCount) {
        return sendAndCheck(snapshotRequest(globalPartitionCount));
    }

    /**
     * Subscribe to a producer partition using the supplied options
     * @param partitionId
     * @param isCovering are we covered by the producer partition
     * @param ackedDRId last acked DR id
     * @param isSyncingSnapshot is the subscribe part of a snapshot sync
     */
    public ResponseFuture subscribe(int partitionId, boolean isCovering, long ackedDRId,
                                    boolean isSyncingSnapshot) {
        return send(subscribeRequest(partitionId, isCovering, ackedDRId, isSyncingSnapshot));
    }

    /**
     * Start the protocol cursor for the specified clusterInfo list
     */
    public ResponseSummary startCursor(List<DRAgent.ClusterInfo> clusterInfoList) {
        return sendAndCheck(startCursorRequest(clusterInfoList));
    }

    /**
     * Send supplied request and return an asynchronous response
     * or null if no response is expected
     */
    abstract ResponseFuture send(DRConsumerProtocol.CtrlRequest request);

    /**
     * Send supplied request and return an summary of response
     */
    ResponseSummary sendAndCheck(DRConsumerProtocol.CtrlRequest request) {
        ResponseFuture fut = send(request);
        // sendAndCheck depends on send returning a future, because it blocks on get().
        assert(fut != null);
        return summaryForResponse(fut.get(), m_host, this, m_stats, m_clusterStats);
    }

    /**
     * Check for a timeout of the in-flight request
     * returns true if a timeout was detected
     */
    abstract boolean checkForTimeout(long now);

    /*
     * Package private helper to process server responses
     */
    static ResponseSummary summaryForResponse(DRConsumerProtocol.CtrlResponse resp, String host, AbstractDRClient client, DRConsumerStats stats, DRConsumerStats.DRConsumerClusterStats clusterStats) {
        // A null response means no reply arrived. It is reported as unavailable with producer
        // cluster id -1.
        if (resp == null) {
            return new ResponseSummary(
                    DRConsumerProtocol.ResponseStatus.RESPONSE_UNAVAILABLE,
                    "Host " + host + " was unreachable or request timed out",
                    (byte)-1,
                    clusterStats);
        }
        else {
            String error = resp.getFailureCause();
            // A non-success status without a cause still gets a message, so the summary always
            // names the host that refused.
            if (error == null && resp.getStatus() != DRConsumerProtocol.ResponseStatus.SUCCESS) {
                error = "Request refused by remote host " + host;
            }

            // These defaults are kept for response types that carry no cluster information, and
            // for an empty cluster list.
            long producerCreationId = 0;
            byte producerClusterId = -1;
            if (resp instanceof DRConsumerProtocol.ConnectResponse) {
                List<DRAgent.ClusterInfo> infoList = ((DRConsumerProtocol.ConnectResponse) resp).getClusterInfoList();
                if (!infoList.isEmpty()) {
                    // The last entry in the connect response's cluster list is taken as the
                    // producer.
                    producerCreationId = infoList.get(infoList.size() - 1).getCreationId();
                    producerClusterId = (byte) infoList.get(infoList.size() - 1).getClusterId();
                }
            } else if (resp instanceof DRConsumerProtocol.QueryResponse) {
                producerCreationId = ((DRConsumerProtocol.QueryResponse) resp).getCreationId();
                producerClusterId = ((DRConsumerProtocol.QueryResponse) resp).getClusterId();
            }
            // The creation id is recorded even when it stayed at its default of 0.
            if (stats != null) {
                stats.updateProducerCreationId(client, producerCreationId);
            }
            return new ResponseSummary(resp.getStatus(), error, producerClusterId, clusterStats);
        }
    }

    public abstract int getAgreedProtocolVersion();

    public abstract List<DRAgent.ClusterInfo> getClustersAtConnectionTime();

    public abstract DRAgent.ClusterInfo getActualProducerClusterInfo();

    public String getProducerClusterHost() {
        return m_host;
    }

    public boolean checkInstance(long instance) {
        return instance == m_instance;
    }

    abstract void close();

    public abstract boolean isClosed();

    /**
     * Interface over the execution scheduler for response tasks
     */
    public interface DRClientResponseHandler {
        void connectionLost(String host, Long hsId);

        /**
         * Schedule a task for asynchronous execution
         * @param task to schedule
         * @return the future of the scheduled task
         */
        Future<?> submitTask(DRClientResponseTask task);

        Future<?> submitAsyncTask(DRClientResponseTask task);

        void addListener(ListenableFuture<?> future, DRClientResponseTask task);

        void offer(InvocationBuffer buffer);

        void notifyOfRemoteSchema(Pair<Long,String> remoteIdAndSchema);
    }

    /**
     * Runnable with a task name
     */
    public interface DRClientResponseTask extends Runnable {
        String getTaskName();
    }
}
