/*
 * Declares the column layouts of three DR consumer statistics tables as sources that carry columns
 * but no row keys. Each nested source calls the parent's populateColumnSchema first and then
 * appends its own columns in a fixed order, so column positions are the parent's columns followed
 * by these. Equality and hashing go by the concrete class alone, which makes all instances of one
 * source interchangeable wherever they are looked up.
 */
package org.galdevo.dr2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.galdevo.StatsSource;
import org.galdevo.VoltTable.ColumnInfo;
import org.galdevo.VoltType;

/**
 * The column schemas of the DR consumer statistics (DRCONSUMERNODE, DRCONSUMERPARTITION,
 * DRCONSUMERCLUSTER). The bases themselves yield no rows: the gateway registers them as
 * placeholders while it has no dispatcher, and DRConsumerStats' sources extend them with rows.
 */
public class DRConsumerStatsBase {

    /** No rows; sources of one class are equal, so a placeholder can be deregistered by another instance. */
    private static abstract class EmptyStatsSource extends StatsSource {
        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            // The interval flag is ignored: interval and cumulative requests both get an empty key
            // iterator and so no rows.
            return Collections.emptyIterator();
        }

        @Override
        public boolean equals(Object o) {
            // Comparing getClass rather than using instanceof keeps a subclass from equalling its
            // base, so a node base placeholder is never equal to a subclass instance that has
            // rows.
            return o != null && getClass() == o.getClass();
        }

        @Override
        public int hashCode() {
            // Hashing on the class matches equals, so a hashed collection finds a fresh instance
            // in the same bucket as the registered one.
            return getClass().hashCode();
        }
    }

    public static class DRConsumerNodeStatsBase extends EmptyStatsSource {
        @Override
        protected void populateColumnSchema(ArrayList<ColumnInfo> columns) {
            // Parent columns go first; anyone reading these columns by index must count the
            // StatsSource columns before CLUSTER_ID.
            super.populateColumnSchema(columns);
            columns.add(new ColumnInfo("CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new ColumnInfo("REMOTE_CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new ColumnInfo("STATE", VoltType.STRING));
            columns.add(new ColumnInfo("REPLICATION_RATE_1M", VoltType.BIGINT));
            columns.add(new ColumnInfo("REPLICATION_RATE_5M", VoltType.BIGINT));
            columns.add(new ColumnInfo("REMOTE_CREATION_TIMESTMAP", VoltType.BIGINT));
        }
    }

    public static class DRConsumerPartitionStatsBase extends EmptyStatsSource {
        @Override
        protected void populateColumnSchema(ArrayList<ColumnInfo> columns) {
            // Same pattern as the node source: common columns first, then the partition's eight.
            super.populateColumnSchema(columns);
            columns.add(new ColumnInfo("CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new ColumnInfo("REMOTE_CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new ColumnInfo("PARTITION_ID", VoltType.INTEGER));
            columns.add(new ColumnInfo("IS_COVERED", VoltType.STRING));
            columns.add(new ColumnInfo("COVERING_HOST", VoltType.STRING));
            columns.add(new ColumnInfo("LAST_RECEIVED_TIMESTAMP", VoltType.BIGINT));
            columns.add(new ColumnInfo("LAST_APPLIED_TIMESTAMP", VoltType.BIGINT));
            columns.add(new ColumnInfo("IS_PAUSED", VoltType.STRING));
        }
    }

    public static class DRConsumerClusterStatsBase extends EmptyStatsSource {
        @Override
        protected void populateColumnSchema(ArrayList<ColumnInfo> columns) {
            // The cluster source puts STATE before REMOTE_CLUSTER_ID, unlike the node source, so
            // positions differ between the two tables.
            super.populateColumnSchema(columns);
            columns.add(new ColumnInfo("CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new ColumnInfo("STATE", VoltType.STRING));
            columns.add(new ColumnInfo("REMOTE_CLUSTER_ID", VoltType.SMALLINT));
            columns.add(new ColumnInfo("LAST_FAILURE", VoltType.TINYINT));
        }
    }
}
