// Stands in for the host server's message base class: every message carries its sender.
package org.voltcore.messaging;

public abstract class VoltMessage {
    public long m_sourceHSId = -1;
}
