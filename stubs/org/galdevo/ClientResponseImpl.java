// Stands in for the host server's client response and its byte form: status byte, app status byte,
// status and app status strings (int length, UTF-8; -1 for none), result count (short), the tables,
// then the client handle (long).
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
    private byte m_appStatus;
    private int m_roundTrip;

    public ClientResponseImpl() {
    }

    public ClientResponseImpl(byte status, VoltTable[] results, String statusString) {
        m_status = status;
        m_results = results;
        m_statusString = statusString;
    }

    public ClientResponseImpl(byte status, byte appStatus, String appStatusString, VoltTable[] results,
            String statusString) {
        this(status, results, statusString);
        m_appStatus = appStatus;
        m_appStatusString = appStatusString;
    }

    private long m_clientHandle = -1;

    public ClientResponseImpl(byte status, byte appStatus, String appStatusString, VoltTable[] results,
            String statusString, long clientHandle) {
        this(status, appStatus, appStatusString, results, statusString);
        m_clientHandle = clientHandle;
    }

    public long getClientHandle() {
        return m_clientHandle;
    }

    public void setClientHandle(long clientHandle) {
        m_clientHandle = clientHandle;
    }

    /**
     * A mispartitioned transaction's answer (status -10): the hashinator version and config to
     * route by. No transaction is mispartitioned here (one engine holds every partition): null.
     */
    public org.voltcore.utils.Pair<Long, byte[]> getMispartitionedResult() {
        return null;
    }

    public String toJSONString() {
        org.json_voltpatches.JSONArray results = new org.json_voltpatches.JSONArray();
        for (VoltTable t : m_results) {
            results.put(new org.json_voltpatches.JSONObject(t.toJSONString()));
        }
        return new org.json_voltpatches.JSONObject().put("status", m_status).put("statusstring", m_statusString)
                .put("appstatus", m_appStatus).put("appstatusstring", m_appStatusString)
                .put("results", results).toString();
    }

    public void setClientRoundtrip(int ms) {
        m_roundTrip = ms;
    }

    @Override public byte getStatus() { return m_status; }
    @Override public String getStatusString() { return m_statusString; }
    @Override public VoltTable[] getResults() { return m_results; }
    @Override public String getAppStatusString() { return m_appStatusString; }
    @Override public byte getAppStatus() { return m_appStatus; }
    @Override public int getClientRoundtrip() { return m_roundTrip; }

    private static int stringSize(String s) {
        return 4 + (s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length);
    }

    public int getSerializedSize() {
        int size = 2 + stringSize(m_statusString) + stringSize(m_appStatusString) + 2;
        for (VoltTable t : m_results) {
            size += t.getSerializedSize();
        }
        return size + 8;
    }

    private static void putString(ByteBuffer buf, String s) {
        if (s == null) {
            buf.putInt(-1);
        } else {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            buf.putInt(b.length).put(b);
        }
    }

    private static String getString(ByteBuffer buf) {
        int len = buf.getInt();
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        buf.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * This stub writes its own simple layout with no leading message length and no version byte,
     * unlike the server's class, whose byte form begins with both and marks which optional fields
     * are present, so bytes from either side cannot be read by the other.
     */
    public void flattenToBuffer(ByteBuffer buf) {
        buf.put(m_status).put(m_appStatus);
        putString(buf, m_statusString);
        putString(buf, m_appStatusString);
        buf.putShort((short) m_results.length);
        for (VoltTable t : m_results) {
            t.flattenToBuffer(buf);
        }
        buf.putLong(m_clientHandle);
    }

    public void initFromBuffer(ByteBuffer buf) throws IOException {
        try {
            m_status = buf.get();
            m_appStatus = buf.get();
            m_statusString = getString(buf);
            m_appStatusString = getString(buf);
            m_results = new VoltTable[buf.getShort()];
            for (int i = 0; i < m_results.length; i++) {
                m_results[i] = VoltTable.fromBuffer(buf);
            }
            m_clientHandle = buf.getLong();
        } catch (RuntimeException e) {
            throw new IOException("Invalid client response", e);
        }
    }
}
