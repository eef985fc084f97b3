/*
 * Sorts the messages that reach this mailbox during multi-partition replay. Replay messages go
 * into the shared MpReplayQueue, acknowledgements go to the finish callback, and end-of-log
 * notices mark a partition done. Any other message type is dropped without notice.
 */
package org.galdevo;

import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.VoltMessage;
import org.galdevo.messaging.Iv2EndOfLogMessage;
import org.galdevo.messaging.LocalMailbox;
import org.galdevo.messaging.MpReplayAckMessage;
import org.galdevo.messaging.MpReplayMessage;

public class MpReplayMailbox extends LocalMailbox {

    private final MpReplayQueue m_replayQueue;
    private final CommandLogReinitiatorImpl.TransactionFinishedCallback m_onAck;

    public MpReplayMailbox(HostMessenger hostMessenger, long hsId,
            MpReplayQueue replayQueue,
            CommandLogReinitiatorImpl.TransactionFinishedCallback onAckHandler) {
        super(hostMessenger, hsId);
        m_replayQueue = replayQueue;
        m_onAck = onAckHandler;
    }

    @Override
    public void deliver(VoltMessage message) {
        if (message instanceof MpReplayMessage) {
            m_replayQueue.offer((MpReplayMessage) message);
        } else if (message instanceof MpReplayAckMessage) {
            // relieve backpressure
            if (((MpReplayAckMessage) message).isPoison()) {
                // Poison is recorded before the backpressure relief for the same txn id.
                m_onAck.setPoisonMp(((MpReplayAckMessage) message).getTxnId());
            }
            m_onAck.relieveBackPressureAndTrack(((MpReplayAckMessage) message).getTxnId());
        } else if (message instanceof Iv2EndOfLogMessage) {
            // Once the partition is done, poll marks as poisoned any transactions that partition
            // never reached, and stops waiting for them.
            m_replayQueue.markPartitionDone(((Iv2EndOfLogMessage) message).getPid());
        }
    }

}
