/*
 * Holds DR progress: one tracker per producer cluster and partition, plus the last applied single-
 * and multi-partition unique ids per local partition. create builds it for one partition.
 * fromVoltTables rebuilds it from one or more tables and merges trackers that appear in several.
 * toVoltTable writes it back in the same flat layout: cluster count; then for each cluster its id,
 * partition count, and each partition's id with tracker bytes; then a consumer partition count
 * and, for each partition, its id and two longs.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.collect.ImmutableMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import org.galdevo.DRConsumerDrIdTracker.DRSiteDrIdTracker;
import org.galdevo.VoltTable;
import org.galdevo.utils.VoltTableUtil;

public class DRSiteTrackers {
    /**
     * Nested map: producer cluster id, then partition id, then tracker.
     */
    private final Map<Integer, Map<Integer, DRSiteDrIdTracker>> m_drTrackers;
    private final Map<Integer, LastAppliedUniqueIds> m_lastAppliedUniqueIds;

    public static DRSiteTrackers create(int partitionId, long lastLocalSpUniqueId, long lastLocalMpUniqueId,
            Map<Integer, Map<Integer, DRSiteDrIdTracker>> drTrackers) {

        Map<Integer, LastAppliedUniqueIds> lastAppliedUniqueIds = ImmutableMap.of(
                partitionId, new LastAppliedUniqueIds(lastLocalSpUniqueId, lastLocalMpUniqueId));

        // null becomes an empty immutable map; a non-null map is kept as given, not copied.
        return new DRSiteTrackers(drTrackers == null ? ImmutableMap.of() : drTrackers,
                                         lastAppliedUniqueIds);
    }

    public static DRSiteTrackers fromVoltTables(Iterable<VoltTable> tables, boolean resetLastReceivedLogIds) {
        Map<Integer, Map<Integer, DRSiteDrIdTracker>> producerTrackers = new HashMap<>();
        ImmutableMap.Builder<Integer, LastAppliedUniqueIds> lastAppliedUniqueIds = ImmutableMap.builder();

        for (VoltTable table : tables) {
            // Each table carries one complete buffer in the layout that serialize writes.
            ByteBuf buf = VoltTableUtil.joinLargeBuffer(table);
            int clusterCount = buf.readInt();
            for (int i = 0; i < clusterCount; ++i) {
                int clusterId = buf.readInt();
                Map<Integer, DRSiteDrIdTracker> clusterTrackers =
                    producerTrackers.computeIfAbsent(clusterId, k -> new HashMap<>());

                int partitionCount = buf.readInt();
                for (int j = 0; j < partitionCount; ++j) {
                    Integer partitionId = buf.readInt();
                    DRSiteDrIdTracker inMap = clusterTrackers.get(partitionId);
                    // The tracker is read even when it will be merged, so the buffer advances past
                    // its bytes.
                    DRSiteDrIdTracker tracker = new DRSiteDrIdTracker(buf, resetLastReceivedLogIds);
                    if (inMap == null) {
                        clusterTrackers.put(partitionId, tracker);
                    } else {
                        // The same cluster and partition found in several tables are merged into
                        // the first tracker read.
                        inMap.mergeTracker(tracker);
                    }
                }
            }

            int consumerPartitionCount = buf.readInt();
            for (int i = 0; i < consumerPartitionCount; ++i) {
                int partitionId = buf.readInt();
                // ImmutableMap.Builder.build() throws IllegalArgumentException if the same
                // consumer partition id appears in more than one table.
                lastAppliedUniqueIds.put(partitionId, LastAppliedUniqueIds.fromBuf(buf));
            }
        }

        return new DRSiteTrackers(producerTrackers, lastAppliedUniqueIds.build());
    }

    private DRSiteTrackers(Map<Integer, Map<Integer, DRSiteDrIdTracker>> drTrackers,
            Map<Integer, LastAppliedUniqueIds> lastAppliedUniqueIds) {
        m_drTrackers = drTrackers;
        m_lastAppliedUniqueIds = lastAppliedUniqueIds;
    }

    /**
     * Returns the held map itself, not a copy.
     */
    public Map<Integer, Map<Integer, DRSiteDrIdTracker>> getDrTrackers() {
        return m_drTrackers;
    }

    public VoltTable toVoltTable() {
        // 4096 is only the initial capacity; Unpooled heap buffers grow as trackers are written.
        ByteBuf buf = Unpooled.buffer(4096);
        serialize(buf);
        return VoltTableUtil.splitLargeBuffer(buf);
    }

    private void serialize(ByteBuf buf) {
        // Writes a count of 0 and no cluster entries.
        if (m_drTrackers.isEmpty()) {
            buf.writeInt(0);
        } else {
            buf.writeInt(m_drTrackers.size());
            for (Map.Entry<Integer, Map<Integer, DRSiteDrIdTracker>> clusterTrackers : m_drTrackers.entrySet()) {
                buf.writeInt(clusterTrackers.getKey());
                Map<Integer, DRSiteDrIdTracker> partitionToTracker = clusterTrackers.getValue();
                buf.writeInt(partitionToTracker.size());

                for (Map.Entry<Integer, DRSiteDrIdTracker> e : clusterTrackers.getValue().entrySet()) {
                    buf.writeInt(e.getKey());
                    e.getValue().serialize(buf);
                }
            }
        }

        // Written after all cluster entries. fromVoltTables reads fields in exactly this order, so
        // the two must change together.
        buf.writeInt(m_lastAppliedUniqueIds.size());
        for (Map.Entry<Integer, LastAppliedUniqueIds> entry : m_lastAppliedUniqueIds.entrySet()) {
            buf.writeInt(entry.getKey());
            entry.getValue().serialize(buf);
        }
    }

    public static final class LastAppliedUniqueIds {
        public final long m_spUniqueId;
        public final long m_mpUniqueId;

        static LastAppliedUniqueIds fromBuf(ByteBuf buf) {
            long spUniqueId = buf.readLong();
            long mpUniqueId = buf.readLong();
            return new LastAppliedUniqueIds(spUniqueId, mpUniqueId);
        }

        public LastAppliedUniqueIds(long spUniqueId, long mpUniqueId) {
            m_spUniqueId = spUniqueId;
            m_mpUniqueId = mpUniqueId;
        }

        void serialize(ByteBuf buf) {
            // 16 bytes with the sp id first, matching the read order in fromBuf.
            buf.writeLong(m_spUniqueId).writeLong(m_mpUniqueId);
        }
    }
}
