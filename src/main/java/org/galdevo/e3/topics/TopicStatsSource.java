/*
 * Publishes per-partition topic statistics as a stats table. populateColumnSchema appends these
 * columns after the base ones, getStatsRowKeyIterator fetches a fresh list of StatsRow from the
 * session manager each time the table is built, and updateStatsRow copies one row's fields into
 * their columns by name. HOST_ID is not added here, yet updateStatsRow writes it through
 * columnNameToIndex, so it relies on the base schema to provide that column.
 */
package org.galdevo.e3.topics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galdevo.GaldeVo;
import org.galdevo.StatsSource;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;

/**
 * Statistics of the topics: one row per topic partition of this host.
 */
public class TopicStatsSource extends StatsSource {
    /**
     * Column names kept package-visible so TopicStatsDigest can read the same columns back from
     * the table.
     */
    static final String HOST_ID = "HOST_ID";
    static final String TOPIC = "TOPIC";
    static final String PARTITION_ID = "PARTITION_ID";
    static final String STATE = "STATE";
    static final String IS_MASTER = "IS_MASTER";

    /**
     * One row's values as supplied by the session manager; the boxed Long fields may be null and
     * are passed into the row unchanged.
     */
    public static class StatsRow {
        public final int m_siteId;
        public final String m_topic;
        public final int m_partitionId;
        public final Long m_firstOffset;
        public final Long m_lastOffset;
        public final Long m_firstTimestamp;
        public final Long m_lastTimestamp;
        public final long m_bytesOnDisk;
        public final long m_bytesFetched;
        /**
         * Goes to the STATE column, which TopicStatsDigest compares with "STABLE" to find hosts
         * out of sync.
         */
        public final String m_status;
        /**
         * Goes to IS_MASTER, which TopicStatsDigest reads with Boolean.parseBoolean, so only
         * "true" in any letter case marks a master.
         */
        public final String m_isMaster;
        public final String m_profile;
        public final String m_retention;

        public StatsRow(int siteId, String topic, int partitionId, Long firstOffset, Long lastOffset,
                Long firstTimestamp, Long lastTimestamp, long bytesOnDisk, long bytesFetched, String status,
                String isMaster, String profile, String retention) {
            m_siteId = siteId;
            m_topic = topic;
            m_partitionId = partitionId;
            m_firstOffset = firstOffset;
            m_lastOffset = lastOffset;
            m_firstTimestamp = firstTimestamp;
            m_lastTimestamp = lastTimestamp;
            m_bytesOnDisk = bytesOnDisk;
            m_bytesFetched = bytesFetched;
            m_status = status;
            m_isMaster = isMaster;
            m_profile = profile;
            m_retention = retention;
        }
    }

    private final SubscriberSessionManager m_ssm;
    /**
     * The most recently fetched rows; replaced each time a row iterator is requested.
     */
    private List<StatsRow> m_rows = new ArrayList<>();

    public TopicStatsSource(SubscriberSessionManager ssm) {
        m_ssm = ssm;
    }

    @Override
    protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
        // The base columns come first and these follow in this order; updateStatsRow fills them by
        // name, not by position.
        super.populateColumnSchema(columns);
        columns.add(new VoltTable.ColumnInfo("SITE_ID", VoltType.INTEGER));
        columns.add(new VoltTable.ColumnInfo(TOPIC, VoltType.STRING));
        columns.add(new VoltTable.ColumnInfo(PARTITION_ID, VoltType.INTEGER));
        columns.add(new VoltTable.ColumnInfo("FIRST_OFFSET", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("LAST_OFFSET", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("FIRST_OFFSET_TIMESTAMP", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("LAST_OFFSET_TIMESTAMP", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("BYTES_ON_DISK", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("BYTES_FETCHED", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo(STATE, VoltType.STRING));
        columns.add(new VoltTable.ColumnInfo(IS_MASTER, VoltType.STRING));
        columns.add(new VoltTable.ColumnInfo("PROFILE", VoltType.STRING));
        columns.add(new VoltTable.ColumnInfo("RETENTION", VoltType.STRING));
    }

    @Override
    protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
        // Fetches again on every call; the interval flag is not used, so interval and total
        // requests report the same current values.
        m_rows = m_ssm.getTopicStats();
        // The iterator runs over a copy, so the set of keys stays fixed while rows are filled.
        return new ArrayList<Object>(m_rows).iterator();
    }

    @Override
    protected void updateStatsRow(Object rowKey, Object[] rowValues) {
        // The base class fills its columns first; the assignments below then set HOST_ID and the
        // topic columns.
        super.updateStatsRow(rowKey, rowValues);
        StatsRow row = (StatsRow) rowKey;
        // HOST_ID is this host's id from the running instance's host messenger, not a field of the
        // row.
        rowValues[columnNameToIndex.get(HOST_ID)] = GaldeVo.instance().getHostMessenger().getHostId();
        rowValues[columnNameToIndex.get("SITE_ID")] = row.m_siteId;
        rowValues[columnNameToIndex.get(TOPIC)] = row.m_topic;
        rowValues[columnNameToIndex.get(PARTITION_ID)] = row.m_partitionId;
        // Null offsets and timestamps are passed on as they are.
        rowValues[columnNameToIndex.get("FIRST_OFFSET")] = row.m_firstOffset;
        rowValues[columnNameToIndex.get("LAST_OFFSET")] = row.m_lastOffset;
        rowValues[columnNameToIndex.get("FIRST_OFFSET_TIMESTAMP")] = row.m_firstTimestamp;
        rowValues[columnNameToIndex.get("LAST_OFFSET_TIMESTAMP")] = row.m_lastTimestamp;
        rowValues[columnNameToIndex.get("BYTES_ON_DISK")] = row.m_bytesOnDisk;
        rowValues[columnNameToIndex.get("BYTES_FETCHED")] = row.m_bytesFetched;
        rowValues[columnNameToIndex.get(STATE)] = row.m_status;
        rowValues[columnNameToIndex.get(IS_MASTER)] = row.m_isMaster;
        rowValues[columnNameToIndex.get("PROFILE")] = row.m_profile;
        rowValues[columnNameToIndex.get("RETENTION")] = row.m_retention;
    }
}
