/*
 * Turns the binary log buffers that the execution engine hands to one site into invocation buffers
 * and passes them to the shared DRProducer. init must run first: it fixes the partition id, the
 * apply procedure name, the partition parameter and the header space, then waits for the
 * producer's per-site setup. After that, onBinaryDR either drops the buffer while the producer is
 * inactive, wraps an event buffer through getSerializerForEvent, or writes the invocation metadata
 * into the buffer's reserved header before offering it. Write failures, serializer failures and
 * DR-incompatible system procedures all end in a poison pill event offered to the same producer.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool;
import org.galdevo.DRLogSegmentId;
import org.galdevo.PartitionDRGateway;
import org.galdevo.ProducerDRGateway;
import org.galdevo.StartAction;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.SystemProcedureCatalog;
import org.galdevo.GaldeVo;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.utils.VoltTrace;

/**
 * An instance of the DRGateway per site
 *
 */
public class PartitionDRGatewayImpl extends PartitionDRGateway {
    private static final VoltLogger log = new VoltLogger("DR");

    // Fixed header sizes of the begin and end txn records
    public static final int BEGINTXN_OFFSET = DRBufferParser.BeginTxn.getFixedHeaderSize();
    public static final int ENDTXN_OFFSET = DRBufferParser.EndTxn.getFixedHeaderSize();

    // Size of the DR block header
    static final int DR_BLOCK_HEADER_SIZE = 4 + 4;

    // Offset of the binary log contents within a DR buffer
    private static final int bufferOffset = 86;

    /**
     * The single-partition procedure gets the partition id as its first parameter; the multipart
     * one gets null there, because m_partitionParam is only set for single-partition sites.
     */
    private static final String BINLOG_SP_NAME = "@ApplyBinaryLogSP";
    private static final String BINLOG_MP_NAME = "@ApplyBinaryLogMP";

    /**
     * These fields keep their defaults until init runs, so no other method here may be called
     * before init.
     */
    private DRProducer m_drProducer = null;
    int m_partitionId = -1;
    Object m_partitionParam = null;
    String m_binlogProcName = null;
    // Header space left before the invocation metadata; multipart partitions reserve 4 more bytes
    int m_unusedHeaderSpace = DR_BLOCK_HEADER_SIZE;

    /**
     * Lets the first onBinaryDR call advance the truncation handle exactly once per gateway.
     */
    private boolean m_hasDRBufferPushed = false;

    @Override
    protected void init(int partitionId, ProducerDRGateway producer, StartAction startAction)
            throws ExecutionException, InterruptedException {
        log.debug("Initializing partition DR Gateway for P" + partitionId);
        m_partitionId = partitionId;
        if (m_partitionId == MpInitiator.MP_INIT_PID) {
            m_binlogProcName = BINLOG_MP_NAME;
            // Multipart sites pass no partition parameter, so the metadata is written 4 bytes
            // further into the buffer.
            m_unusedHeaderSpace += 4;
        }
        else {
            m_binlogProcName = BINLOG_SP_NAME;
            m_partitionParam = m_partitionId;
        }
        m_drProducer = (DRProducer)producer;

        // A null task means there is nothing to wait for; get() blocks until setup ends and
        // rethrows a setup failure as ExecutionException.
        final FutureTask<Boolean> initTask = m_drProducer.initForSite(partitionId);
        if (initTask != null) {
            // Wait for the site initialization to finish
            initTask.get();
        }
    }

    @Override
    public long onBinaryDR(long lastCommittedSpHandle,
            int partitionId,
            long startSequenceNumber,
            long lastSequenceNumber,
            long lastSpUniqueId,
            long lastMpUniqueId,
            ExecutionEngine.EventType eventType,
            DBBPool.BBContainer logContainer) {
        final int clusterId = m_drProducer.getDRClusterId();
        // The handle is one below the buffer's last committed handle, and transactionCommitted
        // does nothing while the producer is inactive; the flag is set either way.
        if (!m_hasDRBufferPushed) {
            // Advance the truncation handle before the first buffer is pushed
            transactionCommitted(lastCommittedSpHandle - 1);
            m_hasDRBufferPushed = true;
        }
        if (log.isTraceEnabled()) {
            // Decoding the whole buffer for the log happens only at trace level, reading from
            // bufferOffset onward.
            DRBufferParser.debugLogBuffer(
                    eventType, logContainer.b(), bufferOffset, m_drProducer.getSignatureToTableNames(),
                    new DRBufferParser.LogWriter(log));
        }

        assert (lastSequenceNumber <= 36028797018963967L);
        // Both DR ids combine the same cluster id with a sequence number, so a buffer's start and
        // end ids always share one cluster.
        final long startDRId = DRLogSegmentId.makeDRIdFromComponents(clusterId, startSequenceNumber);
        final long endDRId = DRLogSegmentId.makeDRIdFromComponents(clusterId, lastSequenceNumber);

        // The metadata for the normal path is flattened starting at this header offset.
        logContainer.b().position(m_unusedHeaderSpace);

        // While inactive, the buffer is freed here and -1 is returned instead of the target row
        // count; nothing is offered.
        if (!m_drProducer.isActive()) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Discarded IB from P%d: NORMAL IB cluster=%d, p=%d, start=%d, end=%d, spUnique=%s, mpUnique=%s",
                        m_partitionId, DRLogSegmentId.getClusterIdFromDRId(startDRId), m_partitionId,
                        DRLogSegmentId.getSentinelOrSeqNumFromDRId(startDRId),
                        DRLogSegmentId.getSentinelOrSeqNumFromDRId(endDRId),
                        UniqueIdGenerator.toShortString(lastSpUniqueId),
                        UniqueIdGenerator.toShortString(lastMpUniqueId)));
            }
            logContainer.discard();
            return -1;
        }

        //create the serialization for this buffer and give it to the queue
        VoltTrace.TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
        try {
            // Transaction level tracing
            if (traceLog != null) {
                // The lambda is only queued, so the trace event is built later, and only when
                // tracing is on.
                traceLog.add(() -> VoltTrace.beginDuration("createBinLog",
                                                           "type", eventType,
                                                           "cluster", clusterId,
                                                           "partition", m_partitionId,
                                                           "lastCommittedSpHandle", lastCommittedSpHandle,
                                                           "startSeqNum", startSequenceNumber,
                                                           "endSeqNum", lastSequenceNumber,
                                                           "lastSpUniqueId", UniqueIdGenerator.toShortString(lastSpUniqueId),
                                                           "lastMpUniqueId", UniqueIdGenerator.toShortString(lastMpUniqueId)));
            }
            final InvocationBuffer.InvocationBufferSerializer ds;
            // Relies on enum order: every EventType declared at or after CATALOG_UPDATE counts as
            // an in-band event, so reordering EventType changes which path a buffer takes.
            if (eventType.ordinal() >= ExecutionEngine.EventType.CATALOG_UPDATE.ordinal()) {
                ds = getSerializerForEvent(eventType, startDRId, endDRId,
                        lastSpUniqueId, lastMpUniqueId, logContainer);
            }
            else {
                final ByteBuffer buf = logContainer.b();

                // Parameter order matters: InvocationBufferTruncator overwrites indices 2, 3 and 4
                // (end DR id, SP and MP unique ids) when it cuts a buffer short.
                StoredProcedureInvocation spi = new StoredProcedureInvocation();
                spi.setProcName(m_binlogProcName);
                spi.setParams(
                        m_partitionParam,
                        startDRId,
                        endDRId,
                        lastSpUniqueId,
                        lastMpUniqueId,
                        new byte[0]);
                // Flatten out the metadata from the SPI and set the size of the parameter buffer below
                spi.flattenToBufferForOriginalVersion(buf);
                // The last 4 bytes flattened hold the length of the empty byte-array parameter;
                // they are overwritten with the bytes remaining after the metadata, so that
                // parameter spans the binary log contents already in the buffer.
                buf.putInt(buf.position() - 4, buf.remaining());

                // Rewinding to the header offset hands the serializer a buffer that starts at the
                // metadata, not past it.
                buf.position(m_unusedHeaderSpace);

                ds = InvocationBuffer.createInvocationBufferSerializer(lastCommittedSpHandle,
                        m_partitionId, startDRId, endDRId, lastSpUniqueId, lastMpUniqueId, logContainer);
            }

            if (log.isDebugEnabled()) {
                log.debug("Created IB from P" + m_partitionId + ": " + ds.metadata().toString());
            }
            // On this path the container is not discarded here; it goes to the producer inside the
            // serializer.
            m_drProducer.offer(ds);
            if (log.isTraceEnabled()) {
                log.trace("Logged binary invocation [" + startSequenceNumber + ", " + lastSequenceNumber + "]");
            }
            if (traceLog != null) {
                traceLog.add(() -> VoltTrace.endDuration());
            }
        }
        catch (Exception e) {
            // Any failure, including an unknown event type from getSerializerForEvent, frees the
            // container and queues a poison pill; the method still falls through to return the
            // target row count.
            log.error("Unexpected error writing metadata for binary log", e);
            logContainer.discard();
            if (traceLog != null) {
                traceLog.add(() -> VoltTrace.endDuration("status", "failed"));
            }
            createPoisonPill("Appending metadata to the DR binary log failed on the producer cluster");
        }

        // Uses the partitionId argument, not m_partitionId.
        return m_drProducer.getTargetRowCount(partitionId);
    }

    @Override
    public void onPoisonPill(int partitionId, String message, DBBPool.BBContainer failedBufContainer) {
        m_debugDetectedPoisonPill = true;
        // Overrides writeLog so that every line of the buffer dump is logged at error level.
        DRBufferParser.LogWriter detailedLogger = new DRBufferParser.LogWriter(log) {
            @Override
            public void writeLog(String logMsg) {
                m_log.error(logMsg);
            }
        };
        detailedLogger.writeLog("The Producer DR subsystem is down but this cluster remains operational: " + message);
        // The buffer is dumped only when it holds bytes past bufferOffset; a header-only buffer
        // gets just the message.
        if (failedBufContainer.b().limit() > bufferOffset) {
            DRBufferParser.writeLogBuffer(failedBufContainer.b(),
                    bufferOffset, m_drProducer.getSignatureToTableNames(), detailedLogger);
        }
        createPoisonPill("Buffer Serialization failed in DR Producer");
        // The container is freed only after the pill is queued; replication is then switched off
        // for the whole process, not just this partition.
        failedBufContainer.discard();

        // Mark replication as inactive
        GaldeVo.instance().setReplicationActive(false);
    }

    private InvocationBuffer.InvocationBufferSerializer getSerializerForEvent(final ExecutionEngine.EventType eventType,
            final long startDRId, final long endDRId, final long lastSpUniqueId, final long lastMpUniqueId,
            final DBBPool.BBContainer logContainer) {
        DREvent event = null;

        // Each case moves the buffer to where its event payload starts before the event reads it;
        // the unknown case throws before anything is discarded, so the caller's catch frees the
        // container.
        switch (eventType) {
        case CATALOG_UPDATE:
            logContainer.b().position(bufferOffset + 4);
            event = new DRCatalogUpdateEvent(logContainer.b());
            break;
        case DR_STREAM_START:
            logContainer.b().position(bufferOffset + 4);
            event = new DRStreamStartEvent(logContainer.b());
            break;
        case SWAP_TABLE:
            // Swap-table payloads sit after a begin-transaction header, so its fixed size is
            // skipped as well.
            logContainer.b().position(BEGINTXN_OFFSET + bufferOffset + 4);
            event = new DRSwapTableEvent(logContainer.b());
            break;
        case DR_STREAM_END:
            // A stream-end event carries no payload, so the buffer position is left untouched.
            event = new DRStreamEndEvent();
            break;
        case DR_ELASTIC_CHANGE:
            logContainer.b().position(bufferOffset + 4);
            event = new DRElasticChangeEvent(logContainer.b());
            break;
        case DR_ELASTIC_REBALANCE:
            logContainer.b().position(bufferOffset + 4);
            event = new DRElasticRebalanceEvent(logContainer.b());
            break;
        default:
            throw new RuntimeException("Unrecognized event type");
        }
        final InvocationBuffer.InvocationBufferSerializer ds = InvocationBuffer.createInbandEventBufferSerializer(m_partitionId,
                startDRId, endDRId, lastSpUniqueId, lastMpUniqueId, event);
        // Freeing the container here means the returned serializer is built from the event object
        // alone.
        logContainer.discard();
        return ds;
    }

    @Override
    public void onSuccessfulProcedureCall(StoredProcedureInvocation spi) {
        if (!m_drProducer.isActive()) {
            return;
        }
        // Check for sysprocs that would break DR on the consumer
        final String procName = spi.getProcName();
        // Names without a leading '@' are user procedures and are never checked.
        if (!procName.startsWith("@")) {
            return;
        }
        final SystemProcedureCatalog.Config sysproc = SystemProcedureCatalog.listing.get(procName);
        // All three checks must pass: the name is listed in the catalog, the producer has started,
        // and the entry is marked as ending replication; any other '@' name is ignored.
        if (sysproc != null && m_drProducer.isStarted() && sysproc.terminatesReplication) {
            createPoisonPill("Sys Proc " + procName
                             + ", which is incompatible with DR, was invoked on "
                             + "the producer cluster");
        }
    }

    @Override
    public void onSuccessfulMPCall(StoredProcedureInvocation spi) {
        onSuccessfulProcedureCall(spi);
    }

    @Override
    public void lastUniqueIdsMadeDurable(long spUniqueId, long mpUniqueId) {
        m_drProducer.setCommandLoggedUniqueId(m_partitionId, spUniqueId, mpUniqueId);
    }

    @Override
    public void forceAllDRNodeBuffersToDisk(boolean nofsync) {
        m_drProducer.forceAllBuffersToDisk(nofsync);
    }

    /**
     * Create a poison pill event and offer it to the DR producer
     */
    void createPoisonPill(String reason) {
        // Unlike data buffers, the pill carries only the partition id and the reason, with no DR
        // ids or unique ids.
        final InvocationBuffer.InvocationBufferSerializer eventBufferSerializer =
            InvocationBuffer.createEventBufferSerializer(m_partitionId, new DRPoisonPillEvent(reason));
        m_drProducer.offer(eventBufferSerializer);
    }

    @Override
    public void transactionCommitted(long truncationHandle) {
        // While the producer is inactive, truncation handles are dropped rather than queued.
        if (m_drProducer.isActive()) {
            m_drProducer.advanceTruncationHandle(m_partitionId, truncationHandle);
        }
    }

    @Override
    public boolean isActive() {
        return m_drProducer.isActive();
    }
}
