// Stands in for the host server's command log contract, which the command log module implements.
package org.galdevo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galdevo.iv2.TransactionTask;
import org.galdevo.messaging.Iv2InitiateTaskMessage;

import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

public interface CommandLog {
    /** A snapshot of the transactions a listener had when a sync started. */
    interface CompletionChecks {
    }

    /** The host's side of durability: it is told which transactions an fsync made durable. */
    interface DurabilityListener {
        void addTransaction(TransactionTask pendingTask);
        int getNumberOfTasks();
        CompletionChecks startNewTaskList(int nextMaxRowCnt);
        void processDurabilityChecks(CompletionChecks completionChecks);
        void initializeLastDurableUniqueId(long uniqueId);
    }

    void init(int logSize, long txnId, String coreBinding, Map<Integer, Long> perPartitionTxnId);
    void initForRejoin(int logSize, long txnId, boolean isRejoin, String coreBinding, Map<Integer, Long> perPartitionTxnId);
    boolean needsInitialization();
    void shutdown() throws InterruptedException;
    void registerDurabilityListener(DurabilityListener durabilityListener);
    ListenableFuture<Object> log(Iv2InitiateTaskMessage message, long spHandle, int[] involvedPartitions,
            DurabilityListener listener, TransactionTask durabilityTask);
    SettableFuture<Boolean> logIv2Fault(long writerHSId, Set<Long> survivorHSId, int partitionId, long spHandle);
    SettableFuture<Boolean> logIv2Fault(long writerHSId, Set<Long> survivorHSId, int partitionId, long spHandle,
            LogEntryType entryType);
    void initializeLastDurableUniqueId(DurabilityListener listener, long uniqueId);
    boolean isEnabled();
    void requestTruncationSnapshot(boolean queueIfPending);
    void populateCommandLogStats(Map<String, Integer> columnNameToIndex, Object[] rowValues);
    boolean isSynchronous();
    boolean canOfferTask();
    void getCommandLogOutstanding(long[] out);
    void notifyDecommissionPartitions(List<Integer> partitions);
    Set<Integer> getDecommissionedPartitions();
}
