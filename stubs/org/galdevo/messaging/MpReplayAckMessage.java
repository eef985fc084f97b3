// Stands in for the host server's acknowledgement of a replayed multi-partition transaction.
package org.galdevo.messaging;

import org.voltcore.messaging.VoltMessage;

public class MpReplayAckMessage extends VoltMessage {
    private final long m_txnId;
    private final boolean m_poison;

    public MpReplayAckMessage(long txnId, boolean poison) {
        m_txnId = txnId;
        m_poison = poison;
    }

    public long getTxnId() { return m_txnId; }
    public boolean isPoison() { return m_poison; }
}
