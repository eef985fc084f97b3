/*
 * Drives ElasticOperationUtils.migrateData directly against an in-process ExecutionEngine. 3000
 * keys are inserted under a four-partition hashinator, and the diff to a six-partition goal is
 * migrated through a ClientInterface bound to a synchronous adapter. The test then checks that the
 * global hashinator equals the goal, that every row sits on its key's goal partition with none
 * lost, and that the REBALANCE statistics count the rows now on the new partitions. A second
 * migration to seven partitions must throw NoDestPartitionException.
 */
package org.galdevo.elastic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.galdevo.ClientInterface;
import org.galdevo.ElasticHashinator;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.StatsAgent;
import org.galdevo.StatsSelector;
import org.galdevo.TheHashinator;
import org.galdevo.VoltTable;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.settings.ClusterSettings;
import org.junit.jupiter.api.Test;

/** Job X3: @BalancePartitions calls move each range until the goal hashinator is reached. */
class ElasticRebalanceTest {
    @Test
    void migrationReachesTheGoalAndStopsWithoutADestination() throws Exception {
        ExecutionEngine engine = new ExecutionEngine();
        // Partitions 4 and 5 exist from the start but stay empty until the migration fills them;
        // the engine never gets partition 6, which the last step relies on.
        for (int p = 0; p < 6; p++) {
            engine.addPartition(p);
        }
        ElasticHashinator current = new ElasticHashinator(4);
        // Installs the four-partition layout as the process-wide hashinator, matching the layout
        // the inserts below use, so the final comparison shows the migration advanced it to the
        // goal.
        TheHashinator.updateHashinator(current.getConfigBytes());
        for (long key = 0; key < 3000; key++) {
            engine.insert(current, key);
        }
        ClientInterface ci = new ClientInterface(0, engine, new ClusterSettings(new Properties()));
        SimpleClientResponseAdapter adapter = new SimpleClientResponseAdapter(-1, "test");
        ci.bindAdapter(adapter, null);
        BalancePartitionsStatistics stats = new BalancePartitionsStatistics();
        stats.initialize(1);

        ElasticHashinator goal = new ElasticHashinator(6);
        assertTrue(ElasticOperationUtils.migrateData(ci, adapter.connectionId(), adapter.getSyncCallbackSupplier(),
                current, goal, ElasticOperationUtils.diffHashinators(current, goal), stats));
        // Rebuilding a hashinator from the current global config bytes and comparing it by equals
        // proves the goal was installed, not just computed.
        assertEquals(goal, new ElasticHashinator(TheHashinator.getCurrentConfig().configBytes, false));
        int total = 0;
        for (java.util.Map.Entry<Integer, java.util.List<Long>> e : engine.getRows().entrySet()) {
            for (long key : e.getValue()) {
                assertEquals(goal.getHashedPartitionForParameter(key), (int) e.getKey());
            }
            total += e.getValue().size();
        }
        assertEquals(3000, total);
        // the REBALANCE statistics count the rows that went to the new partitions
        StatsAgent agent = new StatsAgent();
        agent.registerStatsSource(StatsSelector.REBALANCE, 0, stats);
        VoltTable rebalance = agent.getStatsAggregate(StatsSelector.REBALANCE, false, System.currentTimeMillis());
        assertTrue(rebalance.advanceRow());
        // MOVED_ROWS must equal exactly the rows on partitions 4 and 5, since under a four-to-six
        // diff only the new partitions receive data.
        assertEquals(engine.getRows().get(4).size() + engine.getRows().get(5).size(), rebalance.getLong("MOVED_ROWS"));
        // With the goal now current, diffing against it gives no ranges left to move.
        assertTrue(ElasticOperationUtils.diffCurrentHashinator(goal).isEmpty());

        // Seven partitions need a partition 6 that the engine was never given, so the migration
        // must fail for want of a destination rather than move rows.
        ElasticHashinator tooMany = new ElasticHashinator(7);
        assertThrows(ElasticOperationUtils.NoDestPartitionException.class, () -> ElasticOperationUtils.migrateData(ci,
                adapter.connectionId(), adapter.getSyncCallbackSupplier(), goal, tooMany,
                ElasticOperationUtils.diffHashinators(goal, tooMany), stats));
    }
}
