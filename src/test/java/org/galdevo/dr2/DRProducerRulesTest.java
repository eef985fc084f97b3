/*
 * Checks three rules on the producer side. Control messages are framed and decoded at protocol
 * versions 8 and 6. DRBufferParser walks an engine buffer and refuses a transaction cut short. A
 * persistent deque of @ApplyBinaryLogSP entries is truncated at a DR id. threeTransactions,
 * invocation and entryOf build the stored form of a buffer the way the gateway stores it. decode
 * and Recorder read it back the way a consumer would.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galdevo.DRLogSegmentId;
import org.galdevo.PartitionDRGateway.DRTxnPartitionHashFlag;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.jni.EngineDRBuffer;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PersistentBinaryDeque;
import org.galdevo.utils.VoltFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool.BBContainer;

/** The rules the producer rests on: the wire codec per protocol version, the log parser, truncation. */
class DRProducerRulesTest {
    @TempDir Path dir;

    /**
     * Producer cluster id, used for every DR id made in these tests.
     */
    static final int CLUSTER = 1;

    /** A consumer's request builders. */
    static class Consumer extends DRConsumerProtocol.DRConsumer {
        DRConsumerProtocol.CtrlRequest connect() {
            return connectRequest(2, 4242, 4343, 8, "127.0.0.1", 5555);
        }
    }

    static byte[] frameBody(DRConsumerProtocol.CtrlRequest request) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(request.getSerializedSize());
        request.serialize(buf);
        // The first four bytes hold the length of the rest, which is the body returned.
        assertEquals(buf.capacity() - 4, buf.getInt(0), "length prefix");
        return Arrays.copyOfRange(buf.array(), 4, buf.capacity());
    }

    /** A CTRL_RESPONSE frame body as the producer sends it at the given protocol version. */
    static ByteBuffer responseFrame(DRAgent.CtrlProtoResponse.Builder b, int protocolVersion) {
        // The payload form depends on the version. The frame is one CTRL_RESPONSE type byte
        // followed by the payload, flipped so reading starts at 0.
        byte[] payload = DRMessagesTranslator.getResponseByteArray(b, protocolVersion);
        ByteBuffer frame = ByteBuffer.allocate(1 + payload.length);
        frame.put((byte) DRProducerProtocol.ProducerMessage.MessageType.CTRL_RESPONSE.ordinal()).put(payload).flip();
        return frame;
    }

    @Test
    void controlMessagesRoundTripAtEachProtocolVersion() throws Exception {
        DRConsumerProtocol.ConnectRequest connect =
                (DRConsumerProtocol.ConnectRequest) DRConsumerProtocol.deserializeRequest(frameBody(new Consumer().connect()));
        assertEquals(2, connect.getClusterId());
        assertEquals(4242, connect.getClusterCreationId());
        assertEquals(8, connect.getProtocolVersion());
        assertEquals("127.0.0.1:5555", connect.getNodeInfoAsString());

        // Each pass encodes at one version; the checks are the same for both.
        for (int version : new int[] { 8, 6 }) {
            DRAgent.CtrlProtoResponse.Builder b = DRAgent.CtrlProtoResponse.newBuilder()
                    .setId(DRConsumerProtocol.makeUUIDFromComponents(7, 9))
                    .setType(DRAgent.CtrlEnvelope.Type.CONNECT)
                    .setStatus(DRConsumerProtocol.ResponseStatus.SUCCESS.ordinal())
                    .setConnectResponse(DRAgent.ConnectResponse.newBuilder().setCatalogCRC(77)
                            .setCatalogSignature("table votes").setProtocolVersion(version)
                            .addClusterInfo(DRAgent.ClusterInfo.newBuilder().setClusterId(CLUSTER).setCreationId(11)
                                    .setProtocolVersion(version).setGlobalPartitionCount(2)));
            // a consumer that does not know the version yet tries 7, then falls back to the flat form
            DRConsumerProtocol.ConnectResponse r = (DRConsumerProtocol.ConnectResponse)
                    ((DRProducerProtocol.CtrlResponseMessage) DRProducerProtocol.deserialize(responseFrame(b, version), "p", -1)).call();
            // Decoded with version -1, the connect response must still give the same fields; the
            // message names the version of a failing pass.
            assertEquals(DRConsumerProtocol.ResponseStatus.SUCCESS, r.getStatus(), "v" + version);
            assertEquals(77, r.getCatalogCommandsCRC(), "v" + version);
            assertEquals("table votes", r.getSerializedCatalogCommands(), "v" + version);
            assertEquals(version, r.getProtocolVersion());

            // The ack is decoded with the version already known, unlike the connect response.
            DRAgent.CtrlProtoResponse.Builder ack = DRAgent.CtrlProtoResponse.newBuilder()
                    .setId(DRConsumerProtocol.makeUUIDFromComponents(7, 10))
                    .setType(DRAgent.CtrlEnvelope.Type.ACK)
                    .setStatus(DRConsumerProtocol.ResponseStatus.SUCCESS.ordinal())
                    .setAckResponse(DRAgent.AckResponse.newBuilder().setIsEndOfStream(true));
            DRConsumerProtocol.AckResponse a = (DRConsumerProtocol.AckResponse)
                    ((DRProducerProtocol.CtrlResponseMessage) DRProducerProtocol.deserialize(responseFrame(ack, version), "p", version)).call();
            assertTrue(a.isEndOfStream(), "v" + version);
        }
    }

    /** Transactions 5, 6, 7 of partition 0 (1, 2 and 1 rows) in one engine buffer. */
    static EngineDRBuffer threeTransactions() {
        // Unique ids 1<<14, 2<<14 and 3<<14 go with sequences 5, 6 and 7 on partition 0. Only the
        // third is MULTI.
        EngineDRBuffer engine = new EngineDRBuffer();
        engine.addTransaction((1L << 14), 5, DRTxnPartitionHashFlag.SINGLE, 0, 99, List.of("a".getBytes()));
        engine.addTransaction((2L << 14), 6, DRTxnPartitionHashFlag.SINGLE, 0, 99, List.of("bb".getBytes(), "c".getBytes()));
        engine.addTransaction((3L << 14), 7, DRTxnPartitionHashFlag.MULTI, 0, 99, List.of("dddd".getBytes()));
        return engine;
    }

    /**
     * Records each transaction's sequence number and sums transaction lengths to track where the
     * current transaction ends.
     */
    static class Recorder extends DRBufferParser.Listener {
        final List<Long> sequences = new ArrayList<>();
        final boolean skipsItself;
        int txnEnd;

        /**
         * start is the offset where the first transaction begins.
         */
        Recorder(boolean skipsItself, int start) {
            this.skipsItself = skipsItself;
            txnEnd = start;
        }

        @Override
        public void event(DRBufferParser.Event e) {
            // Treats each event it receives as a BeginTxn.
            DRBufferParser.BeginTxn bt = (DRBufferParser.BeginTxn) e;
            sequences.add(bt.sequenceNumber);
            // From LOG_OFFSET, a first transaction of length L moves txnEnd to LOG_OFFSET + L.
            txnEnd += bt.txnLength;
        }

        @Override
        public boolean controlCallback(ByteBuffer buf) {
            // When skipsItself is set, the recorder moves past the transaction and returns true.
            // Otherwise it returns false and leaves the position where the parser put it.
            if (skipsItself) {
                buf.position(txnEnd);
            }
            return skipsItself;
        }
    }

    @Test
    void parserHandsOverEveryTransactionAndRefusesABrokenOne() throws Exception {
        // Both modes must yield the same three sequences and leave the position at the limit.
        for (boolean skipsItself : new boolean[] { true, false }) {
            BBContainer cont = threeTransactions().toContainer();
            cont.b().position(EngineDRBuffer.LOG_OFFSET);
            Recorder r = new Recorder(skipsItself, EngineDRBuffer.LOG_OFFSET);
            DRBufferParser.parseBuffer(cont, r);
            assertEquals(List.of(5L, 6L, 7L), r.sequences);
            assertEquals(cont.b().limit(), cont.b().position());
            cont.discard();
        }

        // a transaction whose length runs past the buffer
        BBContainer cont = threeTransactions().toContainer();
        // Cutting 3 bytes off the end makes transaction 7's length run past the limit.
        cont.b().limit(cont.b().limit() - 3).position(EngineDRBuffer.LOG_OFFSET);
        Recorder r = new Recorder(false, EngineDRBuffer.LOG_OFFSET);
        assertThrows(IOException.class, () -> DRBufferParser.parseBuffer(cont, r));
        // Transaction 7 is refused before its event reaches the listener.
        assertEquals(List.of(5L, 6L), r.sequences);
    }

    /** What PartitionDRGatewayImpl stores for an SP buffer: the @ApplyBinaryLogSP invocation. */
    static InvocationBuffer.InvocationBufferSerializer invocation(EngineDRBuffer engine) throws IOException {
        BBContainer cont = engine.toContainer();
        ByteBuffer buf = cont.b();
        // The invocation header is written from offset 8 and must end exactly at LOG_OFFSET, where
        // the log bytes already sit.
        buf.position(8);
        long start = DRLogSegmentId.makeDRIdFromComponents(CLUSTER, engine.firstSequenceNumber());
        long end = DRLogSegmentId.makeDRIdFromComponents(CLUSTER, engine.lastSequenceNumber());
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName("@ApplyBinaryLogSP");
        spi.setParams(0, start, end, 3L << 14, 0L, new byte[0]);
        spi.flattenToBufferForOriginalVersion(buf);
        assertEquals(EngineDRBuffer.LOG_OFFSET, buf.position(), "the flattened header fills the reserved 78 bytes");
        // Overwrites the header's last 4 bytes with the number of log bytes that follow.
        buf.putInt(buf.position() - 4, buf.remaining());
        // Rewinds to the header start so the serializer reads header and log together.
        buf.position(8);
        return InvocationBuffer.createInvocationBufferSerializer(100, 0, start, end, 3L << 14, 0L, cont);
    }

    /** The invocation of a stored entry, as a consumer decodes it. */
    static StoredProcedureInvocation decode(BBContainer entry) throws Exception {
        // Turns the stored entry into its wire form, then decodes that form again as a consumer
        // would.
        InvocationBuffer stored = new InvocationBuffer(entry, true);
        ByteBuffer wire = stored.serialize();
        byte[] bytes = new byte[wire.remaining()];
        wire.get(bytes);
        return new InvocationBuffer(ByteBuffer.wrap(bytes), "p").invocation();
    }

    @Test
    void truncationCutsAfterTheLastKeptTransaction() throws Exception {
        // The deque is named "1_0" in the temporary directory.
        PersistentBinaryDeque<?> pbd = PersistentBinaryDeque.builder("1_0", new VoltFile(dir.toString()), new VoltLogger("DR")).build();
        pbd.offer(invocation(threeTransactions()));
        EngineDRBuffer later = new EngineDRBuffer();
        later.addTransaction(4L << 14, 8, DRTxnPartitionHashFlag.SINGLE, 0, 99, List.of("e".getBytes()));
        // Two entries: sequences 5..7, then sequence 8.
        pbd.offer(invocation(later));

        // Cuts after sequence 6, so transaction 7 and the whole later entry must go.
        long cut = DRLogSegmentId.makeDRIdFromComponents(CLUSTER, 6);
        List<Integer> written = new ArrayList<>();
        pbd.parseAndTruncate(bb -> {
            try {
                // The lambda cannot throw checked exceptions, so they are wrapped; written::add
                // collects the values the truncator reports.
                return InvocationBufferTruncator.truncateToDRId(bb, cut, written::add).truncatorResponse;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // One value is reported.
        assertEquals(1, written.size());
        assertEquals(1, pbd.getBufferCountAndSize().getFirst(), "the buffer past the cut is gone");

        BinaryDequeReader<?> reader = pbd.openForRead("check");
        StoredProcedureInvocation spi = decode(reader.poll(PersistentBinaryDeque.UNSAFE_CONTAINER_FACTORY));
        // Parameter 2 is the end DR id, parameter 3 the SP unique id, and parameter 5 the log
        // bytes.
        assertEquals(cut, spi.getParams().getParam(2), "end DR id");
        assertEquals(2L << 14, spi.getParams().getParam(3), "SP unique id of the last kept transaction");
        // The start value does not matter here, because a recorder that does not skip itself never
        // uses txnEnd.
        Recorder r = new Recorder(false, 0);
        DRBufferParser.parseByteBuffer(ByteBuffer.wrap((byte[]) spi.getParams().getParam(5)), r);
        assertEquals(List.of(5L, 6L), r.sequences);

        // a cut at or after the last transaction keeps the entry whole
        assertNull(InvocationBufferTruncator.truncateToDRId(entryOf(invocation(threeTransactions())),
                DRLogSegmentId.makeDRIdFromComponents(CLUSTER, 7), written::add).truncatorResponse);
        pbd.close();
    }

    static BBContainer entryOf(InvocationBuffer.InvocationBufferSerializer ds) throws IOException {
        // A direct buffer of exactly the serialized size, flipped so it reads from the start.
        BBContainer c = org.voltcore.utils.DBBPool.allocateDirect(ds.getSerializedSize());
        ds.serialize(c.b());
        c.b().flip();
        return c;
    }
}
