/*
 * Runs a DR producer node in-process against a consumer on loopback and checks what it serves,
 * what it keeps and what it drops. Each test builds a Node on its temp folder and connects a
 * Consumer, usually with connect(), which does connect and then startCursor. It then commits
 * transactions per partition, subscribes to every partition the producer reports and drains the
 * served binary logs. It checks the producer's stats tables, the served text, the log segment
 * files or the gateway's per-cluster stats. The helpers keep no state of their own and only act on
 * the Node and Consumer passed in.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.galdevo.ProducerDRGateway.Mode;
import org.galdevo.StatsSelector;
import org.galdevo.VoltTable;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.examples.DRProducerExample;
import org.galdevo.examples.DRProducerExample.Consumer;
import org.galdevo.examples.DRProducerExample.Node;
import org.galdevo.pmsg.DRAgent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * D1 (capture and serve) and D2 (recover) through DRProducer and its gateways as the host joins
 * them, a consumer on loopback; then acks releasing log segments and a conversation's removal.
 */
class DRProducerTest {
    /**
     * A fresh folder for each test; the recovery test uses it for two Node lifetimes in a row, so
     * the second node reads what the first one wrote.
     */
    @TempDir Path dir;

    /**
     * Used by connect and startCursor alike; the recovery test reconnects with it alone, with no
     * start cursor, and relies on the conversation that was read back.
     */
    static final long CREATION_ID = 4242;

    /**
     * Each argument is one transaction and its commas split it into rows: txns("alice,bob",
     * "carol") gives [[alice, bob], [carol]].
     */
    static List<List<String>> txns(String... txns) {
        List<List<String>> result = new ArrayList<>();
        for (String t : txns) {
            result.add(Arrays.asList(t.split(",")));
        }
        return result;
    }

    /** Connects cluster 2 and starts its conversation. */
    static Consumer connect(Node node, int partitions) throws Exception {
        Consumer consumer = new Consumer(node.port);
        // The version and creation id must both be accepted before startCursor can open the
        // conversation for the given number of partitions.
        assertEquals(ResponseStatus.SUCCESS, consumer.connect(DRProducerExample.PROTOCOL_VERSION, CREATION_ID).getStatus());
        assertEquals(ResponseStatus.SUCCESS, consumer.startCursor(CREATION_ID, partitions).getStatus());
        return consumer;
    }

    static void subscribeAll(Consumer consumer) throws Exception {
        // The query response lists the partitions the producer offers, and each one is subscribed
        // so that drain receives every stream.
        DRConsumerProtocol.QueryResponse query = (DRConsumerProtocol.QueryResponse) consumer.query();
        for (DRAgent.PartitionInfo pi : query.getPartitionInfo()) {
            assertEquals(ResponseStatus.SUCCESS, consumer.subscribe(pi.getPartitionId()).getStatus());
        }
    }

    static long column(VoltTable t, int partition, String column) {
        // Rewinds first, because callers read several columns from one table (LASTACKDRID, then
        // TOTALBUFFERS) and the cursor would otherwise start past the row.
        t.resetRowPosition();
        while (t.advanceRow()) {
            if (t.getLong("PARTITION_ID") == partition) {
                return t.getLong(column);
            }
        }
        // A partition with no row fails the test instead of returning a default value.
        throw new AssertionError("no row for P" + partition);
    }

    /** Polls the condition until it holds, failing after ten seconds. */
    static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that already holds
            // returns at once, even right at the limit.
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Whether the conversation's stream of the partition holds that many buffers. */
    static boolean holds(Node node, int partition, long buffers) {
        // A null table or a missing partition row answers false, so waitFor keeps polling until
        // the stats catch up.
        VoltTable t = node.stats(StatsSelector.DRPRODUCERPARTITION);
        while (t != null && t.advanceRow()) {
            if (t.getLong("PARTITION_ID") == partition) {
                return t.getLong("TOTALBUFFERS") == buffers;
            }
        }
        return false;
    }

    @Test
    void d1ServesCapturedBuffersAndAcksMoveTheStream() throws Exception {
        // Mode.NEW with an empty map starts the logs from scratch; the recovery test passes
        // per-partition restore points instead.
        try (Node node = new Node(dir.toFile(), 0, 2, Mode.NEW, Map.of())) {
            try (Consumer early = new Consumer(node.port)) {
                // The first assertion shows a subscribe before connect fails; the next shows a
                // connect with protocol version 6 gets ERROR and names the old version.
                assertEquals(ResponseStatus.FAILURE, early.subscribe(0).getStatus(), "subscribe before connect");
                DRConsumerProtocol.CtrlResponse old = early.connect(6, CREATION_ID);
                assertEquals(ResponseStatus.ERROR, old.getStatus());
                assertTrue(old.getFailureCause().contains("protocol version is too old"), old.getFailureCause());
            }
            try (Consumer consumer = connect(node, 2)) {
                // Each commit becomes one buffer and each transaction one DR id: P0 gets ids 0..1
                // (alice,bob / carol) and then 2..2 (erin), P1 gets 0..0 (dave), so three buffers.
                node.commit(0, txns("alice,bob", "carol"));
                node.commit(1, txns("dave"));
                node.commit(0, txns("erin"));
                subscribeAll(consumer);
                consumer.drain();
                assertEquals(3, consumer.served.size(), consumer.served.toString());
                assertTrue(consumer.served.stream().anyMatch(s -> s.startsWith("P0 @ApplyBinaryLogSP DR ids 0..1")), consumer.served.toString());
                assertTrue(consumer.served.stream().anyMatch(s -> s.startsWith("P1 @ApplyBinaryLogSP DR ids 0..0")));
                assertTrue(consumer.served.stream().anyMatch(s -> s.startsWith("P0 @ApplyBinaryLogSP DR ids 2..2")));
                // split with limit -1 keeps a trailing empty part, so the number of parts minus
                // one counts every INSERT: five rows.
                assertEquals(5, String.join("", consumer.served).split("INSERT", -1).length - 1,
                        "alice, bob, carol, dave, erin");
            }
            // Read after the consumer has closed: its acks moved P0 to DR id 2 and released every
            // buffer it held.
            VoltTable partitions = node.stats(StatsSelector.DRPRODUCERPARTITION);
            assertEquals(2, column(partitions, 0, "LASTACKDRID"));
            assertEquals(0, column(partitions, 0, "TOTALBUFFERS"), "acked buffers are no longer held");
            VoltTable nodeStats = node.stats(StatsSelector.DRPRODUCERNODE);
            // The node stats have a row, and its STATE is ACTIVE.
            assertTrue(nodeStats.advanceRow());
            assertEquals("ACTIVE", nodeStats.getString("STATE"));
        }
    }

    @Test
    void d2RecoverCutsTheLogsAtTheRestorePoint() throws Exception {
        // The second Node opens the same folder, so it recovers the logs and the conversation file
        // the first one left behind.
        File folder = dir.toFile();
        try (Node node = new Node(folder, 0, 2, Mode.NEW, Map.of())) {
            try (Consumer consumer = connect(node, 2)) {
                node.commit(0, txns("alice", "bob", "carol"));
                node.commit(0, txns("dave"));
                node.commit(1, txns("erin"));
                // the buffers reach the log on the compression threads
                waitFor("the buffers in the log", () -> holds(node, 0, 2) && holds(node, 1, 1));
            }
        }
        // Restore points P0→1 and P1→0: P0 logged ids 0..2 (alice, bob, carol) and 3 (dave), so
        // ids 2 and 3 are cut; P1 keeps erin at id 0.
        try (Node node = new Node(folder, 0, 2, Mode.RECOVER, Map.of(0, 1L, 1, 0L));
                Consumer consumer = new Consumer(node.port)) {
            // the conversation was read back from its file: no start cursor needed
            assertEquals(ResponseStatus.SUCCESS, consumer.connect(DRProducerExample.PROTOCOL_VERSION, CREATION_ID).getStatus());
            subscribeAll(consumer);
            consumer.drain();
            assertEquals(2, consumer.served.size(), consumer.served.toString());
            String p0 = consumer.served.stream().filter(s -> s.startsWith("P0")).findFirst().get();
            assertTrue(p0.startsWith("P0 @ApplyBinaryLogSP DR ids 0..1"), p0);
            // Counts BEGIN_TXN markers: two are left, alice's and bob's.
            assertEquals(2, p0.split("BEGIN_TXN").length - 1, "carol's transaction and dave's buffer are gone");
            assertTrue(consumer.served.stream().anyMatch(s -> s.startsWith("P1 @ApplyBinaryLogSP DR ids 0..0")));
        }
    }

    @Test
    void acksReleaseLogSegmentsAndARemovedConsumerLosesItsConversation() throws Exception {
        // The stream's segment files live here, and the test counts those whose names start with
        // 1_0_.
        File drDir = new File(dir.toFile(), "dr_overflow");
        try (Node node = new Node(dir.toFile(), 0, 1, Mode.NEW, Map.of());
                Consumer consumer = connect(node, 1)) {
            // Seventy single-row commits make seventy buffers, more than one segment holds.
            for (int i = 0; i < 70; i++) {
                node.commit(0, txns("row" + i));
            }
            waitFor("70 buffers in the log", () -> holds(node, 0, 70));
            assertEquals(2, drDir.list((d, n) -> n.startsWith("1_0_")).length, "70 buffers fill a second segment");
            subscribeAll(consumer);
            consumer.drain();
            assertEquals(70, consumer.served.size());
            // Draining acked every buffer, so only one segment file is left, where there were two.
            assertEquals(1, drDir.list((d, n) -> n.startsWith("1_0_")).length, "the fully acked segment is deleted");

            assertTrue(node.producer.getNodeDRStats().containsKey((byte) 2));
            // Removal happens in the background, so the loop polls for up to 50 × 100 ms before
            // the final check.
            node.producer.deactivateDR((byte) 2);
            for (int i = 0; i < 50 && node.producer.getNodeDRStats().containsKey((byte) 2); i++) {
                Thread.sleep(100);
            }
            assertFalse(node.producer.getNodeDRStats().containsKey((byte) 2), "conversation with cluster 2 removed");
        }
    }

    @Test
    void aDisconnectBesideAConsumerWithoutDrInterfaceKeepsReplication() throws Exception {
        try (Node node = new Node(dir.toFile(), 0, 1, Mode.NEW, Map.of());
                Consumer plain = new Consumer(node.port)) {
            // Not in the try resources, because the test closes it by hand partway through to
            // cause the disconnect.
            Consumer withInterface = connect(node, 1);
            // plain connects with connectRequest, not connect(), and gets no start cursor, so it
            // is the connection without a DR interface that the test name means.
            assertEquals(ResponseStatus.SUCCESS, plain.call(plain.connectRequest(2, CREATION_ID, CREATION_ID,
                    DRProducerExample.PROTOCOL_VERSION, null, 0)).getStatus());
            // the disconnect's cleanup looks among the remaining connections, the one without a node included
            withInterface.close();
            // A fixed wait instead of polling, since the check is that nothing changes after the
            // disconnect.
            Thread.sleep(500);
            assertTrue(node.producer.isActive(), "a disconnect must not break replication");
        }
    }
}
