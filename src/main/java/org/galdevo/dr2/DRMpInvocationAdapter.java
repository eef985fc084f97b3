/*
 * Lets the DR consumer's multi-partition coordinator submit transactions to the ClientInterface as
 * though it were a client connection, and routes the responses back. The constructor binds the
 * adapter; createTransaction then sends each invocation to the MP initiator under one fixed
 * connection id, and the ClientInterface returns each response through enqueue. Handles decide the
 * route: a negative one completes the future that executeTask blocks on, and any other is narrowed
 * to a byte and given to the coordinator. shutdownAdapter unbinds it, and most socket-side
 * Connection methods throw UnsupportedOperationException.
 */
package org.galdevo.dr2;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.voltcore.logging.VoltLogger;
import org.voltcore.network.Connection;
import org.voltcore.network.NIOReadStream;
import org.voltcore.network.WriteStream;
import org.voltcore.utils.DeferredSerialization;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.CreateTransactionResult;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.client.ClientResponse;
import org.galdevo.iv2.MpInitiator;

import com.google_voltpatches.common.util.concurrent.SettableFuture;

/**
 * DRMpInvocationAdapter is the Connection + WriteStream agent through which the consumer's MP
 * coordinator injects its multi-partition transactions (@ApplyBinaryLogMP, @ResetDR) into the
 * ClientInterface, and through which their responses come back to the coordinator.
 *
 * A transaction's client handle is its producer cluster id (non-negative); tasks run by
 * executeTask get negative handles and are waited for by the caller.
 */
public class DRMpInvocationAdapter implements Connection, WriteStream {
    static final VoltLogger log = new VoltLogger("DRAGENT");

    /** Next to DRDispatcherAdapter's connection id; the partition adapters use their own base. */
    private static final long MP_ADAPTER_CID = Long.MIN_VALUE + 8;

    private final ClientInterface m_clientInterface;
    private final DRConsumerMpCoordinatorImpl m_coordinator;
    private final int m_hostId;
    /**
     * Starts at -1 and only decrements, so task handles run -1, -2, and so on, and never meet the
     * non-negative cluster-id handles.
     */
    private final AtomicLong m_nextTaskHandle = new AtomicLong(-1);
    /**
     * Written by executeTask's calling thread and read by whichever thread calls enqueue, hence
     * concurrent; an entry lives only while its executeTask waits.
     */
    private final Map<Long, SettableFuture<ClientResponse>> m_pendingTasks = new ConcurrentHashMap<>();

    DRMpInvocationAdapter(ClientInterface clientInterface, DRConsumerMpCoordinatorImpl coordinator, int hostId) {
        m_clientInterface = clientInterface;
        m_coordinator = coordinator;
        m_hostId = hostId;
        if (log.isDebugEnabled()) {
            log.debug("Binding DRMpInvocationAdapter for connectionId: " + MP_ADAPTER_CID + " on host " + m_hostId);
        }
        // Binding happens before any createTransaction can run, because responses come back only
        // through the bound adapter's enqueue.
        m_clientInterface.bindAdapter(this, null);
    }

    /**
     * Starts the MP transaction on the MP initiator; its response goes to the coordinator under
     * the producer cluster id.
     */
    boolean createTransaction(StoredProcedureInvocation spi, byte producerClusterId) throws DRConsumerException {
        // The byte widens into the long handle; for example, cluster id 5 becomes handle 5, which
        // enqueue casts back to (byte) 5.
        spi.setClientHandle(producerClusterId);
        return createTransaction(spi);
    }

    /**
     * Synchronized, so submissions from the coordinator and from executeTask callers enter the
     * ClientInterface one at a time.
     */
    private synchronized boolean createTransaction(StoredProcedureInvocation spi) throws DRConsumerException {
        CreateTransactionResult result = m_clientInterface.createTransaction(connectionId(),
                spi,
                false,
                false,
                false,
                MpInitiator.MP_INIT_PID,
                spi.getSerializedSize(),
                System.nanoTime());
        // Failure is reported as an exception, never as false; true is the only value returned.
        if (result != CreateTransactionResult.SUCCESS) {
            throw new DRConsumerException("DR subsystem failed to create MP transaction " + spi.getProcName() + ": " + result);
        }
        return true;
    }

    /**
     * Runs @ExecuteTask with the task bytes as an MP transaction and waits for it: it runs after
     * every MP transaction started before it.
     */
    void executeTask(long timeoutMs, byte[] params) throws DRConsumerException {
        long handle = m_nextTaskHandle.getAndDecrement();
        SettableFuture<ClientResponse> future = SettableFuture.create();
        // The future is registered before the transaction is created, so a response that arrives
        // at once on another thread still finds it in enqueue.
        m_pendingTasks.put(handle, future);
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName("@ExecuteTask");
        spi.setParams(new Object[] { params });
        spi.setClientHandle(handle);
        try {
            createTransaction(spi);
            // Waits at most timeoutMs; a timeout raises TimeoutException, which the generic catch
            // below wraps as "did not complete".
            ClientResponse resp = future.get(timeoutMs, TimeUnit.MILLISECONDS);
            if (resp.getStatus() != ClientResponse.SUCCESS) {
                throw new DRConsumerException("DR MP task failed: " + resp.getStatusString());
            }
        } catch (DRConsumerException e) {
            // Rethrown unchanged so that a submit failure or a non-success status is not wrapped a
            // second time.
            throw e;
        } catch (Exception e) {
            throw new DRConsumerException("DR MP task did not complete", e);
        } finally {
            // Removing in finally also covers timeouts; a response arriving after removal finds no
            // future and is logged as an unknown handle.
            m_pendingTasks.remove(handle);
        }
    }

    void shutdownAdapter() {
        m_clientInterface.unbindAdapter(this);
    }

    @Override
    public WriteStream writeStream() {
        return this;
    }

    @Override
    public void fastEnqueue(DeferredSerialization ds) {
        enqueue(ds);
    }

    /** Responses arrive as ClientResponseWork; tasks complete their waiter, the rest go to the coordinator. */
    @Override
    public void enqueue(DeferredSerialization ds) {
        // The response's client handle, set in createTransaction or executeTask, decides where it
        // goes.
        ClientInterface.ClientResponseWork work = (ClientInterface.ClientResponseWork) ds;
        try {
            work.setRestartMispartitionedTxn(false);
            ClientResponseImpl resp = work.getClientResponse();
            long handle = resp.getClientHandle();
            if (handle < 0) {
                SettableFuture<ClientResponse> task = m_pendingTasks.get(handle);
                if (task != null) {
                    task.set(resp);
                } else {
                    log.warn("DRMpInvocationAdapter received a response for an unknown task handle " + handle);
                }
                // Task responses stop here; the coordinator never sees them.
                return;
            }
            // The narrowing cast recovers the producer cluster id set by createTransaction(spi,
            // producerClusterId).
            m_coordinator.processClientResponse((byte) handle, resp);
        } catch (Exception e) {
            // Logged rather than thrown, so the caller delivering the response does not get the
            // coordinator's exception.
            log.error("Unable to route DR Client Response to the MP coordinator", e);
        }
    }

    @Override
    public void enqueue(ByteBuffer[] b) {
        throw new UnsupportedOperationException("Buffer chains not supported in DR MP invocation adapter");
    }

    @Override
    public void enqueue(ByteBuffer b) {
        throw new UnsupportedOperationException();
    }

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

    @Override
    public String getHostnameAndIPAndPort() {
        // A fixed label stands in for an address because the adapter has no socket.
        return "DRReplicaMP";
    }

    @Override
    public String getHostnameOrIP() {
        return "DRReplicaMP";
    }

    @Override
    public String getHostnameOrIP(long clientHandle) {
        return getHostnameOrIP();
    }

    @Override
    public int getRemotePort() {
        // Together with the null address below, this marks that there is no remote peer.
        return -1;
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress() {
        return null;
    }

    @Override
    public long connectionId() {
        // Every handle maps to this one id, the same one passed to createTransaction.
        return MP_ADAPTER_CID;
    }

    @Override
    public long connectionId(long clientHandle) {
        return connectionId();
    }

    @Override
    public void queueTask(Runnable r) {
        // Runs the task on the calling thread at once instead of queueing it.
        r.run();
    }

    @Override
    public Future<?> unregister() {
        return null;
    }

    @Override
    public boolean hadBackPressure() {
        // Always reports no backpressure.
        return false;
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
}
