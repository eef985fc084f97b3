// Stands in for the host server's answer of the DR consumer's MP coordinator to one producer
// partition: the MP transaction's response, or the drain/reneg acknowledgement.
package org.galdevo.messaging;

import org.voltcore.messaging.VoltMessage;
import org.galdevo.ClientResponseImpl;

/**
 * Drain and reneg flags are set only by createDrainOrRenegMessage, which leaves the response null;
 * the constructor leaves both flags false.
 */
public class Dr2MultipartResponseMessage extends VoltMessage {
    private final byte m_producerClusterId;
    private final int m_producerPID;
    private final ClientResponseImpl m_response;
    private boolean m_drain;
    private boolean m_reneg;

    public Dr2MultipartResponseMessage(byte producerClusterId, int producerPID, ClientResponseImpl response) {
        m_producerClusterId = producerClusterId;
        m_producerPID = producerPID;
        m_response = response;
    }

    public static Dr2MultipartResponseMessage createDrainOrRenegMessage(byte producerClusterId, int producerPID,
            boolean drain, boolean reneg) {
        Dr2MultipartResponseMessage m = new Dr2MultipartResponseMessage(producerClusterId, producerPID, null);
        m.m_drain = drain;
        m.m_reneg = reneg;
        return m;
    }

    public byte getProducerClusterId() { return m_producerClusterId; }
    public int getProducerPID() { return m_producerPID; }
    public ClientResponseImpl getResponse() { return m_response; }
    public boolean isDrain() { return m_drain; }
    public boolean isReneg() { return m_reneg; }
}
