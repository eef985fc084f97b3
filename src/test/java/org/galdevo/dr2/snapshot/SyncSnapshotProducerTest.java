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
 * DRProducer on SNAPSHOT_REQ: a second request that comes while the first is being processed is
 * refused; the first goes ahead.
 */
class SyncSnapshotProducerTest {
    @TempDir Path dir;

    @Test
    void secondRequestWhileOneIsProcessedIsRefused() throws Exception {
        try (Node node = new Node(dir.toFile(), 0, 2, Mode.NEW, Map.of())) {
            try (Consumer consumer = new Consumer(node.port)) {
                assertEquals(ResponseStatus.SUCCESS, consumer.connect(DRProducerExample.PROTOCOL_VERSION, 4242).getStatus());
                consumer.sendSnapshotRequest(2);
                consumer.sendSnapshotRequest(2);
                // the second is refused at once, the first answered once the snapshot is under way
                DRConsumerProtocol.CtrlResponse second = consumer.nextResponse();
                assertEquals(ResponseStatus.FAILURE, second.getStatus());
                assertTrue(second.getFailureCause().contains("Another snapshot request is being processed"), second.getFailureCause());
                assertEquals(ResponseStatus.SUCCESS, consumer.nextResponse().getStatus());
            }
        }
    }
}
