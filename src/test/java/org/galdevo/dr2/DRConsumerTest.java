package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galdevo.ProducerDRGateway.Mode;
import org.galdevo.StatsSelector;
import org.galdevo.VoltTable;
import org.galdevo.examples.DRConsumerExample;
import org.galdevo.examples.DRProducerExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * D3 (with D4 on the way): consumer cluster 2 replicates producer cluster 1 over loopback, both
 * nodes in this JVM (the consumer's node, made last, is the host singleton; it shares the
 * producer's coordination service): sync snapshot, subscriptions, then each committed buffer
 * applied once, the MP transaction as one @ApplyBinaryLogMP of every partition's part; the
 * consumer's tables hold the producer's rows in order.
 */
class DRConsumerTest {
    @TempDir Path dir;

    static List<String> rows(Map<Integer, List<byte[]>> table, int partition) {
        List<String> rows = new ArrayList<>();
        for (byte[] row : table.getOrDefault(partition, List.of())) {
            rows.add(new String(row, StandardCharsets.UTF_8));
        }
        return rows;
    }

    @Test
    void d3AppliesTheProducersTransactions() throws Exception {
        try (DRProducerExample.Node producer = new DRProducerExample.Node(dir.toFile(), 0, 2, Mode.NEW, Map.of());
                DRConsumerExample.Node consumer = new DRConsumerExample.Node((byte) 2, "127.0.0.1:" + producer.port, 2,
                        producer.zk)) {
            consumer.start();
            DRProducerTest.waitFor("the consumer's subscriptions", () -> DRProducerExample.streaming(producer, false));
            producer.commit(0, DRProducerTest.txns("alice,bob", "carol"));
            producer.commit(1, DRProducerTest.txns("dave"));
            producer.commitMp(DRProducerTest.txns("frank,gina"));
            producer.commit(0, DRProducerTest.txns("erin"));
            DRProducerTest.waitFor("4 applies", () -> consumer.applied().size() == 4);
            DRProducerTest.waitFor("the acks", () -> DRProducerExample.streaming(producer, true));

            List<String> applied = consumer.applied();
            assertTrue(applied.get(2).startsWith("@ApplyBinaryLogMP on P16383 from C1: P16383"), applied.toString());
            assertEquals(3, applied.get(2).split("SUCCESS").length - 1, "the MP part of P16383, P0 and P1: " + applied.get(2));
            Map<Integer, List<byte[]>> votes = consumer.engine.getDRTables().get("votes");
            assertEquals(List.of("alice", "bob", "carol", "frank", "erin"), rows(votes, 0));
            assertEquals(List.of("dave", "gina"), rows(votes, 1));

            VoltTable node = consumer.stats(StatsSelector.DRCONSUMERNODE);
            assertTrue(node.advanceRow());
            assertEquals("RECEIVE", node.getString("STATE"));
            assertEquals(1, node.getLong("REMOTE_CLUSTER_ID"));
        }
    }
}
