// Stands in for the host server's join producer on each site of a joining host. On INITIATION it
// makes its partition on the engine, answers INITIATION_RESPONSE (its coordinator, its snapshot
// sink) and FIRST_FRAGMENT_RECEIVED; when the data stream into its sink ends (SNAPSHOT_FINISHED) it
// answers REPLAY_FINISHED.
package org.galdevo.rejoin;

import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.VoltMessage;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.messaging.RejoinMessage;

public class ElasticJoinProducer {
    private static final VoltLogger log = new VoltLogger("JOIN");

    private final HostMessenger m_messenger;
    private final ExecutionEngine m_engine;
    private final int m_partitionId;
    private final long m_hsId;
    private final long m_sinkHSId;
    private volatile long m_coordinatorHSId = -1;

    public ElasticJoinProducer(HostMessenger messenger, ExecutionEngine engine, int partitionId) {
        m_messenger = messenger;
        m_engine = engine;
        m_partitionId = partitionId;
        m_hsId = messenger.registerMailbox(this::deliver);
        m_sinkHSId = messenger.registerMailbox(this::deliverToSink);
    }

    public long getHSId() {
        return m_hsId;
    }

    private void deliver(VoltMessage message) {
        RejoinMessage rm = (RejoinMessage) message;
        log.info("Site " + CoreUtils.hsIdToString(m_hsId) + " got " + rm.getType() + " from "
                + CoreUtils.hsIdToString(rm.m_sourceHSId) + " (snapshot nonce " + rm.getSnapshotNonce() + ")");
        if (rm.getType() == RejoinMessage.Type.INITIATION) {
            m_coordinatorHSId = rm.m_sourceHSId;
            m_engine.addPartition(m_partitionId);
            m_messenger.send(m_coordinatorHSId, new RejoinMessage(m_hsId, m_coordinatorHSId, m_sinkHSId));
            m_messenger.send(m_coordinatorHSId, new RejoinMessage(m_hsId, RejoinMessage.Type.FIRST_FRAGMENT_RECEIVED));
        }
    }

    private void deliverToSink(VoltMessage message) {
        RejoinMessage rm = (RejoinMessage) message;
        // Only the end of the stream is acted on, and any other message that reaches the sink is
        // dropped, whereas the host server's sink loads the streamed table data into its site.
        if (rm.getType() == RejoinMessage.Type.SNAPSHOT_FINISHED) {
            log.info("Site " + CoreUtils.hsIdToString(m_hsId) + ": stream from " + CoreUtils.hsIdToString(rm.m_sourceHSId)
                    + " finished");
            m_messenger.send(m_coordinatorHSId, new RejoinMessage(m_hsId, RejoinMessage.Type.REPLAY_FINISHED));
        }
    }
}
