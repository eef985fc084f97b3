// Stands in for the host server's procedure call: name, parameters, client handle and type, with a
// byte form (name with an int length, client handle, then the parameters' byte form).
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.galdevo.client.ProcedureInvocationType;

public class StoredProcedureInvocation {
    public long clientHandle = -1;
    public ProcedureInvocationType type = ProcedureInvocationType.ORIGINAL;
    private String m_procName;
    private ParameterSet m_params = ParameterSet.emptyParameterSet();

    public String getProcName() { return m_procName; }
    public void setProcName(String name) { m_procName = name; }
    public ParameterSet getParams() { return m_params; }
    public void setParams(Object... params) { m_params = ParameterSet.fromArrayNoCopy(params); }
    public long getClientHandle() { return clientHandle; }
    public void setClientHandle(long handle) { clientHandle = handle; }

    public int getSerializedSize() {
        return 4 + m_procName.getBytes(StandardCharsets.UTF_8).length + 8 + m_params.toBytes().length;
    }

    public void flattenToBuffer(ByteBuffer buf) {
        byte[] name = m_procName.getBytes(StandardCharsets.UTF_8);
        buf.putInt(name.length).put(name).putLong(clientHandle).put(m_params.toBytes());
    }

    public void initFromBuffer(ByteBuffer buf) throws IOException {
        byte[] name = new byte[buf.getInt()];
        buf.get(name);
        m_procName = new String(name, StandardCharsets.UTF_8);
        clientHandle = buf.getLong();
        m_params = ParameterSet.fromByteBuffer(buf);
    }
}
