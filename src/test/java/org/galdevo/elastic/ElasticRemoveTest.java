/*
 * Has the leader coordinator of a test cluster start removing host 2 with a four-partition goal,
 * enable its options and wait for the data to move. After host 2 is let go, all 2000 rows must be
 * present once on four partitions, and the leader's settings must count two hosts.
 */
package org.galdevo.elastic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import org.galdevo.examples.ElasticExample.TestCluster;
import org.junit.jupiter.api.Test;

/** Job X4: a host is removed; its rows move to the partitions that stay, then it is let go. */
class ElasticRemoveTest {
    @Test
    void removedHostsRowsMoveToTheRemainingPartitions() throws Exception {
        TestCluster cluster = new TestCluster(3, 2, 2000);
        ElasticCoordinator leader = cluster.leader();
        // ElasticRemoveNodeInfo takes the hosts to remove and the partition count of the goal
        // hashinator; here host 2 and four partitions.
        assertTrue(leader.startOperation(new ElasticRemoveNodeInfo(Arrays.asList(2), 4)));
        assertTrue(leader.updateOptions(true, 0));
        assertEquals("Contracting", leader.getOperationName());
        cluster.awaitOperationDone(30_000);

        // Host 2 is released only after the operation is done, so its rows have already moved off
        // it before it leaves.
        cluster.letGo(2);
        Map<Integer, Integer> rows = cluster.checkRows(2000);
        assertNotNull(rows, "rows lost, doubled or misplaced");
        assertEquals(4, rows.size());
        assertEquals(2, cluster.clientInterfaces.get(cluster.leaderHost()).getClusterSettings().hostcount());
        cluster.shutdown();
    }
}
