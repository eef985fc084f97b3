/*
 * Fetches missing sequence-number ranges for one stream and partition from replica hosts, asking
 * one host at a time. start sends the first request, and each response is processed on the work
 * executor. Every block in a response is passed to the gap writer and its range removed from the
 * remaining set. A response that is not the last triggers a continue message to the same host. A
 * last response or a timeout moves on to the next host, and a host that reports an error is queued
 * once more as a retry. When nothing remains or no host is left, the session closes itself and the
 * gap writer.
 */
package org.galdevo.e3;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.collect.ImmutableRangeSet;
import com.google_voltpatches.common.collect.Range;
import com.google_voltpatches.common.collect.TreeRangeSet;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.galdevo.GaldeVo;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.PersistedMetadata;

class E3ClientGapSession {

    private static final VoltLogger s_log = new VoltLogger("EXPORT");

    /**
     * Session states: start moves init to requested, and close moves to closed; a closed session
     * never reopens.
     */
    private static final byte s_stateInit = 0;
    private static final byte s_stateRequested = 1;
    private static final byte s_stateClosed = 2;

    private final ExecutorService m_workExecutor;
    private final ScheduledExecutorService m_timeoutExecutor;
    private final E3Messenger m_messenger;
    private final E3GapWriter m_gapWriter;
    private final String m_streamName;
    private final int m_partitionId;
    /**
     * handleResponse acts on a response only when cancelTimer returns true, and timedout acts only
     * when shouldTimeout returns true, which keeps a late response and a timeout apart for each
     * send.
     */
    private final TimeoutHandler m_timeouHandler = new TimeoutHandler();
    /**
     * Each entry pairs a host hsId with a retry flag. Entries start false and are re-added as true
     * after a server error, so a host is retried at most once.
     */
    private final Queue<Pair<Long, Boolean>> m_hosts = new ArrayDeque<>();
    /**
     * Kept unchanged so the log can report which ranges were filled, while m_remainingRanges
     * shrinks as blocks arrive.
     */
    private final ImmutableRangeSet<Long> m_initialRanges;
    private final TreeRangeSet<Long> m_remainingRanges;
    private volatile long m_destinationHsid;
    private volatile boolean m_isRequestRetry;
    private volatile byte m_state = s_stateInit;

    static String createLogHeader(String streamName, int partitionId, long destinationHsid) {
        return CoreUtils.hsIdToString(destinationHsid) + "->" + streamName + ':' + partitionId + ": ";
    }

    E3ClientGapSession(ExecutorService workExecutor,
            ScheduledExecutorService timeoutExecutor, E3Messenger messenger,
            E3GapWriter gapWriter,
            String streamName, int partitionId,
            Collection<Long> hsIds,
            Collection<Range<Long>> ranges) {
        m_workExecutor = Preconditions.checkNotNull(workExecutor, "workExecutor");
        m_timeoutExecutor = Preconditions.checkNotNull(timeoutExecutor, "timeoutExecutor");
        m_messenger = Preconditions.checkNotNull(messenger, "messenger");
        m_gapWriter = Preconditions.checkNotNull(gapWriter, "gapWriter");
        m_streamName = streamName;
        m_partitionId = partitionId;
        // start polls the first host without a null check, so the host list must not be empty.
        Preconditions.checkArgument(!hsIds.isEmpty(), "No hsIds provided");
        Preconditions.checkArgument(!ranges.isEmpty(), "Ranges is empty");

        hsIds.forEach(id -> m_hosts.add(Pair.of(id, Boolean.FALSE)));
        ImmutableRangeSet.Builder<Long> builder = ImmutableRangeSet.builder();
        ranges.forEach(builder::add);
        m_initialRanges = builder.build();
        m_remainingRanges = TreeRangeSet.create(m_initialRanges);
    }

    boolean retrievedAllRanges() {
        return m_remainingRanges.isEmpty();
    }

    void start() {
        // start may run only once, and it always takes the first host in the queue.
        Preconditions.checkState(m_state == s_stateInit, "Session already started");
        m_state = s_stateRequested;
        m_destinationHsid = m_hosts.poll().getFirst();
        sendRequest();
    }

    private void sendNextRequest() throws IOException {
        // Reached after a last response or a timeout. With nothing left it logs and closes;
        // otherwise it tries the next host, closing only once the host queue is empty.
        if (m_remainingRanges.isEmpty()) {
            s_log.info(m_streamName + ':' + m_partitionId + " Replica hosts filled gaps: " + m_initialRanges);
        } else {
            Pair<Long, Boolean> hsIdRetry = m_hosts.poll();
            if (hsIdRetry != null) {
                m_destinationHsid = hsIdRetry.getFirst();
                m_isRequestRetry = hsIdRetry.getSecond();
                sendRequest();
                return;
            } else {
                // Filled ranges are the initial ranges minus what remains. For example, initial
                // [1..100) with [40..60) remaining gives [1..40) and [60..100).
                TreeRangeSet<Long> filled = TreeRangeSet.create(m_initialRanges);
                filled.removeAll(m_remainingRanges);
                s_log.info(m_streamName + ':' + m_partitionId + " Replica hosts filled gaps: " + filled +
                        ", remaining gaps: " + m_remainingRanges);
            }
        }
        close();
    }

    private void sendRequest() {
        GapFillRequest request = new GapFillRequest(m_streamName, m_partitionId,
                m_remainingRanges.asDescendingSetOfRanges());
        if (s_log.isDebugEnabled()) {
            s_log.debug(createLogHeader() + "Sending gap fill request for ranges: " + request.getRanges());
        }
        send(m_destinationHsid, request);
        m_state = s_stateRequested;
    }

    Future<?> handleResponse(GapFillResponse response) {
        return m_workExecutor.submit(() -> {
            // Checks run in order: the response must come from the current host, the session must
            // be open, and the timer must still be cancellable.
            if (m_destinationHsid != response.m_sourceHSId) {
                s_log.warn(createLogHeader(response.m_sourceHSId) + "Received response from a different hsId. Expected "
                        + CoreUtils.hsIdToString(m_destinationHsid));
            } else if (m_state == s_stateClosed) {
                s_log.warn(createLogHeader() + "Received response to a closed session");
            } else if (!m_timeouHandler.cancelTimer()) {
                s_log.info(createLogHeader() + "Received response to timed out session");
            } else {
                try {
                    handleResponse0(response);
                } catch (IOException e) {
                    try {
                        sendNextRequest();
                    } catch (Throwable t) {
                        s_log.debug(createLogHeader() + "Error closing gap writer", t);
                    }
                    s_log.warn(createLogHeader() + "Error filling gap", e);
                } catch (Throwable t) {
                    GaldeVo.crashLocalGaldeVo(createLogHeader() + "Unexpected error occurred", true, t);
                }
            }
        });
    }

    private void handleResponse0(GapFillResponse response) throws IOException {
        assert response.getStreamName().equals(m_streamName) && response.getPartitionId() == m_partitionId;
        Preconditions.checkState(m_state != s_stateInit, "Request not sent");
        if (s_log.isDebugEnabled()) {
            s_log.debug(createLogHeader() + "Received response: " + response);
        }
        PersistedMetadata metadata = response.getMetadata();
        if (metadata != null) {
            m_gapWriter.updateMetadata(metadata);
        }

        StreamBlock block;
        while ((block = response.poll()) != null) {
            m_gapWriter.offer(block);
            // The block's last sequence number is inclusive, so a block covering 10 to 19 removes
            // [10..20).
            m_remainingRanges.remove(
                    Range.closedOpen(block.startSequenceNumber(), block.lastSequenceNumber() + 1));
        }

        if (response.isLastResponse()) {
            if (response.isError()) {
                s_log.warn(createLogHeader() + "Error occurred on server");
                // Only a first-time failure re-queues the host, at the tail, marked as a retry; a
                // failed retry drops the host.
                if (!m_isRequestRetry) {
                    m_hosts.add(Pair.of(m_destinationHsid, Boolean.TRUE));
                }
            } else if (s_log.isDebugEnabled()) {
                s_log.debug(createLogHeader() + "Completed gap fill request. Remaining " + m_remainingRanges);
            }
            sendNextRequest();
        } else {
            if (s_log.isDebugEnabled()) {
                s_log.debug(createLogHeader() + "Continueing gap fill request");
            }
            // The source equals m_destinationHsid here because handleResponse already checked it.
            send(response.m_sourceHSId, new GapFillContinue(m_streamName, m_partitionId));
        }
    }

    private void send(long destinationHsid, GapFillMessage message) {
        m_messenger.send(destinationHsid, message);
        // Every send, whether request or continue, arms a fresh timeout for the reply.
        m_timeouHandler.set(m_timeoutExecutor.schedule(this::timedout,
                E3ServerGapSession.s_responseTimeoutMs, TimeUnit.MILLISECONDS));
    }

    private void timedout() {
        // Runs on the timeout executor, not the work executor, and on timeout skips to the next
        // host exactly as a finished response does.
        if (m_timeouHandler.shouldTimeout()) {
            s_log.warn(createLogHeader() + "Timed out waiting for response");
            try {
                sendNextRequest();
            } catch (IOException e) {
                s_log.debug(createLogHeader() + "Error closing E3ClientGapSession", e);
            }
        }
    }

    private void close() throws IOException {
        // Repeat calls are ignored, so the gap writer is closed at most once.
        if (m_state == s_stateClosed) {
            return;
        }
        m_state = s_stateClosed;
        m_gapWriter.close();
    }

    private String createLogHeader() {
        return createLogHeader(m_destinationHsid);
    }

    private String createLogHeader(long destinationHsid) {
        return createLogHeader(m_streamName, m_partitionId, destinationHsid);
    }
}
