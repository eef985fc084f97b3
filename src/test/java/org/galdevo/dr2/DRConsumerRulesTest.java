/*
 * Four tests of consumer-side rules, each on its own objects. The idempotency filter classifies
 * incoming buffer ranges against a tracker of what was already acked. Control requests are
 * serialized and read back. A rate-limited queue is reset. A failed query response carries no
 * cluster info. id and buffer build inputs that differ only by sequence number and SP unique id.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.dr2.DRIdempotencyTracker.IdempotencyStatus;
import org.galdevo.pmsg.DRAgent;
import org.voltcore.logging.VoltLogger;
import org.junit.jupiter.api.Test;

/** The consumer's rules: the idempotency filter on incoming buffers, and its requests' byte form. */
class DRConsumerRulesTest {
    /**
     * Every id uses cluster 1, so only the sequence varies between inputs.
     */
    static long id(long seq) {
        return DRLogSegmentId.makeDRIdFromComponents(1, seq);
    }

    static InvocationBuffer buffer(long startSeq, long endSeq, long spUniqueId) {
        return new InvocationBuffer(0, id(startSeq), id(endSeq), spUniqueId, 0, InvocationBuffer.Type.NORMAL, null, null);
    }

    @Test
    void filterDropsDuplicatesAndGaps() throws Exception {
        // the receiver has seen (and acked) everything up to sequence 4, whose last SP txn is 40
        DRConsumerDrIdTracker seen = DRConsumerDrIdTracker.createBufferReceiverTracker(
                DRLogSegmentId.makeInitialAckDRId(1), 0, 0, 0);
        // Marks sequences 0 to 4 as seen, with 40 as the last SP unique id.
        seen.append(id(0), id(4), 40, 0);
        DRIdempotencyFilter filter = new DRIdempotencyFilter(null, null, seen);

        // 2..3 lies wholly inside 0..4, so the buffer is dropped as already applied.
        assertNull(filter.filterForIdempotency(buffer(2, 3, 30)));
        assertEquals(IdempotencyStatus.APPLIED, filter.getLastStatus());
        assertTrue(filter.isStreamContiguous());

        // 7..9 skips 5 and 6, so the buffer is dropped as a gap and the stream is no longer
        // contiguous.
        assertNull(filter.filterForIdempotency(buffer(7, 9, 90)));
        assertEquals(IdempotencyStatus.OUT_OF_SEQUENCE, filter.getLastStatus());
        assertFalse(filter.isStreamContiguous());

        // the last seen sequence again, but as another transaction: replication stops
        assertThrows(DRConsumerException.class, () -> filter.filterForIdempotency(buffer(4, 4, 41)));
        // the same one is a plain duplicate
        assertNull(filter.filterForIdempotency(buffer(4, 4, 40)));
    }

    /**
     * A concrete subclass gives the test an instance to call the request builders on.
     */
    static class Consumer extends DRConsumerProtocol.DRConsumer {
    }

    /**
     * Serializes into exactly getSerializedSize bytes and checks the 4-byte length prefix. It then
     * decodes the body after the prefix and requires the type and id to survive.
     */
    static DRConsumerProtocol.CtrlRequest roundTrip(DRConsumerProtocol.CtrlRequest request) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(request.getSerializedSize());
        request.serialize(buf);
        // For example, a 30-byte buffer must start with 26.
        assertEquals(buf.capacity() - 4, buf.getInt(0), "length prefix");
        DRConsumerProtocol.CtrlRequest back = DRConsumerProtocol.deserializeRequest(Arrays.copyOfRange(buf.array(), 4, buf.capacity()));
        assertEquals(request.getType(), back.getType());
        assertEquals(request.getId(), back.getId());
        return back;
    }

    @Test
    void requestsRoundTrip() throws Exception {
        Consumer c = new Consumer();
        // The checks below read back the arguments: partition 3, covering, acked id 17, and not
        // syncing a snapshot.
        DRConsumerProtocol.SubscribeRequest sub = (DRConsumerProtocol.SubscribeRequest)
                roundTrip(c.subscribeRequest(3, true, id(17), false));
        assertEquals(3, sub.getPartitionId());
        assertTrue(sub.isCovering());
        assertEquals(id(17), sub.getAckedDRId());
        assertFalse(sub.isSyncingSnapshot());

        // The arguments come back as partition 1, ack id 9, and an average row latency of 1234 ns.
        DRConsumerProtocol.AckRequest ack = (DRConsumerProtocol.AckRequest) roundTrip(c.ackRequest(1, id(9), 1234));
        assertEquals(1, ack.getPartitionId());
        assertEquals(id(9), ack.getAckDRId());
        assertEquals(1234, ack.getAverageRowLatencyNanos());

        assertTrue(((DRConsumerProtocol.QueryRequest) roundTrip(c.queryRequest(true))).getIncludeMesh());
        assertEquals(4, ((DRConsumerProtocol.SnapshotRequest) roundTrip(c.snapshotRequest(4))).getGlobalPartitionCount());

        // Protobuf messages compare by value, so a list with an equal message matches.
        DRAgent.ClusterInfo info = DRAgent.ClusterInfo.newBuilder().setClusterId(2).setCreationId(5)
                .setProtocolVersion(8).setGlobalPartitionCount(2).build();
        assertEquals(List.of(info),
                ((DRConsumerProtocol.StartCursorRequest) roundTrip(c.startCursorRequest(List.of(info)))).getClusterInfoList());
    }

    @Test
    void resetForgetsTheMassOfDiscardedItems() {
        // Every item weighs 6 and counts as submitted 1000 seconds ago.
        DRQueueRateLimiter<String> queue = new DRQueueRateLimiter<>(1, 13, 300, 300, new DRQueueRateLimiter.Scale<String>() {
            public int weigh(String s, long now) { return 6; }
            public long getSubmissionTime(String s) { return System.nanoTime() - TimeUnit.SECONDS.toNanos(1000); }
        }, "queue", new VoltLogger("DRAGENT"));
        queue.offer("a");
        assertEquals("a", queue.poll());
        queue.ack("a");
        queue.offer("b");
        // b's 6 bytes are still queued at reset. If they kept counting, c and d would bring the
        // mass to 18, above 13.
        queue.reset();
        // 12 bytes queued, under the critical mass of 13, so the cap of one in flight holds
        queue.offer("c");
        queue.offer("d");
        // c goes out; d stays queued because c is in flight and was never acked.
        assertEquals("c", queue.poll());
        assertNull(queue.poll());
    }

    @Test
    void aFailedQueryReplyWithoutClusterInfoIsAFailure() throws Exception {
        // The response carries a failure cause but no query body.
        byte[] body = DRAgent.CtrlProtoResponse.newBuilder().setId(DRConsumerProtocol.makeUUIDFromComponents(7, 9))
                .setType(DRAgent.CtrlEnvelope.Type.QUERY).setStatus(DRConsumerProtocol.ResponseStatus.FAILURE.ordinal())
                .setFailureCause("[3]not ready").build().toByteArray();
        // Leaves a one-byte slot, zero here, in front of the protobuf body.
        byte[] frame = new byte[body.length + 1];
        System.arraycopy(body, 0, frame, 1, body.length);
        DRConsumerProtocol.QueryResponse query = (DRConsumerProtocol.QueryResponse) DRConsumerProtocol.deserializeResponse(frame, 8);
        assertEquals(DRConsumerProtocol.ResponseStatus.FAILURE, query.getStatus());
        // -1 is expected when the response carries no cluster info.
        assertEquals(-1, query.getClusterId());
    }
}
