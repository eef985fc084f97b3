package org.galdevo.dr2.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.galdevo.ProducerDRGateway.Mode;
import org.galdevo.dr2.DRConsumerProtocol;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.examples.DRProducerExample;
import org.galdevo.examples.DRProducerExample.Consumer;
import org.galdevo.examples.DRProducerExample.Node;
import org.galdevo.iv2.MpInitiator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The producer's side of a sync snapshot (D6) through DRProducer on SNAPSHOT_REQ, the sync snapshot
 * gateway and the host's snapshot of the engine's tables, a consumer on loopback: the rows committed
 * before the consumer existed arrive as @LoadVoltTableSP buffers, each partition's END_OF_SNAPSHOT
 * carries its DR position, and the stream goes on after it.
 */
class SyncSnapshotProducerTest {
    @TempDir Path dir;

    static List<List<String>> txns(String... txns) {
        List<List<String>> result = new ArrayList<>();
        for (String t : txns) {
            result.add(Arrays.asList(t.split(",")));
        }
        return result;
    }

    @Test
    void snapshotThenStream() throws Exception {
        try (Node node = new Node(dir.toFile(), 0, 2, Mode.NEW, Map.of())) {
            node.commit(0, txns("alice,bob", "carol"));
            node.commit(1, txns("dave"));
            try (Consumer consumer = new Consumer(node.port)) {
                assertEquals(ResponseStatus.SUCCESS, consumer.connect(DRProducerExample.PROTOCOL_VERSION, 4242).getStatus());
                consumer.sendSnapshotRequest(2);
                consumer.sendSnapshotRequest(2);
                // the second is refused at once, the first answered once the snapshot is under way
                DRConsumerProtocol.CtrlResponse second = consumer.nextResponse();
                assertEquals(ResponseStatus.FAILURE, second.getStatus());
                assertTrue(second.getFailureCause().contains("Another snapshot request is being processed"), second.getFailureCause());
                assertEquals(ResponseStatus.SUCCESS, consumer.nextResponse().getStatus());
                for (int p : new int[] { 0, 1, MpInitiator.MP_INIT_PID }) {
                    assertEquals(ResponseStatus.SUCCESS, consumer.subscribeSnapshot(p).getStatus());
                }
                for (int i = 0; i < 50 && consumer.snapshotEnded.size() < 3; i++) {
                    consumer.drain();
                }
                assertEquals(List.of("alice", "bob", "carol", "dave"), consumer.snapshotRows.get("votes").stream().sorted().toList());
                String served = String.join("\n", consumer.served);
                assertTrue(served.contains("P0 END_OF_SNAPSHOT at DR id 1 "), served);
                assertTrue(served.contains("P1 END_OF_SNAPSHOT at DR id 0 "), served);
                node.commit(0, txns("erin"));
                consumer.served.clear();
                for (int p : new int[] { 0, 1, MpInitiator.MP_INIT_PID }) {
                    assertEquals(ResponseStatus.SUCCESS, consumer.subscribe(p).getStatus());
                }
                consumer.drain();
                assertEquals(1, consumer.served.size(), consumer.served.toString());
                assertTrue(consumer.served.get(0).contains("P0 @ApplyBinaryLogSP DR ids 2..2"), consumer.served.toString());
            }
        }
    }
}
