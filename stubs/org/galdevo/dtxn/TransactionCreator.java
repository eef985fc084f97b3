// Stands in for the host server's transaction initiator contract: connections are bound to it and
// each created transaction is answered on its connection's write stream.
package org.galdevo.dtxn;

import org.galdevo.StoredProcedureInvocation;
import org.voltcore.network.Connection;

public interface TransactionCreator {
    void bindAdapter(Connection adapter);

    boolean createTransaction(long connectionId, long txnId, long uniqueId, StoredProcedureInvocation invocation,
            boolean isReadOnly, boolean isSinglePartition, boolean isEveryPartition, int partition,
            int messageSize, long now);

    void sendSentinel(long uniqueId, int partitionId);

    void sendEOLMessage(int partitionId);
}
