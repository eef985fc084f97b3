package org.galdevo.dr2;

import org.voltcore.logging.VoltLogger;

/**
 * State of the consuming portion of the DR Dispatcher
 *
 */
public class DRConsumerState
{
    static final VoltLogger log = new VoltLogger("DRAGENT");

    /**
     * Fixed at construction; the exceptions thrown by the default ack and offer name this state.
     */
    final DRStateMachine.State m_state;

    public DRConsumerState(DRStateMachine.State state)
    {
        m_state = state;
    }

    public DRStateMachine.State getState()
    {
        return m_state;
    }

    public void ack(int partitionId, long ackDRId, long averageRowLatencyNanos)
    {
        // Default is to always throw an exception, implementation class
        // can override and do something different.
        throw new UnsupportedOperationException("Should not be acking buffers in state " + m_state);
    }

    /**
     * Returns the last DR id acked for the partition; -1 by default.
     */
    public long getLastAckedDRId(int partitionId)
    {
        return -1;
    }

    /**
     * Returns the last DR id seen from the producer for the partition; -1 by default.
     */
    public long getLastSeenDRId(int partitionId)
    {
        return -1;
    }

    public void offer(InvocationBuffer ib)
    {
        // Default is to always throw an exception, implementation class
        // can override and do something different.
        throw new UnsupportedOperationException("Should not be receiving buffers in state " + m_state);
    }

    /**
     * Does nothing by default, so callers can invoke it whatever the state.
     */
    public void cleanup()
    {
    }

}
