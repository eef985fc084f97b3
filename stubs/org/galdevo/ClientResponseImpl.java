// Stands in for the host server's client response and its byte form: status byte, status string
// (int length, UTF-8; -1 for none), result count (short) and the tables.
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.galdevo.client.ClientResponse;

public class ClientResponseImpl implements ClientResponse {
    private byte m_status;
    private String m_statusString;
    private VoltTable[] m_results = new VoltTable[0];
    private String m_appStatusString;

    public ClientResponseImpl() {
    }

    public ClientResponseImpl(byte status, VoltTable[] results, String statusString) {
        m_status = status;
        m_results = results;
        m_statusString = statusString;
    }

    @Override public byte getStatus() { return m_status; }
    @Override public String getStatusString() { return m_statusString; }
    @Override public VoltTable[] getResults() { return m_results; }
    @Override public String getAppStatusString() { return m_appStatusString; }
    public void setAppStatusString(String appStatus) { m_appStatusString = appStatus; }

    public int getSerializedSize() {
        int size = 1 + 4 + (m_statusString == null ? 0 : m_statusString.getBytes(StandardCharsets.UTF_8).length) + 2;
        for (VoltTable t : m_results) {
            size += t.getSerializedSize();
        }
        return size;
    }

    public void flattenToBuffer(ByteBuffer buf) {
        buf.put(m_status);
        if (m_statusString == null) {
            buf.putInt(-1);
        } else {
            byte[] b = m_statusString.getBytes(StandardCharsets.UTF_8);
            buf.putInt(b.length).put(b);
        }
        buf.putShort((short) m_results.length);
        for (VoltTable t : m_results) {
            t.flattenToBuffer(buf);
        }
    }

    public void initFromBuffer(ByteBuffer buf) throws IOException {
        try {
            m_status = buf.get();
            int len = buf.getInt();
            if (len >= 0) {
                byte[] b = new byte[len];
                buf.get(b);
                m_statusString = new String(b, StandardCharsets.UTF_8);
            }
            m_results = new VoltTable[buf.getShort()];
            for (int i = 0; i < m_results.length; i++) {
                m_results[i] = VoltTable.fromBuffer(buf);
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid client response", e);
        }
    }
}
