package org.galdevo.dr2;

import java.nio.ByteBuffer;

import org.voltcore.utils.DBBPool;
import org.voltcore.utils.DeferredSerialization;
import org.galdevo.DRLogSegmentId;
import org.galdevo.PartitionDRGateway;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.PersistentBinaryDeque;
import org.xerial.snappy.Snappy;

/**
 * The class that helps truncate an {@code InvocationBuffer}
 */
public class InvocationBufferTruncator {

    /**
     * Result of one truncation check. A null response leaves the buffer as it is, and a null id
     * means no unique id of that kind was kept.
     */
    public static class TruncationResult {
        public final BinaryDeque.TruncatorResponse truncatorResponse;
        public final Long spUniqueId;
        public final Long mpUniqueId;

        public TruncationResult(BinaryDeque.TruncatorResponse truncatorResponse, Long spUniqueId, Long mpUniqueId) {
            this.truncatorResponse = truncatorResponse;
            // A zero id is stored as null. The truncated ids start at 0, so a kind with no kept
            // transaction comes out as null, not 0.
            this.spUniqueId = (spUniqueId != null && spUniqueId != 0) ? spUniqueId : null;
            this.mpUniqueId = (mpUniqueId != null && mpUniqueId != 0) ? mpUniqueId : null;
        }
    }

    /**
     * Return a {@code TruncationResult} whose response may be used to give the
     * truncator a modified version of this binary buffer.
     *
     * @param bb A {@code BBContainer} which wraps a buffer that may need to be truncated
     * @param truncationDRId The ID to be used to truncate
     * @param cb A {@code PersistentBinaryDeque.DeferredSerializationTruncatorResponse.Callback}
     * @return A {@code TruncationResult} holding the truncator response and the last unique ids kept
     * @throws Exception
     */
    static TruncationResult truncateToDRId(
            final DBBPool.BBContainer bb,
            final long truncationDRId,
            PersistentBinaryDeque.DeferredSerializationTruncatorResponse.Callback cb) throws Exception {

        final ByteBuffer buffer = bb.b();

        assert buffer.isDirect();
        // These reads must follow the header field order exactly. The last read leaves the
        // position at the start of the compressed log.
        final long lastCommittedSpHandle = buffer.getLong();
        final int partitionId = buffer.getInt();
        final long startDRId = buffer.getLong();
        final long endDRId = buffer.getLong();

        final long endSpUniqueId = buffer.getLong();
        final long endMpUniqueId =  buffer.getLong();

        long truncatedSpUniqueId = 0;
        long truncatedMpUniqueId = 0;

        // The type byte is an enum ordinal, so reordering InvocationBuffer.Type changes how stored
        // buffers are read.
        final InvocationBuffer.Type type = InvocationBuffer.Type.values()[buffer.get()];

        // The whole buffer is at or before the truncation point, nothing to truncate
        if (endDRId <= truncationDRId)
            return new TruncationResult(null, endSpUniqueId, endMpUniqueId);

        // The buffer needs to be truncated. Events are kept whole
        if (type == InvocationBuffer.Type.EVENT)
            return new TruncationResult(null, null, null);
        assert type == InvocationBuffer.Type.NORMAL;

        // The whole buffer is beyond the truncation point
        if (startDRId > truncationDRId)
            return new TruncationResult(PersistentBinaryDeque.fullTruncateResponse(), null, null);

        // The buffer of binary log contents spans the truncation point and needs to be truncated
        assert buffer.position() == InvocationBuffer.metadataSize() + 8;
        // rawUncompress works on native addresses. The buffer must be direct, and the address
        // skips the same header the reads consumed.
        final long sourceAddr = (bb.address() + InvocationBuffer.metadataSize() + 8);
        final int length = buffer.remaining();
        final int uncompressedInvocationSize = Snappy.uncompressedLength(buffer);
        // This container belongs to this method until the serializer takes it. It is discarded
        // only on failure.
        final DBBPool.BBContainer cont = InvocationBuffer.getAllocator().allocate(uncompressedInvocationSize);

        DeferredSerialization ds = null;
        TruncationListener listener = null;
        try {
            Snappy.rawUncompress(sourceAddr, length, cont.address());
            // Metadata bytes ahead of the binary log, with the log length in the last 4. SP: 78
            // bytes, length at 74..77. MP: 74 bytes, length at 70..73.
            int transactionPadding = InvocationBuffer.MAGIC_DR_TRANSACTION_PADDING;
            if (partitionId == MpInitiator.MP_INIT_PID) {
                // Multipart invocations carry no partition parameter.
                transactionPadding -= 4;
            }

            final ByteBuffer binaryLog = cont.b();
            // Both views share the same bytes. binaryLog covers the log and metadata covers only
            // the header in front of it.
            final ByteBuffer metadata = binaryLog.duplicate();
            binaryLog.position(transactionPadding);
            // Create a buffer with just the SPI metadata
            metadata.limit(transactionPadding);
            // Set param count to 0 because we won't have a param set (we need to modify
            // the bytes directly after)
            metadata.putInt(transactionPadding - 4, 0);

            final StoredProcedureInvocation spi = new StoredProcedureInvocation();
            spi.initFromBuffer(metadata);
            assert(spi.getProcName().startsWith("@ApplyBinaryLog"));

            // The listener moves binaryLog's position and limit to the end of the last kept
            // transaction.
            listener = new TruncationListener(truncationDRId, binaryLog);
            // Call out to truncate the binary log contents
            DRBufferParser.parseBuffer(cont, listener);
            // The buffer spans the truncation point, so the parse must reach a transaction beyond
            // it.
            assert (listener.truncated);

            // A null listener id means no kept transaction of that kind. The value stays 0 and
            // becomes null in TruncationResult.
            if (listener.endSpUniqueId != null) {
                truncatedSpUniqueId = listener.endSpUniqueId;
            }
            if (listener.endMpUniqueId != null) {
                truncatedMpUniqueId = listener.endMpUniqueId;
            }

            // Find the length of the final binary log
            final int truncatedLogSize = binaryLog.position() - transactionPadding;
            // The listener set the limit at the cut. After flip the buffer runs from offset 0 over
            // the metadata and the kept log.
            binaryLog.flip();

            // Fixup the SPI
            final Object[] params = spi.getParams().toArray();
            // Positions follow the parameter order built in onBinaryDR: 2 is the end DR id, 3 the
            // SP unique id, 4 the MP unique id.
            params[2] = truncationDRId;
            params[3] = truncatedSpUniqueId;
            params[4] = truncatedMpUniqueId;
            spi.setParams(params);
            // Rewrite the SPI metadata in place
            metadata.position(0);
            // The flattened metadata has to fit inside transactionPadding, because the log starts
            // right after it.
            spi.flattenToBufferForOriginalVersion(metadata);
            // Then store the length of the truncated binary log
            metadata.putInt(transactionPadding - 4, truncatedLogSize);

            // The new end DR id is the truncation id. cont is handed to the serializer here.
            ds = InvocationBuffer.createInvocationBufferSerializer(lastCommittedSpHandle,
                    partitionId, startDRId, truncationDRId, truncatedSpUniqueId, truncatedMpUniqueId, cont);
        } catch (Throwable t) {
            // bb is left to the caller. Only the container allocated here is released, then the
            // error is rethrown.
            cont.discard();
            throw t;
        }

        return new TruncationResult(new PersistentBinaryDeque.DeferredSerializationTruncatorResponse(ds, cb),
                truncatedSpUniqueId, truncatedMpUniqueId);
    }

    /**
     * Walks the transactions in order and keeps those at or below the truncation sequence number.
     * At the first one beyond, it cuts the log.
     */
    private static class TruncationListener extends DRBufferParser.Listener {

        final long truncationSequenceNumber;
        final ByteBuffer sourceBuffer;
        Long endSequenceNumber = null;
        Long endSpUniqueId = null;
        Long endMpUniqueId = null;
        int truncationPosition = -1;
        boolean truncated = false;

        private int m_txnEndPos;

        TruncationListener(long truncationDRId, ByteBuffer sourceBuffer) {
            truncationSequenceNumber = DRLogSegmentId.getSequenceNumberFromDRId(truncationDRId);
            this.sourceBuffer = sourceBuffer;
            // Starts at the beginning of the log, right after the metadata.
            m_txnEndPos = sourceBuffer.position();
        }

        @Override
        public void event(DRBufferParser.Event e) throws Exception {
            try {
                assert e.type == PartitionDRGateway.DRRecordType.BEGIN_TXN;
                assert !truncated;

                final DRBufferParser.BeginTxn bt = (DRBufferParser.BeginTxn)e;
                // Each kept transaction moves the end position by its full length.
                if (bt.sequenceNumber <= truncationSequenceNumber) {
                    endSequenceNumber = bt.sequenceNumber;
                    // The partition encoded in the unique id decides whether it counts as MP or
                    // SP.
                    if (UniqueIdGenerator.getPartitionIdFromUniqueId(bt.uniqueId) == MpInitiator.MP_INIT_PID) {
                        endMpUniqueId = bt.uniqueId;
                    }
                    else {
                        endSpUniqueId = bt.uniqueId;
                    }
                    m_txnEndPos += bt.txnLength;
                }
                else {
                    // Executed when the first transaction beyond the truncation seqNum is discovered.
                    assert endSequenceNumber == truncationSequenceNumber;
                    assert truncationPosition >= 0;
                    // Position and limit both land on the cut, so the caller's flip ends the
                    // buffer there.
                    sourceBuffer.position(truncationPosition);
                    sourceBuffer.limit(sourceBuffer.position());
                    truncated = true;
                }
            }
            finally {
                // Events are discarded whether or not they were kept.
                e.discard();
            }
        }

        /**
         * Records the end of the last kept transaction as the cut point. event() asserts it is set
         * before a transaction past the cut is seen.
         */
        @Override
        public boolean controlCallback(final ByteBuffer buf) {
            buf.position(m_txnEndPos);
            truncationPosition = m_txnEndPos;
            return true;
        }
    }
}
