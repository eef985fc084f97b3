/*
 * Simulates a join that stopped before any data moved. The cluster's engine is filled with 2000
 * keys under a four-partition hashinator, and the leader is asked to resume towards six
 * partitions. The resumed operation must call itself Expanding, finish, leave rows on partitions 4
 * and 5 and install the six-partition hashinator. Resuming again with the same target must start
 * nothing.
 */
package org.galdevo.elastic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.galdevo.ElasticHashinator;
import org.galdevo.TheHashinator;
import org.galdevo.examples.ElasticExample.TestCluster;
import org.junit.jupiter.api.Test;

/** A join whose data had not moved when the cluster stopped is resumed at recovery and finishes. */
class ElasticResumeTest {
    @Test
    void recoveredClusterMovesTheRowsOfAnUnfinishedJoin() throws Exception {
        TestCluster cluster = new TestCluster(3, 2, 0);
        ElasticHashinator before = new ElasticHashinator(4);
        // The global hashinator is set to the pre-join layout so the inserted keys and the current
        // config agree, as they would after a stop in the middle of a join.
        TheHashinator.updateHashinator(before.getConfigBytes());
        for (long key = 0; key < 2000; key++) {
            cluster.engine.insert(before, key);
        }
        ElasticCoordinator leader = cluster.leader();
        leader.resumeOperation(null, 6);
        assertEquals("Expanding", leader.getOperationName());
        cluster.awaitOperationDone(30_000);

        Map<Integer, Integer> rows = cluster.checkRows(2000);
        assertNotNull(rows, "rows lost, doubled or misplaced");
        assertTrue(rows.get(4) > 0 && rows.get(5) > 0);
        // Both sides are rebuilt hashinators compared by equals, so the current config must be
        // exactly the six-partition layout.
        assertEquals(new ElasticHashinator(6), new ElasticHashinator(TheHashinator.getCurrentConfig().configBytes, false));

        // The current hashinator already equals the six-partition goal, so this resume finds
        // nothing to move and the operation name falls back to NONE.
        leader.resumeOperation(null, 6);
        assertEquals("NONE", leader.getOperationName(), "nothing left to resume");
        cluster.shutdown();
    }
}
