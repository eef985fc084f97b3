/*
 * Wraps an initiate-task message as a durable orderable transaction, taking its ids and initiator
 * from the message and recording which partition coordinates it and which partitions take part.
 */
package org.galdevo;

import com.google_voltpatches.common.collect.ImmutableSet;

import java.util.Set;

import org.galdevo.dtxn.OrderableTransaction;
import org.galdevo.messaging.InitiateTaskMessage;

public class ReplayTransactionState extends OrderableTransaction
{
    public final int m_coordinatorPartition;
    public final Set<Integer> m_involvedPartitions;
    public final InitiateTaskMessage m_task;

    public ReplayTransactionState(int coordinatorPartition, Set<Integer> involvedPartitions, InitiateTaskMessage task)
    {
        super(task.getTxnId(), task.getUniqueId(), task.getInitiatorHSId());
        m_coordinatorPartition = coordinatorPartition;
        // The immutable copy means later changes to the caller's set do not show up here.
        m_involvedPartitions = ImmutableSet.copyOf(involvedPartitions);
        m_task = task;
    }

    @Override
    public boolean isDurable()
    {
        return true;
    }
}
