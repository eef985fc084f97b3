// Stands in for the host server's export statistics: one row per stream, partition and target.
package org.galdevo;

public class ExportStatsBase {
    public static class ExportStatsRow {
        public final int m_partitionId;
        public final int m_siteId;
        public final String m_sourceName;
        public final String m_exportTarget;
        public final String m_exportingRole;
        public final long m_tupleCount;
        public final long m_tuplesPending;
        public final long m_lastQueuedTimestamp;
        public final long m_lastAckedTimestamp;
        public final long m_averageLatency;
        public final long m_maxLatency;
        public final long m_queueGap;
        public final String m_status;

        public ExportStatsRow(int partitionId, int siteId, String sourceName, String exportTarget,
                String exportingRole, long tupleCount, long tuplesPending, long lastQueuedTimestamp,
                long lastAckedTimestamp, long averageLatency, long maxLatency, long queueGap, String status) {
            m_partitionId = partitionId;
            m_siteId = siteId;
            m_sourceName = sourceName;
            m_exportTarget = exportTarget;
            m_exportingRole = exportingRole;
            m_tupleCount = tupleCount;
            m_tuplesPending = tuplesPending;
            m_lastQueuedTimestamp = lastQueuedTimestamp;
            m_lastAckedTimestamp = lastAckedTimestamp;
            m_averageLatency = averageLatency;
            m_maxLatency = maxLatency;
            m_queueGap = queueGap;
            m_status = status;
        }

        @Override
        public String toString() {
            return m_sourceName + ":" + m_partitionId + " -> " + m_exportTarget + " (" + m_exportingRole
                    + ") tuples " + m_tupleCount + " pending " + m_tuplesPending + " gap " + m_queueGap + " " + m_status;
        }
    }
}
