/*
 * Takes the place of a producer partition's buffer receiver after that partition has been
 * unregistered. Any attempt to apply data, catalog changes, table swaps or a shutdown handshake
 * reports an unrecoverable error to the dispatcher. Status queries report nothing pending, and
 * client responses are only logged.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.voltcore.utils.Pair;
import org.galdevo.ClientResponseImpl;

class DRDummyPartitionBufferReceiver extends AbstractDRPartitionBufferReceiver {
    public DRDummyPartitionBufferReceiver(int producerPartitionId,
                                          int producerClusterId,
                                          DRConsumerStats stats,
                                          DRConsumerDispatcher dispatcher) {
        super(producerPartitionId, producerClusterId, stats, dispatcher);
    }

    /**
     * Stop feeding the buffers to the consumer.
     */
    @Override
    public CompletableFuture<Void> shutdown() {
        // Internal shutdown is run with true and the returned future is already complete, so
        // callers do not wait on it.
        shutdownInternal(true);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    void updateLocalCatalog(String localCatalogCommands, int catalogVersion) {
        m_dispatcher.unrecoverable(new DRConsumerException("Local catalog updated route to already unregistered partitionBufferReceiver."));
    }

    @Override
    void swapLocalTables(Set<Pair<String, Long>> swappedTables) {
        // Only the first two entries of the set are read to name the tables in the error; which is
        // which follows the set's iteration order.
        Iterator<Pair<String, Long>> it = swappedTables.iterator();
        String tableA = it.next().getFirst().toUpperCase();
        String tableB = it.next().getFirst().toUpperCase();
        m_dispatcher.unrecoverable(new DRConsumerException("Local table " + tableA + " and table " + tableB + " swapped route to already unregistered partitionBufferReceiver"));
    }

    @Override
    List<AbstractDRPartitionBufferReceiver.LogicalStoredProcedure> preprocessBuffer(InvocationBuffer ib) throws DRConsumerException, IOException {
        m_dispatcher.unrecoverable(new DRConsumerException("Local catalog updated route to already unregistered partitionBufferReceiver."));
        // Returns null after reporting the error, so no invocations are produced.
        return null;
    }

    @Override
    void replicateFromInvocation(List<LogicalStoredProcedure> invocations) {
        m_dispatcher.unrecoverable(new DRConsumerException("Local catalog updated route to already unregistered partitionBufferReceiver."));
    }

    @Override
    void prepareForReceiverShutdown() {
        m_dispatcher.unrecoverable(new DRConsumerException("Shutting down already unregistered partitionBufferReceiver."));
    }

    /**
     * Reports no unacked buffers, no stream start, an ack point of 0 and a last seen DR id of 0,
     * so this receiver never claims pending work.
     */
    @Override
    protected boolean hasUnackedBuffersUnsafe() {
        return false;
    }

    @Override
    protected boolean hasReceivedStreamStartUnsafe() {
        return false;
    }

    @Override
    long advanceAckPointIfPossible() {
        return 0;
    }

    @Override
    void processClientResponse(int partitionId, ClientResponseImpl clientResponse) throws DRConsumerException {
        // Responses that arrive after unregistration are logged with the partition id and the
        // response JSON and otherwise dropped.
        log.info("DRInvocationAdapter received a client response for an already unregistered partitionBufferReceiver:"
                + m_producerPartitionId + " ignore the response :" + clientResponse.toJSONString()
                + " This was an expected behavior of SPI migration.");
    }

    /**
     * Leader promotion needs no action here and is ignored.
     */
    @Override
    void notifyOfPartitionLeaderPromotion(int partitionId) {
    }

    @Override
    protected long getLastSeenDRIdUnsafe() {
        return 0;
    }

}
