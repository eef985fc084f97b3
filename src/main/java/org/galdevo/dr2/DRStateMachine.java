package org.galdevo.dr2;

/**
 * Lifecycle of the consumer gateway. The states and the allowed paths between them are described
 * on transition.
 */
public interface DRStateMachine {

    /**
     * DISABLE is the only state that cannot be left without a cluster restart. The other states
     * can be re-entered through SYNC.
     */
    enum State
    {
        // Used on startup to indicate that the ConsumerDRGateway has yet
        // to be initialized into either sync or recover mode
        INITIALIZE,

        // All partitions start in SYNC mode. During SYNC mode, the consumer
        // can accept snapshots and SYNC partition data, but not applying like normal operations
        SYNC,

        // RECEIVE mode occurs once all snapshots have been tracked by the ConsumerDRGateway
        // and the consumer is able to receive one of the following:
        // - DRSnapshotTaker data for some partition
        // - ProducerDRGateway data for some partition
        RECEIVE,

        // Reflects possible user interaction with the ConsumerDRGateway. The
        // ConsumerDRGateway cannot be re-enabled without requiring a Cluster restart
        DISABLE
    };

    /**
     * Returns the current state for this StateMachine
     */
    State getState();

    /**
     * Checks whether this state machine is in an expectedState and if not,
     * either ignore the the wrong state or throw an exception.
     *
     * @param expectedState The expected State for this StateMachine.
     * @return true if state is as expected, false if not
     */
    boolean checkState(DRConsumerState expectedState);

    /**
     * Attempt to transform the state of this ConsumerDRGateway with the given desiredState.
     * After each state is executed, the next state is also run, allowing for each
     * state to only perform work to get to the starting state of the next step
     * versus tearing down what was done prior, such as leaving part of the current
     * state functioning when transitioning to a new state.
     * <pre>
     * {@code
     *
     * Examples:
     * 1) Beginning startup sequence, complete all transitions
     * SYNC ---> RECEIVE ---> DISABLE
     *
     * 2) Restore from active to sync, where all the partitions are functioning
     *    but now we receive a SNAPSHOTSCAN event
     * RECEIVE ---> DISABLE ---> SYNC
     *
     * 3) If we receive SNAPSHOTSCAN event when in INITIALIZE, then
     *    go straight to SYNC and perform the rest later
     * SYNC ---> RECEIVE ---> DISABLE ---> SYNC
     *
     * }
     * </pre>
     * @param desiredState Destination State for this ConsumerDRGateway
     * @param receivedSnapshotScanCommand    Did we just recover from a command log snapshot? This
     *        requires a special case for the empty snapshot
     */
    void transition(State desiredState, boolean receivedSnapshotScanCommand);

    /**
     * Signals to this StateMachine to disable the ConsumerDRGateway due to the cause.
     * @param cause The reason that this StateMachine has become unrecoverable.
     */
    void unrecoverable(Throwable cause);
}
