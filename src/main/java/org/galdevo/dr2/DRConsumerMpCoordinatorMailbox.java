/*
 * Routes messages delivered to this mailbox's HSId to the MP coordinator: multipart task messages
 * and multipart response messages each go to the matching deliver overload, and messages of any
 * other type are dropped without error.
 */
package org.galdevo.dr2;

import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.VoltMessage;
import org.galdevo.DRConsumerMpCoordinator;
import org.galdevo.messaging.Dr2MultipartResponseMessage;
import org.galdevo.messaging.Dr2MultipartTaskMessage;
import org.galdevo.messaging.LocalMailbox;

/**
 * This mailbox is registered to serve multipart messages among the
 * MP coordinator and all MP agents.
 *
 */
public class DRConsumerMpCoordinatorMailbox extends LocalMailbox {

    DRConsumerMpCoordinator m_mpCoordinator;

    /**
     * @param mpCoordinator
     * @param hostMessenger
     * @param hsId
     */
    public DRConsumerMpCoordinatorMailbox(DRConsumerMpCoordinator mpCoordinator,
            HostMessenger hostMessenger, long hsId)
    {
        super(hostMessenger, hsId);
        m_mpCoordinator = mpCoordinator;
    }

    @Override
    public void deliver(VoltMessage message) {
        // Each cast picks the deliver overload for that message type; the return stops a message
        // from reaching the next check.
        if (message instanceof Dr2MultipartTaskMessage) {
            m_mpCoordinator.deliver((Dr2MultipartTaskMessage)message);
            return;
        }

        if (message instanceof Dr2MultipartResponseMessage) {
            m_mpCoordinator.deliver((Dr2MultipartResponseMessage)message);
            return;
        }
    }
}
