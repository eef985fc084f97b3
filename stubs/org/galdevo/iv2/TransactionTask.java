// Stands in for the host server's transaction task, which the command log only hands back to its
// durability listener.
package org.galdevo.iv2;

public class TransactionTask {
    private final long m_txnId;

    public TransactionTask(long txnId) {
        m_txnId = txnId;
    }

    public long getTxnId() { return m_txnId; }
}
