// Stands in for the host server's join messages between a joining host's coordinator and its sites.
package org.galdevo.messaging;

import java.util.Queue;

import org.voltcore.messaging.VoltMessage;
import org.voltcore.utils.DBBPool;

public class RejoinMessage extends VoltMessage {
    public enum Type {
        INITIATION, INITIATION_RESPONSE, FIRST_FRAGMENT_RECEIVED, SNAPSHOT_FINISHED, REPLAY_FINISHED
    }

    private final Type m_type;
    private String m_snapshotNonce;
    private long m_masterHSId = -1;
    private long m_snapshotSinkHSId = -1;

    /** INITIATION: the nonce of the join's snapshot; the sites' shared buffer pools are not used here. */
    public RejoinMessage(long sourceHSId, Type type, String snapshotNonce, Queue<DBBPool.BBContainer> dataBufPool,
            Queue<DBBPool.BBContainer> compressedDataBufPool) {
        m_sourceHSId = sourceHSId;
        m_type = type;
        m_snapshotNonce = snapshotNonce;
    }

    public RejoinMessage(long sourceHSId, Type type) {
        m_sourceHSId = sourceHSId;
        m_type = type;
    }

    /** INITIATION_RESPONSE from a site: its master (coordinator) and its snapshot sink. */
    public RejoinMessage(long sourceHSId, long masterHSId, long snapshotSinkHSId) {
        this(sourceHSId, Type.INITIATION_RESPONSE);
        m_masterHSId = masterHSId;
        m_snapshotSinkHSId = snapshotSinkHSId;
    }

    public Type getType() {
        return m_type;
    }

    public String getSnapshotNonce() {
        return m_snapshotNonce;
    }

    public long getMasterHSId() {
        return m_masterHSId;
    }

    public long getSnapshotSinkHSId() {
        return m_snapshotSinkHSId;
    }
}
