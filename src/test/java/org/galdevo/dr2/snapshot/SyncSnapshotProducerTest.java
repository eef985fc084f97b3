package org.galdevo.dr2.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;

import org.galdevo.ProducerDRGateway.Mode;
import org.galdevo.dr2.DRConsumerProtocol;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.examples.DRProducerExample;
import org.galdevo.examples.DRProducerExample.Consumer;
import org.galdevo.examples.DRProducerExample.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DRProducer on SNAPSHOT_REQ: a second request from the same cluster is refused; the first goes
 * ahead.
 */
class SyncSnapshotProducerTest {
    @TempDir Path dir;

    @Test
    void secondRequestFromTheSameClusterIsRefused() throws Exception {
        try (Node node = new Node(dir.toFile(), 0, 2, Mode.NEW, Map.of())) {
            try (Consumer consumer = new Consumer(node.port)) {
                assertEquals(ResponseStatus.SUCCESS, consumer.connect(DRProducerExample.PROTOCOL_VERSION, 4242).getStatus());
                consumer.sendSnapshotRequest(2);
                consumer.sendSnapshotRequest(2);
                // the second is refused: at once while the first is processed, or as a duplicate
                // once the first was answered
                DRConsumerProtocol.CtrlResponse a = consumer.nextResponse();
                DRConsumerProtocol.CtrlResponse b = consumer.nextResponse();
                DRConsumerProtocol.CtrlResponse refused = a.getStatus() == ResponseStatus.SUCCESS ? b : a;
                assertEquals(ResponseStatus.SUCCESS, (refused == a ? b : a).getStatus());
                assertNotEquals(ResponseStatus.SUCCESS, refused.getStatus());
                assertTrue(refused.getFailureCause().contains("Another snapshot request is being processed")
                        || refused.getFailureCause().contains("Failed to start a second snapshot syncing"), refused.getFailureCause());
            }
        }
    }
}
