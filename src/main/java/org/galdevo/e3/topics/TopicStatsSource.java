package org.galdevo.e3.topics;

/**
 * Statistics of the topics: one row per topic partition of this host.
 */
public class TopicStatsSource {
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
        public final String m_status;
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
}
