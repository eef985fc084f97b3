/*
 * Builds a one-site host with a table named votes, commits rows of chosen sizes to partition 0 and
 * records an applied tracker for cluster 3. It then takes a native snapshot, waits for its
 * collector and hands the result to a SyncSnapshotStreamer. That streamer registers cluster 2 and
 * streams partition 0, and stream() returns the partition's reader. The tests poll the reader's
 * queued-row and buffer counts and drive it with release and ack, checking the memory limit, the
 * three-buffer unacked window and the END_OF_SNAPSHOT payload. GaldeVo.setInstance installs a
 * global host, so each call to stream() replaces the one from before.
 */
package org.galdevo.dr2.snapshot;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google_voltpatches.common.collect.ImmutableSet;

import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.SnapshotFormat;
import org.galdevo.SnapshotTableInfo;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.dr2.InvocationBuffer;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.sysprocs.saverestore.HiddenColumnFilter;
import org.galdevo.sysprocs.saverestore.SnapshotPathType;
import org.galdevo.sysprocs.saverestore.SnapshotRequestConfig;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The streamer's rules on a snapshot of partition 0's rows taken by the host: at most DR_MEM_LIMIT
 * (1 MB here) of converted buffers in memory and at most 3 sent and unacked; END_OF_SNAPSHOT only
 * once all is acked, carrying the partition's DR position and the merged trackers.
 */
class SyncSnapshotStreamerTest {
    static {
        // Set in a static initializer, before either test builds its streamer, so the 1 MB limit
        // is in force for both.
        System.setProperty("DR_MEM_LIMIT", "1");
    }

    @TempDir Path dir;

    /** A snapshot of rows of the given sizes (random, so they don't compress), streamed for partition 0. */
    StreamingDRPartitionStreamReader stream(int... rowSizes) throws Exception {
        ExecutionEngine engine = new ExecutionEngine();
        RealGaldeVo host = new RealGaldeVo(1, new CatalogContext(new Cluster(DrRoleType.MASTER.value(), (byte) 1, true,
                new Database(Arrays.asList(new Table("votes", false, true, "is")))), new DeploymentType(new ClusterType(0))));
        host.setClientInterface(new ClientInterface(0, engine, new ClusterSettings(new Properties())));
        host.getCartographer().addSite(0, 0, 0);
        GaldeVo.setInstance(host);
        List<byte[]> rows = new ArrayList<>();
        for (int size : rowSizes) {
            byte[] row = new byte[size];
            // Seeding with the size makes the bytes the same on every run, while they stay random
            // within each row.
            new Random(size).nextBytes(row);
            rows.add(row);
        }
        // DR id 6 and unique id 1234 come back later in END_OF_SNAPSHOT as the partition's DR
        // position.
        engine.commitDR(0, "votes", 6, 1234, 0, rows);
        // partition 0 has applied DR ids 0..5 of cluster 3's partition 0
        DRConsumerDrIdTracker tracker = new DRConsumerDrIdTracker();
        // This range comes back in the end buffer's JSON as [[0,5]] under cluster 3, partition 0.
        tracker.addRange(0, 5);
        engine.getAppliedTrackers().put(0, new TreeMap<>(Map.of(3, new TreeMap<>(Map.of(0, tracker)))));

        // The same flag goes to the collector and to the streamer.
        AtomicBoolean dontWant = new AtomicBoolean();
        SyncSnapshotResultCollector collector = new SyncSnapshotResultCollector(host.getSnapshotCompletionMonitor(),
                null, dir.toString(), "n_ss", (byte) 1, dontWant, (byte) 2);
        SnapshotUtil.requestSnapshot(0, dir.toString(), "n_ss", true, SnapshotFormat.NATIVE, SnapshotPathType.SNAP_AUTO,
                SnapshotUtil.makeSnapshotRequest(new SnapshotRequestConfig(List.of(new SnapshotTableInfo("votes")),
                        HiddenColumnFilter.NONE)), resp -> {}, true);
        // The snapshot must be complete before initialize reads the collector's result.
        assertTrue(collector.await());
        SyncSnapshotStreamer streamer = new SyncSnapshotStreamer(null, ImmutableSet.of(0), dontWant, (byte) 2, 1);
        streamer.initialize(collector.getResult());
        // Cluster 2 and conversation 7 must match in streamPartition; readers.readers.get(0) is
        // the reader for partition 0.
        var readers = streamer.registerCluster((byte) 2, 7L);
        streamer.streamPartition((byte) 2, 7L, 0);
        return (StreamingDRPartitionStreamReader) readers.readers.get(0);
    }

    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    void memoryLimitHoldsConversionBack() throws Exception {
        // Six 300,000-byte rows come to 1.8 MB, above the 1 MB limit, so conversion cannot queue
        // them all.
        StreamingDRPartitionStreamReader reader = stream(300_000, 300_000, 300_000, 300_000, 300_000, 300_000);
        // each chunk reserves twice its size until compressed: conversion stops short of the last rows
        long queued = -1;
        // Waits until the queued-row count reads the same twice, 200 ms apart, for at most 50
        // rounds; starting at -1 makes the loop run at least once.
        for (int i = 0; i < 50 && queued != reader.getLastQueuedRow(); i++) {
            queued = reader.getLastQueuedRow();
            Thread.sleep(200);
        }
        assertTrue(queued > 0 && queued < 6, "rows queued " + queued);
        // a buffer sent and released gives its memory back: the next chunk goes in
        reader.getToSend().release();
        long before = queued;
        waitUntil(() -> reader.getLastQueuedRow() > before);
        assertTrue(reader.getLastQueuedRow() > queued);
    }

    @Test
    void unackedLimitAndEndOfSnapshot() throws Exception {
        // Five 70,000-byte rows fit under the memory limit, so all five buffers are converted
        // before any is sent.
        StreamingDRPartitionStreamReader reader = stream(70_000, 70_000, 70_000, 70_000, 70_000);
        waitUntil(() -> reader.getTotalBuffers() == 5);
        List<InvocationBuffer> sent = new ArrayList<>();
        // Takes buffers until getToSend returns null, which here means the unacked window is full.
        for (InvocationBuffer ib; (ib = reader.getToSend()) != null;) {
            sent.add(ib);
        }
        assertEquals(3, sent.size(), "at most 3 unacked");
        // Acking the first buffer frees one slot, so the buffer ending at DR id 4 goes out and the
        // window is full again.
        reader.ack(sent.get(0).endDRId());
        assertEquals(4, reader.getToSend().endDRId());
        assertNull(reader.getToSend());
        reader.ack(4);
        assertEquals(5, reader.getToSend().endDRId());
        // With buffer 5 still unacked, nothing more is handed out, not even the end marker.
        assertNull(reader.getToSend(), "no END_OF_SNAPSHOT before everything is acked");
        reader.ack(5);
        InvocationBuffer end = reader.getToSend();
        assertTrue(end.isEndOfSnapshotBuffer());
        DRLogSegmentId ids = end.endOfSnapshotIds();
        // The 6 is the DR id given to commitDR, and 1234 below is its unique id.
        assertEquals(DRLogSegmentId.makeDRIdFromComponents(1, 6), ids.drId);
        assertEquals(1234, ids.spUniqueId);
        java.nio.ByteBuffer bytes = end.serialize();
        // The metadata header comes before the payload, and the payload is Snappy-compressed JSON.
        byte[] compressed = new byte[bytes.remaining() - InvocationBuffer.metadataSize()];
        bytes.position(InvocationBuffer.metadataSize());
        bytes.get(compressed);
        // Only the trackers set on the engine for partition 0 appear: cluster 3, producer
        // partition 0, range 0..5.
        assertEquals("{\"drConsumerTrackers\":{\"3\":{\"0\":[[0,5]]}}}",
                new String(org.xerial.snappy.Snappy.uncompress(compressed), java.nio.charset.StandardCharsets.UTF_8));
    }
}
