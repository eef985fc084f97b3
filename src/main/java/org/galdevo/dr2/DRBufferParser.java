package org.galdevo.dr2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool.BBContainer;
import org.galdevo.PartitionDRGateway.DRRecordType;
import org.galdevo.PartitionDRGateway.DRTxnPartitionHashFlag;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;

/**
 * Reads the engine's binary log in place, little-endian, from the buffer's position to its limit.
 * The log is a run of transactions, each:
 * <ul>
 * <li>BEGIN_TXN: byte record type, long unique id, long sequence number, byte partition hash
 * flag, int transaction length (begin record, rows and end record), int partition hash;</li>
 * <li>rows: byte record type, long table signature hash, int row length, the row bytes;</li>
 * <li>END_TXN: byte record type, long sequence number (the begin record's).</li>
 * </ul>
 * For each transaction the listener gets the BeginTxn event with the buffer just after the begin
 * record, then controlCallback; when that returns true the listener has moved the buffer past the
 * transaction, else the parser does. The limit is read again before each transaction, so a
 * listener can end the parse by moving the limit.
 */
public class DRBufferParser {
    private static final int BEGIN_TXN_SIZE = 1 + 8 + 8 + 1 + 4 + 4;
    private static final int END_TXN_SIZE = 1 + 8;
    private static final int ROW_HEADER_SIZE = 1 + 8 + 4;

    /** Writes the lines of a buffer dump; subclasses pick the log level. */
    public static class LogWriter {
        protected final VoltLogger m_log;

        public LogWriter(VoltLogger log) {
            m_log = log;
        }

        public void writeLog(String logMsg) {
            m_log.trace(logMsg);
        }
    }

    public static abstract class Listener {
        public abstract void event(Event e) throws Exception;

        /** Returns true when it moved buf past the current transaction. */
        public abstract boolean controlCallback(ByteBuffer buf);
    }

    public static class Event {
        public final DRRecordType type;

        Event(DRRecordType type) {
            this.type = type;
        }

        /** Frees what the event holds; parsed events hold nothing. */
        public void discard() {
        }
    }

    public static class BeginTxn extends Event {
        public final long uniqueId;
        public final long sequenceNumber;
        public final DRTxnPartitionHashFlag hashFlag;
        public final int txnLength;
        public final int parHash;

        BeginTxn(long uniqueId, long sequenceNumber, DRTxnPartitionHashFlag hashFlag, int txnLength, int parHash) {
            super(DRRecordType.BEGIN_TXN);
            this.uniqueId = uniqueId;
            this.sequenceNumber = sequenceNumber;
            this.hashFlag = hashFlag;
            this.txnLength = txnLength;
            this.parHash = parHash;
        }

        public static int getFixedHeaderSize() {
            return BEGIN_TXN_SIZE;
        }

        /** Size of the begin record. */
        public int getSize() {
            return BEGIN_TXN_SIZE;
        }
    }

    public static class EndTxn extends Event {
        public final long sequenceNumber;

        EndTxn(long sequenceNumber) {
            super(DRRecordType.END_TXN);
            this.sequenceNumber = sequenceNumber;
        }

        public static int getFixedHeaderSize() {
            return END_TXN_SIZE;
        }
    }

    public static class RowEvent extends Event {
        public final long tableHash;
        public final int rowLength;

        RowEvent(DRRecordType type, long tableHash, int rowLength) {
            super(type);
            this.tableHash = tableHash;
            this.rowLength = rowLength;
        }
    }

    private static byte getByte(ByteBuffer buf, int pos) {
        return buf.get(pos);
    }

    /** Little-endian whatever the buffer's byte order (the splitter hands a little-endian one). */
    private static int getInt(ByteBuffer buf, int pos) {
        return buf.order() == ByteOrder.LITTLE_ENDIAN ? buf.getInt(pos) : Integer.reverseBytes(buf.getInt(pos));
    }

    private static long getLong(ByteBuffer buf, int pos) {
        return buf.order() == ByteOrder.LITTLE_ENDIAN ? buf.getLong(pos) : Long.reverseBytes(buf.getLong(pos));
    }

    private static DRRecordType recordType(ByteBuffer buf, int pos) throws IOException {
        int ordinal = getByte(buf, pos);
        if (ordinal < 0 || ordinal >= DRRecordType.values().length) {
            throw new IOException("Unknown DR record type " + ordinal + " at " + pos);
        }
        return DRRecordType.values()[ordinal];
    }

    private static BeginTxn readBeginTxn(ByteBuffer buf, int pos) throws IOException {
        if (buf.limit() - pos < BEGIN_TXN_SIZE) {
            throw new IOException("Truncated begin record at " + pos);
        }
        DRRecordType type = recordType(buf, pos);
        if (type != DRRecordType.BEGIN_TXN) {
            throw new IOException("Expected a transaction begin at " + pos + " but found " + type);
        }
        int flag = getByte(buf, pos + 17);
        if (flag < 0 || flag >= DRTxnPartitionHashFlag.values().length) {
            throw new IOException("Unknown partition hash flag " + flag + " at " + pos);
        }
        BeginTxn bt = new BeginTxn(getLong(buf, pos + 1), getLong(buf, pos + 9), DRTxnPartitionHashFlag.values()[flag],
                getInt(buf, pos + 18), getInt(buf, pos + 22));
        if (bt.txnLength < BEGIN_TXN_SIZE + END_TXN_SIZE || bt.txnLength > buf.limit() - pos) {
            throw new IOException("Invalid transaction length " + bt.txnLength + " at " + pos);
        }
        return bt;
    }

    public static void parseBuffer(BBContainer cont, Listener listener) throws Exception {
        parseByteBuffer(cont.b(), listener);
    }

    public static void parseByteBuffer(ByteBuffer buf, Listener listener) throws Exception {
        while (buf.position() < buf.limit()) {
            final int begin = buf.position();
            final BeginTxn bt = readBeginTxn(buf, begin);
            buf.position(begin + BEGIN_TXN_SIZE);
            listener.event(bt);
            if (!listener.controlCallback(buf)) {
                buf.position(begin + bt.txnLength);
            }
        }
    }

    /** Dumps a data buffer's log from offset; an event buffer gets one line naming it. */
    public static void debugLogBuffer(ExecutionEngine.EventType eventType, ByteBuffer buf, int offset,
            Map<Long, String> tableNamesBySignatureHash, LogWriter writer) {
        if (eventType == ExecutionEngine.EventType.NOT_A_EVENT) {
            writeLogBuffer(buf, offset, tableNamesBySignatureHash, writer);
        } else {
            writer.writeLog("DR event " + eventType + " of " + (buf.limit() - offset) + " bytes");
        }
    }

    /** Dumps every record of the log from offset to the limit; buf itself is not moved. */
    public static void writeLogBuffer(ByteBuffer buf, int offset, Map<Long, String> tableNamesBySignatureHash,
            LogWriter writer) {
        final ByteBuffer log = buf.duplicate();
        int pos = offset;
        try {
            while (pos < log.limit()) {
                final BeginTxn bt = readBeginTxn(log, pos);
                writer.writeLog("BEGIN_TXN seq " + bt.sequenceNumber + " uniqueId "
                        + UniqueIdGenerator.toShortString(bt.uniqueId) + " " + bt.hashFlag + " hash " + bt.parHash
                        + " length " + bt.txnLength);
                final int end = pos + bt.txnLength;
                int rowPos = pos + BEGIN_TXN_SIZE;
                while (rowPos < end - END_TXN_SIZE) {
                    final RowEvent row = new RowEvent(recordType(log, rowPos), getLong(log, rowPos + 1), getInt(log, rowPos + 9));
                    final String table = tableNamesBySignatureHash == null ? null : tableNamesBySignatureHash.get(row.tableHash);
                    writer.writeLog("  " + row.type + " " + (table != null ? table : Long.toHexString(row.tableHash))
                            + " " + row.rowLength + " bytes");
                    rowPos += ROW_HEADER_SIZE + row.rowLength;
                }
                if (rowPos != end - END_TXN_SIZE || recordType(log, rowPos) != DRRecordType.END_TXN) {
                    throw new IOException("Transaction at " + pos + " does not end at its length");
                }
                final EndTxn et = new EndTxn(getLong(log, rowPos + 1));
                writer.writeLog("END_TXN seq " + et.sequenceNumber);
                pos = end;
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            writer.writeLog("Unparseable binary log at " + pos + ": " + e.getMessage());
        }
    }
}
