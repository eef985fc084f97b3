// Stands in for the host server's message carrying a replayed multi-partition transaction from a
// partition to the multi-partition initiator.
package org.galdevo.messaging;

import java.util.Set;

import org.galdevo.StoredProcedureInvocation;
import org.voltcore.messaging.VoltMessage;

public class MpReplayMessage extends VoltMessage {
    private final long m_txnId;
    private final long m_uniqueId;
    private final int m_partitionId;
    private final Set<Integer> m_involvedPartitions;
    private final StoredProcedureInvocation m_invocation;

    public MpReplayMessage(long txnId, long uniqueId, int partitionId, Set<Integer> involvedPartitions,
            StoredProcedureInvocation invocation) {
        m_txnId = txnId;
        m_uniqueId = uniqueId;
        m_partitionId = partitionId;
        m_involvedPartitions = involvedPartitions;
        m_invocation = invocation;
    }

    public long getTxnId() { return m_txnId; }
    public long getUniqueId() { return m_uniqueId; }
    public int getPartitionId() { return m_partitionId; }
    public Set<Integer> getInvolvedPartitions() { return m_involvedPartitions; }
    public StoredProcedureInvocation getInvocation() { return m_invocation; }
}
