// Stands in for the host server's local mailbox: sends through the messenger, stamping the sender.
package org.galdevo.messaging;

import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.Mailbox;
import org.voltcore.messaging.VoltMessage;

public class LocalMailbox implements Mailbox {
    private final HostMessenger m_hostMessenger;
    private final long m_hsId;

    public LocalMailbox(HostMessenger hostMessenger, long hsId) {
        m_hostMessenger = hostMessenger;
        m_hsId = hsId;
    }

    @Override
    public void send(long hsId, VoltMessage message) {
        message.m_sourceHSId = m_hsId;
        m_hostMessenger.send(hsId, message);
    }

    @Override
    public void deliver(VoltMessage message) {
    }

    @Override
    public long getHSId() {
        return m_hsId;
    }
}
