// Stands in for the host server's mailbox contract.
package org.voltcore.messaging;

public interface Mailbox {
    void send(long hsId, VoltMessage message);
    void deliver(VoltMessage message);
    long getHSId();
}
