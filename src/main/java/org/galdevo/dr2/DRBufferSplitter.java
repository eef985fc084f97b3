package org.galdevo.dr2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.voltcore.logging.VoltLogger;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ParameterSet;
import org.galdevo.PartitionDRGateway;
import org.galdevo.TheHashinator;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.Column;
import org.galdevo.dr2.AbstractDRPartitionBufferReceiver.LSPType;
import org.galdevo.dr2.AbstractDRPartitionBufferReceiver.LogicalStoredProcedure;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;

/**
 * Turns inbound DR invocation buffers into per-consumer-partition logical stored procedures.
 */
class DRBufferSplitter {

    private static final VoltLogger log = new VoltLogger("DRAGENT");

    /**
     * A contiguous byte range of the source buffer holding transactions with consecutive DR
     * sequence numbers.
     */
    static class TransactionInfo {
        int m_beginPos, m_endPos;
        long m_beginSeqNum, m_endSeqNum;
        long m_lastSpUniqueId, m_lastMpUniqueId;

        TransactionInfo(int beginPos, int endPos, long seqNum, long spUniqueId, long mpUniqueId) {
            m_beginPos = beginPos;
            m_endPos = endPos;
            m_endSeqNum = m_beginSeqNum = seqNum;

            m_lastSpUniqueId = spUniqueId;
            m_lastMpUniqueId = mpUniqueId;
        }

        int getTxnSize() {
            return m_endPos - m_beginPos;
        }

        /**
         * Append one transaction into current transaction range
         * @param beginPos Position of the transaction begin
         * @param endPos Position of the transaction end
         * @param seqNum DR Sequence number for the transaction
         * @param spUniqueId SpUniqueId of the transaction
         * @param mpUniqueId MpUniqueId of the transaction
         * @return true if the new transaction is appended, otherwise false (the sequence number does not directly follow the existing range)
         */
        boolean appendTxn(int beginPos, int endPos, long seqNum, long spUniqueId, long mpUniqueId) {
            // Merge only when the sequence number directly follows the range. The assert also
            // requires the bytes to be adjacent. For example, range 10..12 at [0,300) plus
            // transaction 13 at [300,420) becomes 10..13 at [0,420). A gap in sequence numbers,
            // such as from skipped transactions, starts a new range instead.
            if (seqNum == m_endSeqNum + 1) {
                assert (beginPos == m_endPos);
                m_endPos = endPos;
                m_endSeqNum = seqNum;
                // Max keeps the highest unique id seen. The zero that an SP transaction carries
                // for its MP id, and the reverse, never lowers it.
                m_lastSpUniqueId = Math.max(m_lastSpUniqueId, spUniqueId);
                m_lastMpUniqueId = Math.max(m_lastMpUniqueId, mpUniqueId);
                return true;
            }
            return false;
        }
    }

    /**
     * Transactions waiting to be sent to one consumer partition.
     */
    static class ConsumerPartitionInfo {
        final int m_consumerPartitionId;
        int m_totalSize;
        final LinkedList<TransactionInfo> m_txnInfoList;
        LSPType m_lspType;

        ConsumerPartitionInfo(int partitionId) {
            m_consumerPartitionId = partitionId;
            m_totalSize = 0;
            m_txnInfoList = new LinkedList<TransactionInfo>();
        }

        void appendTxn(int beginPos, int endPos, long seqNum, long spUniqueId, long mpUniqueId, LSPType type) {
            // Running byte total across all ranges, used to size the split buffer exactly.
            m_totalSize += endPos - beginPos;
            if (m_txnInfoList.isEmpty() || !m_txnInfoList.getLast().appendTxn(beginPos, endPos, seqNum, spUniqueId, mpUniqueId)) {
                m_txnInfoList.add(new TransactionInfo(beginPos, endPos, seqNum, spUniqueId, mpUniqueId));
            }
            // Last type wins. Between flushes all entries share one type, because the route
            // functions flush on any type change.
            m_lspType = type;
        }
    }

    /**
     * Walks the binary log one transaction at a time, skips those already seen, and groups the
     * rest by destination partition into LSPs.
     */
    static class BufferSplitterListener extends DRBufferParser.Listener {

        interface RouteFunction {
            int getDestPartitionId(LSPType type, int partitionKeyHash);
        }

        // Report
        private Map<Integer, ConsumerPartitionInfo> m_invocationMap;
        private List<LogicalStoredProcedure> m_lspList;

        // Parsing position and source data
        private int m_offset, m_beginPos, m_endPos;
        private DRConsumerDrIdTracker m_lastSeenTracker;
        private ByteBuffer m_sourceBuf;


        // For a normal transaction
        private LSPType m_type;
        private RouteFunction m_rerouteFunc;
        private boolean m_inTxn;
        private long m_lastBeganSequenceNumber;
        private long m_sequenceNumber, m_MpUniqueId, m_SpUniqueId;

        // Upstream partition info
        int m_producerClusterId, m_producerPartitionId, m_producerPartitionCount;

        private final TheHashinator m_hashinator;
        private final boolean m_isHetMode;

        BufferSplitterListener(int producerClusterId, int producerPartitionId, int producerPartitionCount,
                               boolean isUpstreamHeterogeneous, DRConsumerDrIdTracker lastSeenTracker,
                               ByteBuffer sourceBuf, TheHashinator hashinator) {
            m_invocationMap = new HashMap<Integer, ConsumerPartitionInfo>();
            m_lspList = new LinkedList<LogicalStoredProcedure>();

            m_producerClusterId = producerClusterId;
            m_producerPartitionId = producerPartitionId;
            m_producerPartitionCount = producerPartitionCount;

            m_offset = 0;
            // Minus one until the first begin record is seen.
            m_beginPos = m_endPos = -1;

            m_type = LSPType.SP_LSP;
            m_hashinator = hashinator;
            // A stream from the MP initiator routes everything to the MP initiator, whatever the
            // upstream partitioning.
            if (m_producerPartitionId == MpInitiator.MP_INIT_PID) {
                m_rerouteFunc = m_replicatedTableRouteFunc;
            } else {
                m_rerouteFunc = (isUpstreamHeterogeneous ? m_mixedSizePartitionedTableRouteFunc : m_sameSizePartitionedTableRouteFunc);
            }

            m_inTxn = false;
            m_lastBeganSequenceNumber = -1;

            m_lastSeenTracker = lastSeenTracker;
            m_sourceBuf = sourceBuf;

            m_isHetMode = isUpstreamHeterogeneous;
        }

        List<LogicalStoredProcedure> getLSPList() {
            return m_lspList;
        }

        /**
         * Emits one LSP per consumer partition from the pending map, then clears it. The order
         * between partitions follows HashMap iteration and is not defined. Only the order inside
         * one partition's buffer follows the source.
         */
        void flushInvocationsToLSPList() {
            for (ConsumerPartitionInfo cpi : m_invocationMap.values()) {
                // Capacity is exactly the sum of the pending transaction sizes, so the puts below
                // fill the buffer with no spare room.
                ByteBuffer splitLog = ByteBuffer.allocate(cpi.m_totalSize);
                splitLog.order(ByteOrder.LITTLE_ENDIAN);

                DRConsumerDrIdTracker tracker = DRConsumerDrIdTracker
                        .createBufferTracker(0L, 0L,
                                             m_producerPartitionId);

                // Append all the transactions belong to this partition together
                for (TransactionInfo ti : cpi.m_txnInfoList) {
                    int offset = ti.m_beginPos;
                    int length = ti.getTxnSize();
                    // Copies from the backing array at absolute offsets. This relies on the source
                    // buffer being array-backed and on parsing having started at offset 0, as the
                    // wrap in splitNormalIB provides.
                    splitLog.put(m_sourceBuf.array(), offset, length);
                    tracker.append(DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, ti.m_beginSeqNum),
                                   DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, ti.m_endSeqNum),
                                   ti.m_lastSpUniqueId, ti.m_lastMpUniqueId);
                }

                boolean isMpTarget = cpi.m_consumerPartitionId == MpInitiator.MP_INIT_PID;
                String procName = isMpTarget ? MP_PROC_NAME : SP_PROC_NAME;
                // Never empty, because a ConsumerPartitionInfo is only created when a transaction
                // is appended to it.
                assert (tracker.size() > 0);
                final LogicalStoredProcedure lsp = new LogicalStoredProcedure.Builder(procName)
                        .producerClusterId(m_producerClusterId)
                        .producerPartitionCount(m_producerPartitionCount)
                        .producerPartitionId(m_producerPartitionId)
                        .consumerPartitionId(cpi.m_consumerPartitionId)
                        .drIdTracker(tracker)
                        .binaryLog(splitLog)
                        .lspType(cpi.m_lspType)
                        .build();
                m_lspList.add(lsp);
            }
            m_invocationMap.clear();
        }

        /**
         * Add the transaction to the pending transactions of its destination partition
         *
         * @param destPartitionId consumer partition the transaction is routed to
         * @param beginPos position of the transaction begin in the source buffer
         * @param endPos position of the transaction end in the source buffer
         * @param seqNum DR sequence number of the transaction
         * @param spUniqueId SpUniqueId of the transaction
         * @param mpUniqueId MpUniqueId of the transaction
         * @param type LSP type of the transaction
         */
        private void appendExtractedTxn(int destPartitionId, int beginPos, int endPos, long seqNum,
                                        long spUniqueId, long mpUniqueId, LSPType type) {
            ConsumerPartitionInfo partitionInfo = m_invocationMap.get(destPartitionId);
            if (partitionInfo == null) {
                partitionInfo = new ConsumerPartitionInfo(destPartitionId);
                m_invocationMap.put(destPartitionId, partitionInfo);
            }
            partitionInfo.appendTxn(beginPos, endPos, seqNum, spUniqueId, mpUniqueId, type);
        }

        /**
         * If two clusters do not have the same number of partitions,
         * route the SP transactions by their partition key hash
         */
        private final RouteFunction m_mixedSizePartitionedTableRouteFunc = new RouteFunction() {
            @Override
            public int getDestPartitionId(LSPType type, int partitionKeyHash) {
                int destPartitionId;
                if (type == LSPType.SP_LSP) {
                    destPartitionId = m_hashinator.getPartitionFromHashedToken(partitionKeyHash);
                } else {
                    destPartitionId = MpInitiator.MP_INIT_PID;
                }

                // Start a new LSP whenever the type changes, and for every MP transaction, to keep the order of SP and MP transactions
                if (type == LSPType.MP_LSP || m_type != type) {
                    flushInvocationsToLSPList();
                }
                m_type = type;
                return destPartitionId;
            }
        };

        /**
         * If two clusters have the same number of partitions,
         * dispatch all SP transactions directly to the partition where it was on the producer cluster;
         * send the others to MPI
         */
        private final RouteFunction m_sameSizePartitionedTableRouteFunc = new RouteFunction() {
            @Override
            public int getDestPartitionId(LSPType type, int partitionKeyHash) {
                int destPartitionId;
                if (type == LSPType.SP_LSP) {
                    destPartitionId = m_producerPartitionId;
                } else {
                    destPartitionId = MpInitiator.MP_INIT_PID;
                }

                if (type == LSPType.MP_LSP || m_type != type) {
                    flushInvocationsToLSPList();
                }
                m_type = type;
                return destPartitionId;
            }
        };

        /**
         * If a replicated stream, send everything to MPI
         */
        private final RouteFunction m_replicatedTableRouteFunc = new RouteFunction() {
            @Override
            public int getDestPartitionId(LSPType type, int partitionKeyHash) {
                if (type == LSPType.MP_LSP || m_type != type) {
                    flushInvocationsToLSPList();
                }
                m_type = type;
                return MpInitiator.MP_INIT_PID;
            }
        };

        @Override
        public void event(DRBufferParser.Event e) throws DRConsumerException {
            try {
                assert (e.type == PartitionDRGateway.DRRecordType.BEGIN_TXN);

                // Initialize
                m_MpUniqueId = m_SpUniqueId = 0;

                DRBufferParser.BeginTxn bt = (DRBufferParser.BeginTxn) e;
                // A begin record while a transaction is still open means the stream is malformed.
                if (m_inTxn) {
                    throw new DRConsumerException("DR found transaction begin inside a transaction from producer " +
                                                          "partition " + m_producerPartitionId +
                                                          ". Previous open transaction has DR sequence number " +
                                                          m_lastBeganSequenceNumber +
                                                          ", current DR sequence number " + bt.sequenceNumber
                    );
                }
                m_inTxn = true;
                m_lastBeganSequenceNumber = bt.sequenceNumber;

                // m_offset moves past the begin record only. The rest of the transaction is
                // skipped in controlCallback.
                m_beginPos = m_offset;
                m_offset += bt.getSize();

                /*
                 * Skip transactions that were already seen.
                 */
                long drId = DRLogSegmentId.makeDRIdFromComponents(m_producerClusterId, bt.sequenceNumber);
                // Transactions already covered by the last-seen tracker are not forwarded, but
                // their bytes still have to be stepped over.
                if (m_lastSeenTracker.contains(drId, drId)) {
                    // For the last seen DR ID, the unique ID must match one of the last seen unique IDs
                    if (drId == m_lastSeenTracker.getLastDrId() && bt.uniqueId != m_lastSeenTracker.getLastSpUniqueId() &&
                            bt.uniqueId != m_lastSeenTracker.getLastMpUniqueId()) {
                        if (UniqueIdGenerator.getPartitionIdFromUniqueId(bt.uniqueId) == MpInitiator.MP_INIT_PID) {
                            DRIdempotencyFilter.
                                    throwInconsistentSequenceException(m_producerClusterId,
                                                                       bt.sequenceNumber,
                                                                       m_lastSeenTracker.getLastSpUniqueId(),
                                                                       m_lastSeenTracker.getLastSpUniqueId(),
                                                                       m_lastSeenTracker.getLastMpUniqueId(),
                                                                       bt.uniqueId);
                        } else {
                            DRIdempotencyFilter.
                                    throwInconsistentSequenceException(m_producerClusterId,
                                                                       bt.sequenceNumber,
                                                                       m_lastSeenTracker.getLastSpUniqueId(),
                                                                       bt.uniqueId,
                                                                       m_lastSeenTracker.getLastMpUniqueId(),
                                                                       m_lastSeenTracker.getLastMpUniqueId());
                        }
                    }

                    // Set before returning so that controlCallback advances past the skipped
                    // transaction.
                    m_endPos = m_beginPos + bt.txnLength;
                    return;
                }

                m_sequenceNumber = bt.sequenceNumber;
                if (UniqueIdGenerator.getPartitionIdFromUniqueId(bt.uniqueId) == MpInitiator.MP_INIT_PID) {
                    m_MpUniqueId = bt.uniqueId;
                } else {
                    m_SpUniqueId = bt.uniqueId;
                }

                m_endPos = m_beginPos + bt.txnLength;

                // Without heterogeneous mode, any transaction with an SP unique id is routed as
                // SP. In heterogeneous mode, an SP transaction hashed to MULTI falls through to
                // RUN_EVERYWHERE_LSP.
                boolean isSpTxn = (!m_isHetMode || bt.hashFlag != PartitionDRGateway.DRTxnPartitionHashFlag.MULTI) && m_SpUniqueId != 0;
                final LSPType type;
                if (isSpTxn) {
                    type = LSPType.SP_LSP;
                } else if (m_SpUniqueId == 0 && m_MpUniqueId != 0) {
                    type = LSPType.MP_LSP;
                } else if (m_SpUniqueId != 0 && m_MpUniqueId == 0) {
                    // SP transaction hashed to multiple partitions in heterogeneous mode
                    type = LSPType.RUN_EVERYWHERE_LSP;
                } else {
                    throw new DRConsumerException("DR received a transaction that contains " +
                                                          "both non-empty spUniqueId " + m_SpUniqueId +
                                                          " and mpUniqueId " + m_MpUniqueId);
                }

                // The route function runs before the append, so any flush it triggers emits the
                // earlier batch before this transaction joins the map.
                appendExtractedTxn(m_rerouteFunc.getDestPartitionId(type, bt.parHash), m_beginPos, m_endPos, m_sequenceNumber, m_SpUniqueId, m_MpUniqueId, type);
            } finally {
                // Discard runs on every path, including skipped transactions and thrown
                // exceptions.
                e.discard();
            }
        }

        /**
         * Skip the rest of the current transaction. The parser has only consumed the begin record,
         * so the buffer moves by the bytes left up to m_endPos. For example, a transaction at 100
         * with a 20-byte begin record and txnLength 250 gives m_offset 120 and m_endPos 350, so
         * the position moves 230 bytes. This runs for skipped transactions too, which is why the
         * skip path also sets m_endPos.
         */
        @Override
        public boolean controlCallback(ByteBuffer buf) {
            // Move the offset and the buffer position to the end of the current transaction
            buf.position(buf.position() + m_endPos - m_offset);
            m_offset = m_endPos;
            m_inTxn = false;
            return true;
        }
    }

    static final String SP_PROC_NAME = "@ApplyBinaryLogSP";
    static final String MP_PROC_NAME = "@ApplyBinaryLogMP";
    static final String RESET_PROC_NAME = "@ResetDR";
    static final String ELASTIC_CHANGE_PROC_NAME = "@ApplyBinaryLogMP_Elastic";

    static List<LogicalStoredProcedure> splitNormalIB(DRConsumerDispatcher dispatcher,
                                                      InvocationBuffer ib,
                                                      DRConsumerDrIdTracker lastSeenTracker,
                                                      DRNormalPartitionBufferReceiver partitionBufferReceiver)
            throws DRConsumerException {
        assert (ib.invocation().getProcName().startsWith("@ApplyBinaryLog"));
        assert (ib.isInvocationBuffer());

        // Parameter 5 of the invocation holds the binary log bytes.
        Object sourceBufArray = ib.invocation().getParams().getParam(5);
        ByteBuffer sourceBuf = ByteBuffer.wrap((byte[]) sourceBufArray);
        sourceBuf.order(ByteOrder.LITTLE_ENDIAN);

        BufferSplitterListener splitter = new BufferSplitterListener(
                DRLogSegmentId.getClusterIdFromDRId(ib.endDRId()),
                ib.partitionId(),
                partitionBufferReceiver.getProducerPartitionCount(),
                partitionBufferReceiver.m_heterogeneousMode,
                lastSeenTracker,
                sourceBuf,
                partitionBufferReceiver.getHashinator());

        // Split the binary log into per consumer partition invocations
        try {
            // Any parse or routing failure is handed to the dispatcher as unrecoverable.
            DRBufferParser.parseByteBuffer(sourceBuf, splitter);
            splitter.flushInvocationsToLSPList();
        } catch (Exception e) {
            dispatcher.unrecoverable(e);
        }

        // A buffer in which every transaction was already seen produces no LSP and ends here.
        if (splitter.getLSPList().isEmpty()) {
            throw new DRConsumerException(
                    "DR BufferSplitterListener expected to find at least one transaction retained");
        }

        // Record the whole range of DR Ids of the buffer as seen
        lastSeenTracker.addRange(ib.startDRId(), ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());
        return splitter.getLSPList();
    }

    /**
     * Passes the binary log on unchanged as a single LSP, with the consumer partition equal to the
     * producer partition.
     */
    static List<LogicalStoredProcedure> convertNormalIB(InvocationBuffer ib,
                                                        DRConsumerDrIdTracker lastSeenTracker,
                                                        DRNormalPartitionBufferReceiver partitionBufferReceiver) {
        assert (ib.invocation().getProcName().startsWith("@ApplyBinaryLog"));
        assert (ib.isInvocationBuffer());

        List<LogicalStoredProcedure> logicalInvocations = new LinkedList<>();
        Object sourceBufArray = ib.invocation().getParams().getParam(5);
        ByteBuffer sourceBuf = ByteBuffer.wrap((byte[]) sourceBufArray);
        sourceBuf.order(ByteOrder.LITTLE_ENDIAN);

        // The binary log is passed on unchanged; only the trackers are updated
        lastSeenTracker.append(ib.startDRId(), ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());
        DRConsumerDrIdTracker tracker = DRConsumerDrIdTracker.createBufferTracker(0L,
                                                                                  0L,
                                                                                  ib.partitionId());
        tracker.append(ib.startDRId(), ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());

        final LogicalStoredProcedure lsp = new LogicalStoredProcedure.Builder(ib.invocation().getProcName())
                .producerClusterId(DRLogSegmentId.getClusterIdFromDRId(ib.startDRId()))
                .producerPartitionCount(partitionBufferReceiver.getProducerPartitionCount())
                .producerPartitionId(ib.partitionId())
                .consumerPartitionId(ib.partitionId())
                .drIdTracker(tracker)
                .binaryLog(sourceBuf)
                .build();
        logicalInvocations.add(lsp);
        return logicalInvocations;
    }

    static List<LogicalStoredProcedure> convertEventIB(InvocationBuffer ib,
                                                       DRConsumerDrIdTracker lastSeenTracker,
                                                       DRNormalPartitionBufferReceiver partitionBufferReceiver) {
        assert (ib.isEventBuffer());
        lastSeenTracker.append(ib.startDRId(), ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());
        DRConsumerDrIdTracker tracker = DRConsumerDrIdTracker
                .createBufferTracker(0L, 0L,
                                     ib.partitionId());
        tracker.append(ib.startDRId(), ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());

        ByteBuffer emptyLog = ByteBuffer.allocate(0);
        String procedureName;
        // An event counts as SP when it carries a nonzero SP unique id. DR_STREAM_START overrides
        // this below.
        boolean isSpEvent = ib.endSpUniqueId() != 0L;
        // Defaults to the partition count of the producer stream
        int partitionCount = partitionBufferReceiver.getProducerPartitionCount();
        // DR_STREAM_START deliberately falls through to default, with isSpEvent replaced by the
        // elastic-add flag. Keep default directly after it.
        switch (ib.event().m_type) {
            case DR_STREAM_START:
                DRStreamStartEvent streamStartEvent = (DRStreamStartEvent) ib.event();
                isSpEvent = streamStartEvent.isNewStreamForElasticAdd();
            default:
                procedureName = isSpEvent ? SP_PROC_NAME : MP_PROC_NAME;
                break;
            case DR_STREAM_END:
                procedureName = RESET_PROC_NAME;
                break;
            case DR_ELASTIC_CHANGE:
                procedureName = ELASTIC_CHANGE_PROC_NAME;
                break;
            case DR_ELASTIC_REBALANCE:
                procedureName = MP_PROC_NAME;
                partitionCount = 2;
                break;
        }

        final LogicalStoredProcedure lsp = new LogicalStoredProcedure.Builder(procedureName)
                .producerClusterId(DRLogSegmentId.getClusterIdFromDRId(ib.startDRId()))
                .producerPartitionCount(partitionCount)
                .producerPartitionId(ib.partitionId())
                .consumerPartitionId(isSpEvent ?
                                             partitionBufferReceiver.getLastSpLSPConsumerPartitionId() :
                                             MpInitiator.MP_INIT_PID)
                .drIdTracker(tracker)
                .lspType(isSpEvent ? LSPType.SP_LSP : LSPType.MP_LSP)
                .binaryLog(emptyLog)
                .build();

        // Extra parameters hold the new partition count followed by the old one, each 4 bytes.
        // ByteBuffer.allocate is big-endian by default, unlike the little-endian binary log.
        if (lsp.isElasticChange()) {
            lsp.setExtraOption((byte) 1);
            ByteBuffer extraParameters = ByteBuffer.allocate(2 * Integer.BYTES);
            extraParameters.putInt(((DRElasticChangeEvent) ib.event()).getNewPartitionCount());
            extraParameters.putInt(((DRElasticChangeEvent) ib.event()).getOldPartitionCount());
            lsp.setExtraParameters(extraParameters.array());
        }
        List<LogicalStoredProcedure> logicalInvocations = new LinkedList<>();
        logicalInvocations.add(lsp);
        return logicalInvocations;
    }

    /**
     * Re-partitions an SP snapshot table row by row with the hashinator. Each consumer partition
     * gets its own table and tracker of row ids.
     */
    static List<LogicalStoredProcedure> splitSnapshotIB(DRConsumerDispatcher dispatcher,
                                                        InvocationBuffer ib) {
        assert (ib.invocation().getProcName().startsWith("@LoadVoltTable"));
        assert (ib.isSnapshotSyncBuffer());
        ParameterSet params = ib.invocation().getParams();

        // If it is a replicated stream, send the Invocation directly
        if (ib.partitionId() == MpInitiator.MP_INIT_PID) {
            return convertSnapshotIB(ib);
        }

        assert (ib.invocation().getProcName().startsWith("@LoadVoltTableSP"));
        String tableName = (String) params.getParam(1);
        VoltTable vt = (VoltTable) params.getParam(2);
        // Indexed by consumer partition id. The hashinator result must stay below the dispatcher's
        // consumer partition count.
        VoltTable[] perPartitionTables = new VoltTable[dispatcher.getConsumerPartitionCount()];
        DRConsumerDrIdTracker[] perPartitionTrackers = new DRConsumerDrIdTracker[dispatcher.getConsumerPartitionCount()];
        Column partitionColumn = dispatcher.m_drTablePartitionColumns.get(tableName);
        // Row ids are assigned from startDRId + 1 upward. With startDRId 100 and three rows, the
        // rows are 101, 102 and 103. This matches the startDRId + 1 lower bound in
        // convertSnapshotIB.
        long rowCounter = ib.startDRId();
        while (vt.advanceRow()) {
            ++rowCounter;
            Object partitionColumnValue = vt.get(partitionColumn.getIndex(), VoltType.get((byte) partitionColumn.getType()));
            int consumerPartition = TheHashinator.getPartitionForParameter(partitionColumn.getType(),
                                                                           partitionColumnValue);
            if (perPartitionTables[consumerPartition] == null) {
                perPartitionTables[consumerPartition] = new VoltTable(vt.getTableSchema());
                perPartitionTrackers[consumerPartition] =
                        DRConsumerDrIdTracker.createBufferTracker(0L,
                                                                  0L,
                                                                  ib.partitionId());
            }
            perPartitionTables[consumerPartition].add(vt);
            perPartitionTrackers[consumerPartition].addRange(rowCounter, rowCounter);
        }
        List<LogicalStoredProcedure> logicalInvocations = new ArrayList<>();
        // Partitions that received no rows produce no LSP. An empty table yields an empty list.
        for (int ii = 0; ii < perPartitionTables.length; ii++) {
            if (perPartitionTables[ii] == null) {
                continue;
            }

            final LogicalStoredProcedure lsp = new LogicalStoredProcedure.Builder(ib.invocation().getProcName())
                    .producerPartitionId(ib.partitionId())
                    .consumerPartitionId(ii)
                    .drIdTracker(perPartitionTrackers[ii])
                    .voltTable(perPartitionTables[ii])
                    .tableName(tableName)
                    .build();
            logicalInvocations.add(lsp);
        }
        return logicalInvocations;
    }

    /**
     * Passes the snapshot invocation on unchanged. MP invocations carry the table name and table
     * at parameters 0 and 1, and SP ones at 1 and 2.
     */
    static List<LogicalStoredProcedure> convertSnapshotIB(InvocationBuffer ib) {
        assert (ib.invocation().getProcName().startsWith("@LoadVoltTable"));
        assert (ib.isSnapshotSyncBuffer());

        ParameterSet params = ib.invocation().getParams();
        String tableName;
        VoltTable vt;
        if (ib.partitionId() == MpInitiator.MP_INIT_PID) {
            tableName = (String) params.getParam(0);
            vt = (VoltTable) params.getParam(1);
        } else {
            tableName = (String) params.getParam(1);
            vt = (VoltTable) params.getParam(2);
        }

        List<LogicalStoredProcedure> logicalInvocations = new LinkedList<>();
        DRConsumerDrIdTracker tracker = DRConsumerDrIdTracker
                .createBufferTracker(0L, 0L,
                                     ib.partitionId());
        // startDRId itself is excluded, matching the row ids assigned in splitSnapshotIB.
        tracker.append(ib.startDRId() + 1, ib.endDRId(), ib.endSpUniqueId(), ib.endMpUniqueId());

        final LogicalStoredProcedure lsp = new LogicalStoredProcedure.Builder(ib.invocation().getProcName())
                .producerClusterId(DRLogSegmentId.getClusterIdFromDRId(ib.startDRId()))
                .producerPartitionId(ib.partitionId())
                .consumerPartitionId(ib.partitionId())
                .drIdTracker(tracker)
                .voltTable(vt)
                .tableName(tableName)
                .build();
        logicalInvocations.add(lsp);
        return logicalInvocations;
    }
}
