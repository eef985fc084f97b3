// Stands in for the host server's export manager contract: what the node calls on the export
// manager it made.
package org.galdevo.export;

import java.util.List;
import java.util.Map;

import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ExportStatsBase;
import org.galdevo.SnapshotCompletionMonitor;
import org.galdevo.VoltTable;
import org.galdevo.client.ProcedureCallback;
import org.voltcore.utils.DBBPool;

public interface ExportManagerInterface {
    enum ExportMode { BASIC, ADVANCED }

    class SetupException extends Exception {
        private static final long serialVersionUID = 1L;

        public SetupException(String message) {
            super(message);
        }
    }

    ExportMode getExportMode();
    void startListeners(ClientInterface cif);
    void clearOverflowData() throws SetupException;
    void startPolling(CatalogContext catalogContext);
    int getExportTablesCount();
    int getConnCount();
    void initialize(CatalogContext catalogContext, Map<Integer, Integer> partitionsToSites, boolean isRejoin);
    void updateCatalog(CatalogContext catalogContext, boolean requireCatalogDiffCmdsApplyToEE,
            boolean requiresNewExportGeneration, Map<Integer, Integer> partitionsToSites);
    void shutdown();
    List<ExportStatsBase.ExportStatsRow> getStats(boolean interval);
    void pushBuffer(int partitionId, String tableName, long startSequenceNumber, long committedSequenceNumber,
            long tupleCount, long uniqueId, DBBPool.BBContainer container);
    void updateInitialExportStateToSeqNo(int partitionId, String streamName, ExportDataSource.StreamStartAction action,
            Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple> sequenceNumberPerPartition);
    void updateDanglingExportStates(ExportDataSource.StreamStartAction action,
            Map<String, Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple>> exportSequenceNumbers);
    void sync();
    ExportStats getExportStats();
    Generation getGeneration();
    void processExportControl(String exportStream, List<String> exportTargets, StreamControlOperation operation,
            VoltTable results);
    void processTopicControl(String topic, StreamControlOperation operation, VoltTable results);
    void invokeMigrateRowsDelete(int partition, String tableName, long deletableTxnId, ProcedureCallback cb);
    void onDrainedSource(String tableName, int partition);
    void waitOnClosingSources();
    void onClosingSource(String tableName, int partition);
    void onClosedSource(String tableName, int partition);
    void releaseResources(List<Integer> removedPartitions);
}
