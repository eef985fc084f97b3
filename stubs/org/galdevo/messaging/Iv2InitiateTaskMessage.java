// Stands in for the host server's IV2 initiation message: a procedure call with its ids; the
// parameters are serialised once and handed out as fresh views.
package org.galdevo.messaging;

import java.nio.ByteBuffer;

import org.galdevo.ParameterSet;
import org.galdevo.StoredProcedureInvocation;
import org.voltcore.messaging.VoltMessage;

public class Iv2InitiateTaskMessage extends VoltMessage {
    private final long m_txnId;
    private final long m_uniqueId;
    private final boolean m_isReadOnly;
    private final StoredProcedureInvocation m_invocation;
    private final ByteBuffer m_serializedParams;

    public Iv2InitiateTaskMessage(long txnId, long uniqueId, boolean isReadOnly, StoredProcedureInvocation invocation) {
        m_txnId = txnId;
        m_uniqueId = uniqueId;
        m_isReadOnly = isReadOnly;
        m_invocation = invocation;
        m_serializedParams = invocation.getParams().asBuffer();
    }

    public long getTxnId() { return m_txnId; }
    public long getUniqueId() { return m_uniqueId; }
    public boolean isReadOnly() { return m_isReadOnly; }
    public String getStoredProcedureName() { return m_invocation.getProcName(); }

    public ByteBuffer getSerializedParams() {
        return m_serializedParams.duplicate();
    }
}
