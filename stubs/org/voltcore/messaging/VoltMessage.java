// Stands in for the host server's message base class: the sender's HSId, set when sent.
package org.voltcore.messaging;

public abstract class VoltMessage {
    public long m_sourceHSId = -1;
}
