// Stands in for the host server's per-site DR gateway: the record types of the engine's binary log,
// the base the replication module's gateway extends, and how the host makes one per site.
package org.galdevo;

import java.util.concurrent.ExecutionException;

import org.voltcore.utils.DBBPool;
import org.galdevo.jni.ExecutionEngine;

public abstract class PartitionDRGateway {
    public enum DRRecordType {
        INSERT, DELETE, UPDATE, BEGIN_TXN, END_TXN, TRUNCATE_TABLE, DELETE_BY_INDEX, UPDATE_BY_INDEX
    }

    /** What the engine found when applying a remote change. */
    public enum DRConflictType {
        NO_CONFLICT, CONSTRAINT_VIOLATION, EXPECTED_ROW_MISSING, EXPECTED_ROW_TIMESTAMP_MISMATCH
    }

    /** Bits of a conflict resolution result; the ordinal is the bit position. */
    public enum DRConflictResolutionFlag {
        ACCEPT_CHANGE, CONVERGENT
    }

    /** How a transaction's rows hash to partitions. */
    public enum DRTxnPartitionHashFlag {
        PLACEHOLDER, REPLICATED, SINGLE, MULTI, SPECIAL
    }

    /** Set when a poison pill was seen; read by the host's debug checks. */
    public boolean m_debugDetectedPoisonPill = false;

    /**
     * The host makes one gateway per site: the replication module's implementation, initialised
     * for the partition.
     */
    public static PartitionDRGateway getInstance(int partitionId, ProducerDRGateway producerGateway,
            StartAction startAction) throws ReflectiveOperationException, ExecutionException, InterruptedException {
        PartitionDRGateway gateway = (PartitionDRGateway) Class.forName("org.galdevo.dr2.PartitionDRGatewayImpl")
                .getDeclaredConstructor().newInstance();
        gateway.init(partitionId, producerGateway, startAction);
        return gateway;
    }

    protected abstract void init(int partitionId, ProducerDRGateway producerGateway, StartAction startAction)
            throws ExecutionException, InterruptedException;

    public abstract long onBinaryDR(long lastCommittedSpHandle, int partitionId, long startSequenceNumber,
            long lastSequenceNumber, long lastSpUniqueId, long lastMpUniqueId, ExecutionEngine.EventType eventType,
            DBBPool.BBContainer logContainer);

    public abstract void onPoisonPill(int partitionId, String message, DBBPool.BBContainer failedBufContainer);

    public abstract void onSuccessfulProcedureCall(StoredProcedureInvocation spi);

    public abstract void onSuccessfulMPCall(StoredProcedureInvocation spi);

    public abstract void lastUniqueIdsMadeDurable(long spUniqueId, long mpUniqueId);

    public abstract void forceAllDRNodeBuffersToDisk(boolean nofsync);

    public abstract void transactionCommitted(long truncationHandle);

    public abstract boolean isActive();
}
