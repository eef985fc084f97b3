package org.galdevo.dr2.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.galdevo.examples.DRConsumerExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * D6: a producer (in a child JVM, its own host) holds rows before any consumer exists; a new
 * consumer cluster asks for a sync snapshot, loads the tables from the @LoadVoltTable* buffers,
 * then applies the live stream: it ends with each of the producer's rows once. Another cluster's
 * request meanwhile is refused (SyncSnapshotProducerTest has the refusal for certain).
 */
class SyncSnapshotD6Test {
    @TempDir Path dir;

    static List<String> rows(DRConsumerExample.Node node) {
        List<String> rows = new ArrayList<>();
        node.engine.getDRTables().values().forEach(parts -> parts.values()
                .forEach(r -> r.forEach(row -> rows.add(new String(row, StandardCharsets.UTF_8)))));
        rows.sort(null);
        return rows;
    }

    @Test
    void newConsumerGetsTheSnapshotThenTheStream() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process producer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.nio.ch=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "org.galdevo.examples.DRProducerExample", dir.resolve("producer").toString(), Integer.toString(port), "2",
                "serve", "0:alice,bob/carol", "1:dave", "--", "0:erin", "1:frank/gina")
                .redirectErrorStream(true).redirectOutput(dir.resolve("producer.log").toFile()).start();
        try (DRConsumerExample.Node node = new DRConsumerExample.Node((byte) 2, "127.0.0.1:" + port, 2)) {
            // the producer's rows are in before this consumer exists
            Path log = dir.resolve("producer.log");
            for (int i = 0; i < 100 && !new String(java.nio.file.Files.readAllBytes(log)).contains("before any consumer"); i++) {
                Thread.sleep(100);
            }
            node.start();
            List<String> expected = List.of("alice", "bob", "carol", "dave", "erin", "frank", "gina");
            for (int i = 0; i < 300 && !(rows(node).equals(expected) && node.applied().size() >= 2); i++) {
                Thread.sleep(100);
            }
            assertEquals(expected, rows(node), () -> {
                try {
                    return new String(java.nio.file.Files.readAllBytes(log), StandardCharsets.UTF_8);
                } catch (java.io.IOException e) {
                    return e.toString();
                }
            });
            // only the live rows came as binary logs: the rest was loaded from the snapshot
            String applied = String.join("\n", node.applied());
            assertEquals(2, node.applied().size(), applied);
            // each partition goes on after its snapshot's DR position (P0: 1, P1: 0)
            assertTrue(applied.contains("on P0 from C1: P0 [1..2] SUCCESS rows 1"), applied);
            assertTrue(applied.contains("on P1 from C1: P1 [0..2] SUCCESS rows 2"), applied);
        } finally {
            producer.destroy();
            producer.waitFor(10, TimeUnit.SECONDS);
        }
        String out = new String(java.nio.file.Files.readAllBytes(dir.resolve("producer.log")), StandardCharsets.UTF_8);
        // when cluster 3 asked while the snapshot was being sent, it was refused
        assertFalse(out.contains("while one is in progress: SUCCESS"), out);
    }
}
