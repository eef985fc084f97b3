/*
 * Checks DRSiteTrackers.fromVoltTables, which merges the trackers of each producer partition
 * gathered from several sites' tables. site() builds one site's table with a single tracker for
 * cluster 1's partition 0, and the test merges two such tables: adjacent ranges from different
 * consumer partitions join into one, and two tables for the same consumer partition are refused.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdevo.DRConsumerDrIdTracker.DRSiteDrIdTracker;
import org.galdevo.VoltTable;
import org.junit.jupiter.api.Test;

/** Site trackers gathered from every site's table: one producer partition's trackers merge. */
public class DRSiteTrackersTest {
    private static DRSiteDrIdTracker tracker(long first, long last) {
        ByteBuf buf = Unpooled.buffer();
        // Serialized in the form the DRSiteDrIdTracker constructor reads, with first..last as the
        // only range the test checks.
        buf.writeLong(7).writeInt(1).writeLong(first).writeLong(last);
        return new DRSiteDrIdTracker(buf, false);
    }

    private static VoltTable site(int consumerPid, long first, long last) {
        Map<Integer, DRSiteDrIdTracker> partitions = new HashMap<>();
        // Key 0 is the producer partition and key 1 below is the cluster, so
        // getDrTrackers().get(1).get(0) in the test reads this tracker back.
        partitions.put(0, tracker(first, last));
        Map<Integer, Map<Integer, DRSiteDrIdTracker>> clusters = new HashMap<>();
        clusters.put(1, partitions);
        // consumerPid sets the consumer partition, which is what the duplicate check keys on.
        return DRSiteTrackers.create(consumerPid, 100 + consumerPid, 200, clusters).toVoltTable();
    }

    @Test
    public void mergesTrackersOfOneProducerPartition() {
        // Consumer partitions 0 and 1 give 0..9 and 10..19, which meet with no gap and merge into
        // the single range [0,19].
        DRSiteTrackers merged = DRSiteTrackers.fromVoltTables(List.of(site(0, 0, 9), site(1, 10, 19)), true);
        assertEquals("[[0,19]]", merged.getDrTrackers().get(1).get(0).toJSON().toString());
        assertEquals(-1, merged.getDrTrackers().get(1).get(0).getLastReceivedLogId());
        // one consumer partition in two tables is refused
        assertThrows(IllegalArgumentException.class,
                () -> DRSiteTrackers.fromVoltTables(List.of(site(0, 0, 9), site(0, 10, 19)), false));
    }
}
