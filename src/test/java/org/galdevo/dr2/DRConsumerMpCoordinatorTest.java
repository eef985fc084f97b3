/*
 * Plays the part of a follower host's MP coordinator toward a consumer node whose coordinator on
 * host 0 has just become leader. fragment builds one producer partition's share of a
 * multi-partition transaction: an engine buffer with one row, the log bytes after its header, a
 * tracker covering a single DR id, and an @ApplyBinaryLogMP invocation. Two fragments with the
 * same MP unique id go to the leader. The test waits for both responses, then checks there was one
 * apply and the rows it wrote.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.PartitionDRGateway.DRTxnPartitionHashFlag;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltTable;
import org.galdevo.examples.DRConsumerExample;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.EngineDRBuffer;
import org.galdevo.messaging.Dr2MultipartResponseMessage;
import org.galdevo.messaging.Dr2MultipartTaskMessage;
import org.galdevo.messaging.LocalMailbox;
import org.junit.jupiter.api.Test;
import org.voltcore.messaging.VoltMessage;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool.BBContainer;

/**
 * D4: the consumer's MP coordinator (on host 0, which leads the MP partition) gathers the
 * fragments of one MP transaction from each producer partition and runs one @ApplyBinaryLogMP
 * once all arrived; each fragment's sender gets its response. The fragments come from another
 * host's coordinator mailbox, played here.
 */
class DRConsumerMpCoordinatorTest {
    /**
     * Producer cluster id, used both in the DR ids and as an invocation parameter.
     */
    static final byte PRODUCER = 1;

    /** One producer partition's part of the MP transaction: its DR id, tracker and binary log. */
    static Dr2MultipartTaskMessage fragment(int pid, long seq, long mpUniqueId, String row) throws Exception {
        // The hash is the first eight bytes of the SHA-1 digest, read little-endian.
        long tableHash = ByteBuffer.wrap(MessageDigest.getInstance("SHA-1").digest("is".getBytes()))
                .order(ByteOrder.LITTLE_ENDIAN).getLong();
        EngineDRBuffer buffer = new EngineDRBuffer();
        // MULTI marks the transaction as one partition's part of an MP transaction.
        buffer.addTransaction(mpUniqueId, seq, DRTxnPartitionHashFlag.MULTI, pid, tableHash,
                List.of(row.getBytes(StandardCharsets.UTF_8)));
        BBContainer cont = buffer.toContainer();
        // Skips the buffer header, so only the log bytes from LOG_OFFSET to the limit are copied.
        // The container is then discarded, and the byte array does not depend on it.
        cont.b().position(EngineDRBuffer.LOG_OFFSET);
        byte[] log = new byte[cont.b().remaining()];
        cont.b().get(log);
        cont.discard();
        long drId = DRLogSegmentId.makeDRIdFromComponents(PRODUCER, seq);
        // The tracker covers exactly one DR id, the range [drId, drId].
        DRConsumerDrIdTracker tracker = DRConsumerDrIdTracker.createBufferTracker(0, mpUniqueId, pid);
        tracker.addRange(drId, drId);
        byte[] trackerBuf = new byte[tracker.getSerializedSize()];
        tracker.serialize(trackerBuf);
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName("@ApplyBinaryLogMP");
        spi.setParams(new byte[0], (int) PRODUCER, new long[] { 1, 1 }, trackerBuf, log);
        return new Dr2MultipartTaskMessage(spi, PRODUCER, pid, (short) 2, Long.MIN_VALUE);
    }

    @Test
    void oneApplyAfterEveryFragment() throws Exception {
        try (DRConsumerExample.Node node = new DRConsumerExample.Node((byte) 2, "127.0.0.1:1", 2)) {
            // Makes this node's coordinator leader for the MP partition before any fragment is
            // sent.
            node.consumer.getDRConsumerMpCoordinator().becomeLeader(MpInitiator.MP_INIT_PID);
            LinkedBlockingQueue<Dr2MultipartResponseMessage> responses = new LinkedBlockingQueue<>();
            // Site -12 on host 1 is the sending coordinator's HSId. The overridden deliver puts
            // the leader's responses into the queue.
            long follower = CoreUtils.getHSIdFromHostAndSite(1, -12);
            LocalMailbox mailbox = new LocalMailbox(node.host.getHostMessenger(), follower) {
                @Override
                public void deliver(VoltMessage message) {
                    responses.add((Dr2MultipartResponseMessage) message);
                }
            };
            node.host.getHostMessenger().createMailbox(follower, mailbox);
            long leader = CoreUtils.getHSIdFromHostAndSite(0, -12);
            // The shift leaves the low 14 bits for the partition id; the apply record below shows
            // it as P16383.
            long mpUniqueId = (7L << 14) | MpInitiator.MP_INIT_PID;

            mailbox.send(leader, fragment(0, 0, mpUniqueId, "frank"));
            // The second fragment carries the same MP unique id, so the leader can gather both
            // into one apply.
            mailbox.send(leader, fragment(1, 0, mpUniqueId, "gina"));

            List<Dr2MultipartResponseMessage> got = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                // Waits up to 10 seconds; null means that response never arrived.
                Dr2MultipartResponseMessage r = responses.poll(10, TimeUnit.SECONDS);
                assertNotNull(r, "response " + i + " of 2");
                got.add(r);
            }
            // Sorted because the two responses can arrive in either order.
            assertEquals(List.of(0, 1), got.stream().map(Dr2MultipartResponseMessage::getProducerPID).sorted().toList());
            for (Dr2MultipartResponseMessage r : got) {
                assertEquals(1, r.getResponse().getStatus());
                VoltTable t = r.getResponse().getResults()[0];
                // Moves to the first row before any column is read.
                t.advanceRow();
                assertEquals(mpUniqueId, t.getLong("SOURCE_UNIQUEID"));
            }
            List<String> applied = node.applied();
            // Two fragments must give exactly one apply, covering both partitions.
            assertEquals(1, applied.size(), applied.toString());
            assertTrue(applied.get(0).startsWith("@ApplyBinaryLogMP on P16383 from C1: P0 [0..0] SUCCESS rows 1 P1 [0..0] SUCCESS rows 1"),
                    applied.get(0));
            // Rows from all partitions are flattened in the map's iteration order.
            assertEquals(List.of("frank", "gina"), node.engine.getDRTables().get("votes").values().stream().flatMap(List::stream)
                    .map(r -> new String(r, StandardCharsets.UTF_8)).toList());
        }
    }
}
