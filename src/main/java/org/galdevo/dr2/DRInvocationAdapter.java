package org.galdevo.dr2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.voltcore.logging.VoltLogger;
import org.voltcore.network.Connection;
import org.voltcore.network.NIOReadStream;
import org.voltcore.network.WriteStream;
import org.voltcore.utils.DeferredSerialization;
import org.galdevo.ClientInterface;
import org.galdevo.ClientInterfaceRepairCallback;
import org.galdevo.ClientResponseImpl;
import org.galdevo.CreateTransactionResult;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.utils.MiscUtils;

/**
 * DRInvocationAdapter establishes an InvocationAdapter + Connection agent that DR can
 * inject into the ClientInterface, to 'forward' internally generated transactions.
 *
 * DRInvocationAdapter is driven by the consumer's partition buffer receivers.
 * The consumer uses the adapter to inject DR transactions, and the adapter routes responses
 * back to the partition receiver that originated them.
 */
public class DRInvocationAdapter implements Connection, WriteStream, ClientInterfaceRepairCallback {
    static final VoltLogger log = new VoltLogger("DRAGENT");

    private final ClientInterface m_clientInterface;
    private final long m_connectionId;
    /**
     * A receiver's index in this list is its identity inside client handles. Entries are never
     * removed one by one: unregistered ones become dummies, and the list shrinks only through
     * clear() when the last real receiver leaves.
     */
    private final ArrayList<AbstractDRPartitionBufferReceiver> m_receivers = new ArrayList<>();

    DRInvocationAdapter(DRConsumerDispatcher dispatcher, int producerPartitionId, long connectionId) {
        m_connectionId = connectionId;
        m_clientInterface = dispatcher.getClientInterface();

        if (log.isDebugEnabled()) {
            log.debug("Binding DRInvocationAdapter for connectionId: " + m_connectionId);
        }

        m_clientInterface.bindAdapter(this, this);
    }

    /**
     * Registers a DR Receiver for the adapter to callback when DR Transactions have been processed.
     * Return value serves as the receiver's identity when creating Client Handles for transactions.
     */
    public int registerReceiver(AbstractDRPartitionBufferReceiver receiver) {
        if (log.isDebugEnabled()) {
            log.debug("Registering receiver for PC" + receiver.m_producerClusterId +
                    "P" + receiver.m_producerPartitionId);
        }

        m_receivers.add(receiver);
        int slot = m_receivers.size()-1;
        // A receiver must not be registered twice. indexOf would return the earlier slot, and this
        // assert fails.
        assert (slot == m_receivers.indexOf(receiver));
        return slot;
    }

    /**
     * Used by partition receivers to unregister their slot during task shutdown. When the adapter
     * is empty this unbinds it from the client interface. Returns true if the adapter was unbound.
     */
    public boolean unregisterReceiver(AbstractDRPartitionBufferReceiver receiver) {
        if (log.isDebugEnabled()) {
            log.debug("Unregistering receiver for PC" + receiver.m_producerClusterId +
                    "P" + receiver.m_producerPartitionId);
        }
        // The count includes the receiver being unregistered, so validReceivers == 1 means it is
        // the last real one.
        int slot = m_receivers.indexOf(receiver);
        assert (slot >= 0);
        int validReceivers = 0;
        for (AbstractDRPartitionBufferReceiver curr : m_receivers) {
            assert(curr != null);
            if (!(curr instanceof DRDummyPartitionBufferReceiver)) {
                validReceivers++;
            }
        }

        // For the last real receiver, the whole list, dummies included, is cleared and the adapter
        // unbound. Any later response handle then resolves to null.
        if (validReceivers == 1) {
            if (log.isDebugEnabled()) {
                log.debug("Unbinding adapter for connectionId: " + connectionId());
            }
            m_receivers.clear();
            m_clientInterface.unbindAdapter(this);
            return true;
        }
        else {
            /*
             * Can't actually ever remove a receiver from the list because that would shift the indexes
             * of any receivers that follow.
             * Replace the list item with a dummy receiver.
             */
            m_receivers.set(slot, new DRDummyPartitionBufferReceiver(
                         receiver.m_producerPartitionId,
                         receiver.m_producerClusterId,
                         receiver.m_stats,
                         receiver.m_dispatcher));
            return false;
        }
    }

    /*
     * Client handles have layout: a 32-bit slot index relating to a receiver stored
     * in the high bits, and the consumer partition in the low bits.
     */
    private static long buildReceiverHandle(int receiverIndex, int consumerPartitionId) {
        // Example: index 2 and partition 5 give 0x0000000200000005. consumerPartitionId must be
        // non-negative, because an int OR'd into a long sign-extends over the index bits.
        long handle = ((long) receiverIndex) << 32;
        handle |= consumerPartitionId;
        return handle;
    }

    private static int getConsumerPartitionIdFromHandle(long receiverHandle) {
        return (int) (receiverHandle & 0xffffffffL);
    }

    private static int getReceiverIndexFromHandle(long receiverHandle) {
        // This is an arithmetic shift, so handle -1 yields index -1, which getReceiverFromHandle
        // rejects.
        return (int) (receiverHandle >> 32);
    }

    /**
     * Returns null for out-of-range indexes, including -1 and any slot after clear(). Dummy
     * receivers in range are returned.
     */
    private AbstractDRPartitionBufferReceiver getReceiverFromHandle(long receiverHandle) {
        int slot = getReceiverIndexFromHandle(receiverHandle);
        if (slot >= 0 && slot < m_receivers.size()) {
            return m_receivers.get(slot);
        } else {
            return null;
        }
    }

    /*
     * Stored Procedure invocations respond with a VoltTable
     * Handle dummy result tables for DR transactions.
     */
    public static VoltTable createBinaryLogResultTable(long endDRId, long sourceUniqueId, long localUniqueId, long rowCount,
            long latencyNanos) {
        // Column order must match the addRow arguments below.
        VoltTable.ColumnInfo[] resultColumns = new VoltTable.ColumnInfo[5];
        int ii = 0;
        resultColumns[ii++] = new VoltTable.ColumnInfo("END_DRID", VoltType.BIGINT);
        resultColumns[ii++] = new VoltTable.ColumnInfo("SOURCE_UNIQUEID", VoltType.BIGINT);
        resultColumns[ii++] = new VoltTable.ColumnInfo("LOCAL_UNIQUEID", VoltType.BIGINT);
        resultColumns[ii++] = new VoltTable.ColumnInfo("ROW_COUNT", VoltType.BIGINT);
        resultColumns[ii++] = new VoltTable.ColumnInfo("LATENCY_NANOS", VoltType.BIGINT);
        VoltTable results = new VoltTable(resultColumns);
        results.addRow(endDRId, sourceUniqueId, localUniqueId, rowCount, latencyNanos);
        return results;
    }

    /*
     * Conversion of binary log data into a stored procedure + parameters
     */
    void replicateFromLSP(AbstractDRPartitionBufferReceiver.LogicalStoredProcedure lsp, int receiverIndex,
            Map<Integer,byte[]> partitionKeys) throws DRConsumerException {

        if (log.isTraceEnabled()) {
            log.trace("next invocation: " + lsp.toString());
        }

        // Routing is decided by the procedure name. A name ending in "MP" is multi-partition, and
        // only @ApplyBinaryLog and @LoadVoltTable names pass the check below.
        boolean applyBinary = lsp.getName().startsWith("@ApplyBinaryLog");
        boolean isMp = lsp.getName().endsWith("MP");

        if (!applyBinary && !lsp.getName().startsWith("@LoadVoltTable")) {
            throw new DRConsumerException("Logical replication of stored procedure invocations is unsupported through the DR V2 subsystem (" + lsp.getName() + ")");
        }
        boolean completion = false;
        do {
            //Needs to be recomputed if catalog update changes how the client connection partitions so it
            //is included in the retry loop.
            final int partition = lsp.getConsumerPartitionId();
            byte[] partitionKey;
            if (!isMp) {
                // An SP invocation needs a key for its consumer partition. A missing mapping stops
                // replication rather than routing the invocation elsewhere.
                partitionKey = partitionKeys.get(partition);
                if (partitionKey == null) {
                    throw new DRConsumerException("Failed to map partition " + partition + " to a key for routing");
                }
            } else {
                // MP invocations get an empty key because they are not routed to a single
                // partition.
                partitionKey = new byte[0];
            }
            StoredProcedureInvocation spi = new StoredProcedureInvocation();
            spi.setProcName(lsp.getName());
            if (applyBinary) {
                if (isMp) {
                    final byte trackerBuf[] = new byte[lsp.getTracker().getSerializedSize()];
                    lsp.getTracker().serialize(trackerBuf);
                    final List<ApplyBinaryLogParams> params = Collections.singletonList(
                            new ApplyBinaryLogParams( partitionKey,
                                                      lsp.getProducerClusterId(),
                                                      lsp.getNextSendLogIds(),
                                                      trackerBuf,
                                                      lsp.getBinaryLog().array()
                                                    )
                    );
                    // The MP form goes through aggregateParams as a one-element list. SP sets the
                    // five parameters directly.
                    BinaryLogHelper.aggregateParams(params, spi);
                } else {
                    final byte trackerBuf[] = new byte[lsp.getTracker().getSerializedSize()];
                    lsp.getTracker().serialize(trackerBuf);
                    spi.setParams(partitionKey, lsp.getProducerClusterId(), lsp.getNextSendLogIds(), trackerBuf, lsp.getBinaryLog().array());
                }
            } else {
                if (isMp) {
                    spi.setParams( lsp.getTableName(), lsp.getVoltTable());
                } else {
                    spi.setParams( partitionKey, lsp.getTableName(), lsp.getVoltTable());
                }
            }
            // Invocations without serialized params are round-tripped so command logging has a
            // serialized form.
            if (spi.getSerializedParams() == null) {
                try {
                    spi = MiscUtils.roundTripForCL(spi);
                } catch (IOException e) {
                    throw new DRConsumerException("DR failed to serialized binary log parameters for command logging", e);
                }
            }
            // A false result means the partition was removed. The loop then rebuilds the
            // invocation and re-reads the consumer partition id.
            completion = createTransaction(spi, !isMp, receiverIndex, partition);
        } while(!completion);
    }

    /**
     * Synchronized on the adapter, so receivers sharing it create transactions one at a time.
     */
    private synchronized boolean createTransaction(StoredProcedureInvocation spi, boolean isSinglePartition,
            int receiverIndex, int consumerPartitionId) throws DRConsumerException {

        spi.setClientHandle(buildReceiverHandle(receiverIndex, consumerPartitionId));
        CreateTransactionResult result = m_clientInterface.createTransaction(connectionId(),
                spi,
                false,
                isSinglePartition,
                false,
                consumerPartitionId,
                spi.getSerializedSize(),
                System.nanoTime()
                );

        // Only PARTITION_REMOVED is retried. Every other result stops replication.
        switch (result) {
        case SUCCESS:
            return true;
        case PARTITION_REMOVED:
            return false;
        default:
            throw new DRConsumerException("DR subsystem failed to create transaction");
        }
    }

    /*
     * ---------------------------------------------------------------
     * Client Connection Methods
     * Adapter also sort of stubs out as its only kind of connection.
     */
    @Override
    public WriteStream writeStream() {
        return this;
    }

    @Override
    public void fastEnqueue(DeferredSerialization ds) {
        enqueue(ds);
    }

    /*
     * ---------------------------------------------------------------
     * Adapter WriteStream Endpoint
     * The adapter 'expects' to output ClientResponseWork objects, so that's what we take.
     */
    @Override
    public void enqueue(DeferredSerialization ds) {
        // Only ClientResponseWork is accepted. Any other type fails this cast and ends in the
        // catch below.
        ClientInterface.ClientResponseWork work = (ClientInterface.ClientResponseWork)ds;
        try {
            work.setRestartMispartitionedTxn(false);
            work.getSerializedSize();

            ClientResponseImpl resp = work.getClientResponse();
            long handle = resp.getClientHandle();
            /*
             * Don't submit a task if the receiver has shutdown.
             */
            final AbstractDRPartitionBufferReceiver targetReceiver = getReceiverFromHandle(handle);
            if (targetReceiver == null) {
                log.warn("DRInvocationAdapter received a client response for an unregistered handle:" + handle + " response :" + resp.toJSONString());
                //We can safely ignore an -1 handle.
                if (handle == -1) {
                    return;
                }
                throw new IllegalStateException("DR subsystem received a client response for an unregistered handle: " + handle);
            }
            // The response is processed as a task on the target receiver, not on this thread.
            // Failures there go to the dispatcher's unrecoverable handler.
            targetReceiver.submitTask( targetReceiver.new ReceiverTask() {
                @Override
                void execute() {
                    try {
                        targetReceiver.processClientResponse(getConsumerPartitionIdFromHandle(handle), resp);
                    }
                    catch (Exception e) {
                        targetReceiver.m_dispatcher.unrecoverable(e);
                    }
                }
            });
        } catch (Exception e) {
            // Need to catch exceptions here because throwing in this context is pointless.
            log.error("Unable to route DR Client Response to a valid BufferReceiver", e);
        }
    }

    @Override
    public void enqueue(ByteBuffer[] b) {
        // A single buffer is passed to enqueue(ByteBuffer), which also throws.
        if (b.length == 1) {
            enqueue(b[0]);
            return;
        }
        throw new UnsupportedOperationException("Buffer chains not supported in DR invocation adapter");
    }

    @Override
    public void enqueue(ByteBuffer b) {
        throw new UnsupportedOperationException();
    }

    /*
     * ---------------------------------------------------------------
     * Unsupported Endpoints
     * Adapter does not emulate a real connection, so a lot of it's not
     * implemented here.
     */
    @Override
    public NIOReadStream readStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableReadSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableReadSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableWriteSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableWriteSelection() {
        throw new UnsupportedOperationException();
    }

    /*
     * ---------------------------------------------------------------
     * Connection Interface Methods
     * These are implemented to the extent that they're part of the InvocationAdapter
     * agent.
     */
    @Override
    public String getHostnameAndIPAndPort() {
        return "DRReplica";
    }

    @Override
    public String getHostnameOrIP() {
        return "DRReplica";
    }

    @Override
    public String getHostnameOrIP(long clientHandle) {
        return getHostnameOrIP();
    }

    @Override
    public int getRemotePort() {
        return -1;
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress() {
        return null;
    }

    @Override
    public long connectionId() {
        return m_connectionId;
    }

    @Override
    public long connectionId(long clientHandle) {
        return connectionId();
    }

    @Override
    public void queueTask(Runnable r) {
        // Runs the task immediately on the calling thread.
        r.run();
    }

    @Override
    public Future<?> unregister() {
        return null;
    }

    @Override
    public boolean hadBackPressure() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int calculatePendingWriteDelta(long now) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOutstandingMessageCount() {
        throw new UnsupportedOperationException();
    }

    /*
     * ---------------------------------------------------------------
     * ClientInterfaceRepairCallback
     * Notifies every registered, non-dummy receiver of a partition leader promotion.
     */
    @Override
    public void repairCompleted(int partitionId, long initiatorHSId) {
        // Iterates the live list. Dummies are skipped, so unregistered receivers get no
        // notification.
        for (AbstractDRPartitionBufferReceiver receiver  : m_receivers) {
            assert(receiver != null);
            if (!(receiver instanceof DRDummyPartitionBufferReceiver)) {
                receiver.notifyOfPartitionLeaderPromotion(partitionId);
            }
        }
    }

}
