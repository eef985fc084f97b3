// Stands in for the host server's transaction initiation message.
package org.galdevo.messaging;

import org.galdevo.StoredProcedureInvocation;
import org.voltcore.messaging.VoltMessage;

public class InitiateTaskMessage extends VoltMessage {
    private final long m_initiatorHSId;
    private final long m_txnId;
    private long m_uniqueId;
    private final StoredProcedureInvocation m_invocation;

    public InitiateTaskMessage(long initiatorHSId, long txnId, StoredProcedureInvocation invocation) {
        m_initiatorHSId = initiatorHSId;
        m_txnId = txnId;
        m_invocation = invocation;
    }

    public void setUniqueId(long uniqueId) { m_uniqueId = uniqueId; }
    public long getInitiatorHSId() { return m_initiatorHSId; }
    public long getTxnId() { return m_txnId; }
    public long getUniqueId() { return m_uniqueId; }
    public StoredProcedureInvocation getStoredProcedureInvocation() { return m_invocation; }
}
