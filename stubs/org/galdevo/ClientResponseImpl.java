// Stands in for the host server's client response object.
package org.galdevo;

import org.galdevo.client.ClientResponse;

public class ClientResponseImpl implements ClientResponse {
    private final byte m_status;
    private final String m_statusString;
    private final VoltTable[] m_results;
    private final byte m_appStatus;
    private final String m_appStatusString;
    private int m_roundTrip;

    public ClientResponseImpl(byte status, byte appStatus, String appStatusString, VoltTable[] results,
            String statusString) {
        m_status = status;
        m_appStatus = appStatus;
        m_appStatusString = appStatusString;
        m_results = results;
        m_statusString = statusString;
    }

    public void setClientRoundtrip(int ms) {
        m_roundTrip = ms;
    }

    @Override public byte getStatus() { return m_status; }
    @Override public String getStatusString() { return m_statusString; }
    @Override public VoltTable[] getResults() { return m_results; }
    @Override public byte getAppStatus() { return m_appStatus; }
    @Override public String getAppStatusString() { return m_appStatusString; }
    @Override public int getClientRoundtrip() { return m_roundTrip; }
}
