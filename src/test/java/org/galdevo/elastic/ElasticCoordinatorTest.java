/*
 * Builds a two-host test cluster, starts a join on the leader coordinator, and waits until the
 * elastic state kept in ZooKeeper reports WAITING_FOR_HOSTS. It then checks the name, status and
 * resume metadata the leader reports and that the elastic blocker node exists. It also checks that
 * a second operation, an option update and a reset are all refused, and that the other coordinator
 * reports the same operation.
 */
package org.galdevo.elastic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.json_voltpatches.JSONObject;
import org.galdevo.VoltZK;
import org.galdevo.examples.ElasticExample.TestCluster;
import org.junit.jupiter.api.Test;

/** Job X1: the coordinators keep the operation in ZooKeeper and the leader runs its operator. */
class ElasticCoordinatorTest {
    @Test
    void leaderStartsTheOperatorAndRefusesASecondOperation() throws Exception {
        TestCluster cluster = new TestCluster(2, 2, 100);
        ElasticCoordinator leader = cluster.leader();
        assertNotNull(leader);
        assertEquals("NONE", leader.getOperationName());
        assertEquals("NONE", leader.getResumeMetadata().getString("operation"));

        assertTrue(leader.startOperation(new ElasticJoinNodeInfo()));
        long end = System.currentTimeMillis() + 10_000;
        JSONObject info;
        // Polls every 10 ms and fails after ten seconds, quoting the last info read.
        while (!(info = cluster.elasticState().getJSONObject("info")).getString("state").equals("WAITING_FOR_HOSTS")) {
            assertTrue(System.currentTimeMillis() < end, "operator did not start: " + info);
            Thread.sleep(10);
        }
        assertTrue(info.getString("snapshotNonce").startsWith("JOIN"));
        assertTrue(VoltZK.zkNodeExists(cluster.messengers.get(0).getZK(), "/db/action_blockers/elastic_blocker"));
        assertEquals("Expanding", leader.getOperationName());
        assertEquals("Join: WAITING_FOR_HOSTS", leader.getOperationStatus());
        assertEquals("JOIN", leader.getResumeMetadata().getString("operation"));

        // While the join runs, a removal is refused, and so are the removal-only option update and
        // a reset.
        assertFalse(leader.startOperation(new ElasticRemoveNodeInfo(Arrays.asList(1), 2)));
        assertFalse(leader.updateOptions(true, 10), "options are for a removal only");
        assertFalse(leader.resetFailedOperation());
        // Coordinator 1 also reports Expanding, so the operation is visible beyond the leader.
        assertEquals("Expanding", cluster.coordinators.get(1).getOperationName());
        cluster.shutdown();
    }
}
