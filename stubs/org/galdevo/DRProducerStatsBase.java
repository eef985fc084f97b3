// Stands in for the host server's DR producer statistics sources: the columns of the
// DRPRODUCERPARTITION, DRPRODUCERNODE and DRPRODUCERCLUSTER selectors.
package org.galdevo;

import java.util.ArrayList;

public class DRProducerStatsBase {
    public static abstract class DRProducerPartitionStatsBase extends StatsSource {
        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            super.populateColumnSchema(columns);
            columns.add(new VoltTable.ColumnInfo("CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new VoltTable.ColumnInfo("REMOTE_CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new VoltTable.ColumnInfo("PARTITION_ID", VoltType.INTEGER));
            columns.add(new VoltTable.ColumnInfo("STREAMTYPE", VoltType.STRING));
            columns.add(new VoltTable.ColumnInfo("TOTALBYTES", VoltType.BIGINT));
            columns.add(new VoltTable.ColumnInfo("TOTALBYTESINMEMORY", VoltType.BIGINT));
            columns.add(new VoltTable.ColumnInfo("TOTALBUFFERS", VoltType.BIGINT));
            columns.add(new VoltTable.ColumnInfo("LASTQUEUEDDRID", VoltType.BIGINT));
            columns.add(new VoltTable.ColumnInfo("LASTACKDRID", VoltType.BIGINT));
            columns.add(new VoltTable.ColumnInfo("LASTQUEUEDTIMESTAMP", VoltType.BIGINT));
            columns.add(new VoltTable.ColumnInfo("LASTACKTIMESTAMP", VoltType.BIGINT));
            columns.add(new VoltTable.ColumnInfo("QUEUE_GAP", VoltType.BIGINT));
            columns.add(new VoltTable.ColumnInfo("ISSYNCED", VoltType.STRING));
            columns.add(new VoltTable.ColumnInfo("MODE", VoltType.STRING));
            columns.add(new VoltTable.ColumnInfo("CONNECTION_STATUS", VoltType.STRING));
        }
    }

    public static abstract class DRProducerNodeStatsBase extends StatsSource {
        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            super.populateColumnSchema(columns);
            columns.add(new VoltTable.ColumnInfo("CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new VoltTable.ColumnInfo("REMOTE_CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new VoltTable.ColumnInfo("STATE", VoltType.STRING));
            columns.add(new VoltTable.ColumnInfo("SYNCSNAPSHOTSTATE", VoltType.STRING));
            columns.add(new VoltTable.ColumnInfo("ROWSINSYNCSNAPSHOT", VoltType.BIGINT));
            columns.add(new VoltTable.ColumnInfo("ROWSACKEDFORSYNCSNAPSHOT", VoltType.BIGINT));
            columns.add(new VoltTable.ColumnInfo("QUEUEDEPTH", VoltType.INTEGER));
            columns.add(new VoltTable.ColumnInfo("REMOTECREATIONTIMESTAMP", VoltType.BIGINT));
        }
    }

    public static abstract class DRProducerClusterStatsBase extends StatsSource {
        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            super.populateColumnSchema(columns);
            columns.add(new VoltTable.ColumnInfo("CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new VoltTable.ColumnInfo("REMOTE_CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new VoltTable.ColumnInfo("STATE", VoltType.STRING));
            columns.add(new VoltTable.ColumnInfo("LASTFAILURE", VoltType.TINYINT));
        }
    }
}
