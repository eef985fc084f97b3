/*
 * Joins a host to a running test cluster, waits for the elastic operation to finish and then
 * checks the result. The checks are that every one of the 2000 rows is present once on the right
 * partition, that the two newest partitions received rows, and that the leader's settings count
 * three hosts. It also checks that the joined node's task manager was told to run tasks and that
 * the elastic blocker node has been removed from ZooKeeper.
 */
package org.galdevo.elastic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.galdevo.VoltZK;
import org.galdevo.examples.ElasticExample.TestCluster;
import org.junit.jupiter.api.Test;

/** Job X2 (with X3): a host joins, gets new partitions and the rows move to them. */
class ElasticJoinTest {
    @Test
    void joinedHostGetsItsShareOfTheRows() throws Exception {
        TestCluster cluster = new TestCluster(2, 2, 2000);
        assertTrue(cluster.join(2));
        cluster.awaitOperationDone(30_000);

        Map<Integer, Integer> rows = cluster.checkRows(2000);
        assertNotNull(rows, "rows lost, doubled or misplaced");
        assertEquals(6, rows.size());
        // After the join there are six partitions, and partitions 4 and 5 must each hold at least
        // one row, or no data moved to them.
        assertTrue(rows.get(4) > 0 && rows.get(5) > 0);
        assertEquals(3, cluster.clientInterfaces.get(cluster.leaderHost()).getClusterSettings().hostcount());
        // Polls up to 200 times at 10 ms each, about two seconds, because tasks may be enabled
        // only after awaitOperationDone has returned.
        for (int i = 0; i < 200 && !cluster.node.getTaskManager().tasksEnabled(); i++) {
            Thread.sleep(10);
        }
        assertTrue(cluster.node.getTaskManager().tasksEnabled(), "joined host was not told to run its tasks");
        assertFalse(VoltZK.zkNodeExists(cluster.messengers.get(0).getZK(), "/db/action_blockers/elastic_blocker"));
        cluster.shutdown();
    }
}
