package org.galdevo.e3;

import org.voltcore.messaging.VoltMessage;

/**
 * A gap fill message about one stream partition, between the E3 mailboxes of two hosts.
 */
public abstract class GapFillMessage extends VoltMessage {
    private final String m_streamName;
    private final int m_partitionId;

    GapFillMessage(String streamName, int partitionId) {
        m_streamName = streamName;
        m_partitionId = partitionId;
    }

    public String getStreamName() {
        return m_streamName;
    }

    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + m_streamName + ':' + m_partitionId + ']';
    }
}
