// Stands in for the host engine's DR tuple stream: it writes committed transactions as a binary log
// (little-endian, the record format DRBufferParser reads) into a direct buffer that leaves room in
// front for the block header and the invocation header (the log starts at byte 86), as the engine
// hands it to PartitionDRGateway.onBinaryDR.
package org.galdevo.jni;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.voltcore.utils.DBBPool;
import org.voltcore.utils.DBBPool.BBContainer;
import org.galdevo.PartitionDRGateway.DRRecordType;
import org.galdevo.PartitionDRGateway.DRTxnPartitionHashFlag;

public class EngineDRBuffer {
    /** Block header (8) and the space reserved for the @ApplyBinaryLogSP header (78). */
    public static final int LOG_OFFSET = 86;

    private final ByteArrayOutputStream m_log = new ByteArrayOutputStream();
    private long m_firstSequence = -1;
    private long m_lastSequence = -1;

    /** Appends one transaction: begin record, one INSERT row per row, end record. */
    public void addTransaction(long uniqueId, long sequenceNumber, DRTxnPartitionHashFlag hashFlag, int parHash,
            long tableSignatureHash, List<byte[]> rows) {
        int length = 26 + 9;
        for (byte[] row : rows) {
            length += 13 + row.length;
        }
        ByteBuffer txn = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        txn.put((byte) DRRecordType.BEGIN_TXN.ordinal()).putLong(uniqueId).putLong(sequenceNumber)
                .put((byte) hashFlag.ordinal()).putInt(length).putInt(parHash);
        for (byte[] row : rows) {
            txn.put((byte) DRRecordType.INSERT.ordinal()).putLong(tableSignatureHash).putInt(row.length).put(row);
        }
        txn.put((byte) DRRecordType.END_TXN.ordinal()).putLong(sequenceNumber);
        m_log.write(txn.array(), 0, length);
        if (m_firstSequence < 0) {
            m_firstSequence = sequenceNumber;
        }
        m_lastSequence = sequenceNumber;
    }

    public long firstSequenceNumber() {
        return m_firstSequence;
    }

    public long lastSequenceNumber() {
        return m_lastSequence;
    }

    /** The buffer the engine pushes: position 0, the log from LOG_OFFSET to the limit. */
    public BBContainer toContainer() {
        byte[] log = m_log.toByteArray();
        BBContainer cont = DBBPool.allocateDirect(LOG_OFFSET + log.length);
        cont.b().position(LOG_OFFSET);
        cont.b().put(log);
        cont.b().flip();
        return cont;
    }
}
