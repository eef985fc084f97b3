/*
 * Runs gap-fill sessions on a work executor and keeps them in a map keyed by requester HSId, so
 * each requester has at most one session in the map. A new request replaces the older session and
 * closes it. Each reply is built on the work thread. If more replies are needed, a timeout is
 * armed on the timeout executor, and a continue message must cancel that timer before the next
 * reply runs. Sessions that finish, fail, time out or are shut down are removed from the map and
 * closed.
 */
package org.galdevo.e3;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jfree.util.Log;
import org.voltcore.logging.VoltLogger;
import org.galdevo.GaldeVo;

class E3ServerGapSessionManager {

    private static final VoltLogger s_log = new VoltLogger("EXPORT");

    private final ExecutorService m_workExecutor;
    private final ScheduledExecutorService m_timeoutExecutor;
    private final E3Messenger m_messenger;

    /**
     * A concurrent map is used because timeout callbacks run on the timeout executor, not on the
     * work thread that adds and removes sessions.
     */
    private final Map<Long, SessionHolder> m_sessions = new ConcurrentHashMap<>();

    E3ServerGapSessionManager(ExecutorService workExecutor, ScheduledExecutorService timeoutExecutor,
            E3Messenger messenger) {
        m_workExecutor = workExecutor;
        m_timeoutExecutor = timeoutExecutor;
        m_messenger = messenger;
    }

    Future<?> createSession(E3StreamBlockQueueReader reader, GapFillRequest request) {
        // The session constructor rejects an empty range list, and any throwable in this task
        // crashes the local node instead of sending an error response.
        return m_workExecutor.submit(() -> {
            try {
                E3ServerGapSession session = new E3ServerGapSession(m_messenger, reader, request);

                SessionHolder newHolder = new SessionHolder(session);
                // The replaced holder's timer is not cancelled here. sessionTimedOut removes an
                // entry only while it still maps to that same holder, so the new session stays in
                // the map.
                SessionHolder oldHolder = m_sessions.put(session.getRequesterHsid(), newHolder);
                if (oldHolder != null) {
                    s_log.info(createLogHeader(request) +
                            "Closing old session because a new one was received");
                    oldHolder.m_session.close();
                }

                callReply(newHolder);
            } catch (Throwable t) {
                GaldeVo.crashLocalGaldeVo("Unexpected error encountered", true, t);
            }
        });
    }

    Future<?> continueSession(GapFillContinue message) {
        return m_workExecutor.submit(() -> {
            try {
                SessionHolder holder = m_sessions.get(message.m_sourceHSId);
                if (holder == null) {
                    s_log.warn(createLogHeader(message) +
                            "Received continue message for a session which does not exist");
                    sendErrorResponse(message);
                } else if (!holder.cancelTimer()) {
                    s_log.info(createLogHeader(message) +
                            "Received continue message for a session which has timed out");
                    sendErrorResponse(message);
                } else {
                    // Ensure the proper stream got the correct message.
                    assert holder.m_session.getStreamName().equals(message.getStreamName()) &&
                            holder.m_session.getPartitionId() == message.getPartitionId();
                    callReply(holder);
                }

            } catch (Throwable t) {
                GaldeVo.crashLocalGaldeVo("Unexpected error encountered", true, t);
            }
        });
    }

    void shutdown() {
        Iterator<SessionHolder> iter = m_sessions.values().iterator();
        while (iter.hasNext()) {
            SessionHolder holder = iter.next();
            // Each entry is removed through the iterator before its timer is cancelled and its
            // session closed, so the map never keeps a closed session.
            iter.remove();
            holder.cancelTimer();
            holder.m_session.close();
        }
    }

    // This is only called on the session manager work thread.
    private void callReply(SessionHolder holder) {
        try {
            // reply returns true once it has sent the last response or an error response, so the
            // session is dropped. Otherwise the requester must send a continue within
            // s_responseTimeoutMs, which defaults to 30000 ms.
            if (holder.m_session.reply()) {
                m_sessions.remove(holder.m_session.getRequesterHsid());
            } else {
                // Only re-arm the timer if we will be expecting a message from the client.
                holder.set(m_timeoutExecutor.schedule(
                        () -> sessionTimedOut(holder),  E3ServerGapSession.s_responseTimeoutMs,
                        TimeUnit.MILLISECONDS));
            }
        } catch (Throwable t) {
            // The session is closed and removed before rethrowing, so the caller's catch crashes
            // the node without a stale session left in the map.
            holder.m_session.close();
            m_sessions.remove(holder.m_session.getRequesterHsid());
            throw t;
        }
    }

    private String createLogHeader(GapFillMessage message) {
        return E3ServerGapSession.createLogHeader(message.getStreamName(),
                message.getPartitionId(),
                message.m_sourceHSId);
    }

    private void sendErrorResponse(GapFillMessage message) {
        E3ServerGapSession.sendErrorResponse(m_messenger, message);
    }

    private void sessionTimedOut(SessionHolder holder) {
        // The two-argument remove deletes the entry only if the map still holds this exact holder.
        // A newer session for the same requester is therefore left in place.
        if (holder.shouldTimeout()) {
            E3ServerGapSession session = holder.m_session;
            Log.info(E3ServerGapSession.createLogHeader(session.getStreamName(), session.getPartitionId(),
                    session.getRequesterHsid()) + "Session timed out");
            m_sessions.remove(session.getRequesterHsid(), holder);
            session.close();
        }
    }

    static final class SessionHolder extends TimeoutHandler {
        final E3ServerGapSession m_session;

        SessionHolder(E3ServerGapSession session) {
            m_session = session;
        }
    }
}
