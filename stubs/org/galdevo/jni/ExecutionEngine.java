// Stands in for the host server's execution engines: the cluster's partitioned table held in
// memory, one list of BIGINT keys per partition, each key stored in the partition its hash token
// belongs to; the event types of its binary-log buffers (the ordinal is the wire byte) and the
// tasks Java can send to it. Also its DR tables: per table and partition (16383 for a replicated
// table) the rows as the binary log carries them, and per partition the DR tuple stream's position
// (last sequence number, -1 before any, and the last SP and MP unique ids). As a DR consumer it
// applies binary logs (walked with DRBufferParser) to those tables and keeps the applied DR id
// trackers per consumer partition, producer cluster and producer partition.
package org.galdevo.jni;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.galdevo.ElasticHashinator;

public class ExecutionEngine {
    public enum EventType {
        NOT_A_EVENT,
        POISON_PILL,
        CATALOG_UPDATE,
        DR_STREAM_START,
        SWAP_TABLE,
        DR_STREAM_END,
        DR_ELASTIC_CHANGE,
        DR_ELASTIC_REBALANCE
    }

    public enum TaskType {
        VALIDATE_PARTITIONING,
        GET_DR_TUPLESTREAM_STATE,
        SET_DR_SEQUENCE_NUMBERS,
        SET_DR_PROTOCOL_VERSION,
        SET_DRID_TRACKER,
        GENERATE_DR_EVENT,
        RESET_DR_APPLIED_TRACKER,
        SET_MERGED_DRID_TRACKER,
        INIT_DRID_TRACKER,
        RESET_DR_APPLIED_TRACKER_SINGLE,
        JAVA_GET_DRID_TRACKER,
        ELASTIC_CHANGE
    }

    private final Map<Integer, List<Long>> m_partitions = new TreeMap<>();

    public synchronized void addPartition(int pid) {
        m_partitions.putIfAbsent(pid, new ArrayList<>());
    }

    public synchronized boolean hasPartition(int pid) {
        return m_partitions.containsKey(pid);
    }

    /** Stores key in the partition that hashinator gives it. */
    public synchronized void insert(ElasticHashinator hashinator, long key) {
        m_partitions.get(hashinator.getHashedPartitionForParameter(key)).add(key);
    }

    /** Moves the rows of src whose token is in [start, end] to dest; returns the keys moved. */
    public synchronized List<Long> moveRange(int src, int dest, int start, int end) {
        List<Long> to = m_partitions.get(dest);
        List<Long> moved = new ArrayList<>();
        for (Iterator<Long> it = m_partitions.get(src).iterator(); it.hasNext();) {
            long key = it.next();
            int token = ElasticHashinator.tokenForValue(key);
            if (token >= start && token <= end) {
                it.remove();
                to.add(key);
                moved.add(key);
            }
        }
        return moved;
    }

    /** Drops an empty partition; refuses one that still holds rows. */
    public synchronized void removePartition(int pid) {
        if (!m_partitions.get(pid).isEmpty()) {
            throw new IllegalStateException("Partition " + pid + " still holds " + m_partitions.get(pid).size() + " rows");
        }
        m_partitions.remove(pid);
    }

    public synchronized Map<Integer, List<Long>> getRows() {
        Map<Integer, List<Long>> copy = new TreeMap<>();
        m_partitions.forEach((p, rows) -> copy.put(p, new ArrayList<>(rows)));
        return copy;
    }

    /** What a binary log apply did: its idempotency verdict and the rows it applied. */
    public static class ApplyResult {
        public final org.galdevo.DRIdempotencyResult result;
        public final int rowCount;

        ApplyResult(org.galdevo.DRIdempotencyResult result, int rowCount) {
            this.result = result;
            this.rowCount = rowCount;
        }
    }

    /** Consumer partition to producer cluster to producer partition to the applied tracker. */
    private final Map<Integer, Map<Integer, Map<Integer, org.galdevo.DRConsumerDrIdTracker>>> m_appliedTrackers =
            new TreeMap<>();

    /**
     * Applies one producer partition's log on consumer partition pid, its rows to the DR tables of
     * rowPartition (an MP transaction's part goes to the partition that logged it). A log whose
     * DR ids were all applied is a duplicate; one that starts past what follows the applied ones
     * is a gap; neither applies a row.
     */
    public synchronized ApplyResult applyBinaryLog(int pid, int rowPartition, int producerClusterId,
            org.galdevo.DRConsumerDrIdTracker tracker, byte[] log, Map<Long, String> tableNames) throws Exception {
        org.galdevo.DRConsumerDrIdTracker applied = m_appliedTrackers.computeIfAbsent(pid, p -> new TreeMap<>())
                .computeIfAbsent(producerClusterId, c -> new TreeMap<>()).get(tracker.getProducerPartitionId());
        if (applied != null && !tracker.isDummyTracker()) {
            if (applied.contains(tracker.getFirstDrId(), tracker.getLastDrId())) {
                return new ApplyResult(org.galdevo.DRIdempotencyResult.DUPLICATE, 0);
            }
            if (tracker.getFirstDrId() > applied.getLastDrId() + 1) {
                return new ApplyResult(org.galdevo.DRIdempotencyResult.GAP, 0);
            }
        }
        int[] rows = new int[1];
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(log);
        org.galdevo.dr2.DRBufferParser.parseByteBuffer(buf, new org.galdevo.dr2.DRBufferParser.Listener() {
            private org.galdevo.dr2.DRBufferParser.BeginTxn m_txn;

            @Override
            public void event(org.galdevo.dr2.DRBufferParser.Event e) {
                m_txn = (org.galdevo.dr2.DRBufferParser.BeginTxn) e;
            }

            @Override
            public boolean controlCallback(java.nio.ByteBuffer b) {
                int end = b.position() - m_txn.getSize() + m_txn.txnLength
                        - org.galdevo.dr2.DRBufferParser.EndTxn.getFixedHeaderSize();
                java.nio.ByteBuffer le = b.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
                while (le.position() < end) {
                    int type = le.get();
                    long tableHash = le.getLong();
                    byte[] row = new byte[le.getInt()];
                    le.get(row);
                    String table = tableNames.getOrDefault(tableHash, Long.toHexString(tableHash));
                    List<byte[]> tableRows = m_drTables.computeIfAbsent(table, t -> new TreeMap<>())
                            .computeIfAbsent(rowPartition, p -> new ArrayList<>());
                    if (type == org.galdevo.PartitionDRGateway.DRRecordType.DELETE.ordinal()) {
                        tableRows.removeIf(r -> java.util.Arrays.equals(r, row));
                    } else {
                        tableRows.add(row);
                    }
                    rows[0]++;
                }
                b.position(end + org.galdevo.dr2.DRBufferParser.EndTxn.getFixedHeaderSize());
                return true;
            }
        });
        if (applied == null) {
            m_appliedTrackers.get(pid).get(producerClusterId).put(tracker.getProducerPartitionId(),
                    new org.galdevo.DRConsumerDrIdTracker(tracker));
        } else {
            applied.mergeTracker(tracker);
        }
        return new ApplyResult(org.galdevo.DRIdempotencyResult.SUCCESS, rows[0]);
    }

    /** The applied trackers: consumer partition to producer cluster to producer partition. */
    public synchronized Map<Integer, Map<Integer, Map<Integer, org.galdevo.DRConsumerDrIdTracker>>> getAppliedTrackers() {
        return m_appliedTrackers;
    }

    /** Drops the applied trackers of one producer cluster (-1: all) on one consumer partition (-1: all). */
    public synchronized void resetAppliedTrackers(int pid, int producerClusterId) {
        for (Map.Entry<Integer, Map<Integer, Map<Integer, org.galdevo.DRConsumerDrIdTracker>>> e : m_appliedTrackers.entrySet()) {
            if (pid == -1 || e.getKey() == pid) {
                if (producerClusterId == -1) {
                    e.getValue().clear();
                } else {
                    e.getValue().remove(producerClusterId);
                }
            }
        }
    }

    private final Map<String, Map<Integer, List<byte[]>>> m_drTables = new TreeMap<>();
    private final Map<Integer, long[]> m_drStreamState = new TreeMap<>();

    /** A committed DR transaction: its rows inserted into table on pid, the stream position moved. */
    public synchronized void commitDR(int pid, String table, long sequenceNumber, long spUniqueId, long mpUniqueId,
            List<byte[]> rows) {
        m_drTables.computeIfAbsent(table, t -> new TreeMap<>()).computeIfAbsent(pid, p -> new ArrayList<>()).addAll(rows);
        m_drStreamState.put(pid, new long[] { sequenceNumber, spUniqueId, mpUniqueId });
    }

    /** Rows loaded into table on pid (a snapshot's or an applied log's), the stream position kept. */
    public synchronized void loadDR(int pid, String table, List<byte[]> rows) {
        m_drTables.computeIfAbsent(table, t -> new TreeMap<>()).computeIfAbsent(pid, p -> new ArrayList<>()).addAll(rows);
    }

    /** The DR stream position of pid: sequence number (-1 before any), SP and MP unique ids. */
    public synchronized long[] getDRTupleStreamState(int pid) {
        long[] state = m_drStreamState.get(pid);
        return state == null ? new long[] { -1L, 0L, 0L } : state.clone();
    }

    /** A copy of the DR tables: table, partition, rows. */
    public synchronized Map<String, Map<Integer, List<byte[]>>> getDRTables() {
        Map<String, Map<Integer, List<byte[]>>> copy = new TreeMap<>();
        m_drTables.forEach((t, parts) -> {
            Map<Integer, List<byte[]>> c = new TreeMap<>();
            parts.forEach((p, rows) -> c.put(p, new ArrayList<>(rows)));
            copy.put(t, c);
        });
        return copy;
    }
}
