package org.galdevo.dr2;

/**
 * Dummy impl of the consumer state which ignores acks and offered buffers
 */
public class DRConsumerDummyState extends DRConsumerState {

    public DRConsumerDummyState(DRStateMachine.State state) {
        super(state);
    }

    /**
     * Acks are dropped; nothing is sent to the producer.
     */
    @Override
    public void ack(int partitionId, long ackDRId, long averageRowLatencyNanos) {
    }

    @Override
    public void offer(InvocationBuffer ib) {
    }
}
