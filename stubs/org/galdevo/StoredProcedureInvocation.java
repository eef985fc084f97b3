// Stands in for the host server's procedure call: name, parameters, client handle and type, with a
// byte form: a version byte, the name (int length + UTF-8), the client handle (long), then the
// parameter set's byte form. @ApplyBinaryLogSP(Integer, Long x4, byte[]) flattens to a 78-byte
// header ending with the byte[]'s length (74 for @ApplyBinaryLogMP with a null first parameter).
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

    private static final byte ORIGINAL_VERSION = 0;

    public int getSerializedSize() {
        return 1 + 4 + m_procName.getBytes(StandardCharsets.UTF_8).length + 8 + m_params.toBytes().length;
    }

    public int getSerializedSizeForOriginalVersion() {
        return getSerializedSize();
    }

    public void flattenToBuffer(ByteBuffer buf) {
        byte[] name = m_procName.getBytes(StandardCharsets.UTF_8);
        buf.put(ORIGINAL_VERSION).putInt(name.length).put(name).putLong(clientHandle).put(m_params.toBytes());
    }

    public void flattenToBufferForOriginalVersion(ByteBuffer buf) throws IOException {
        flattenToBuffer(buf);
    }

    /** Reads a flattened invocation from the buffer's position. */
    public void initFromBuffer(ByteBuffer buf) throws IOException {
        byte version = buf.get();
        if (version != ORIGINAL_VERSION) {
            throw new IOException("Unknown invocation version " + version);
        }
        int len = buf.getInt();
        if (len < 0 || len > buf.remaining()) {
            throw new IOException("Invalid procedure name length " + len);
        }
        byte[] name = new byte[len];
        buf.get(name);
        m_procName = new String(name, StandardCharsets.UTF_8);
        clientHandle = buf.getLong();
        int paramsStart = buf.position();
        m_params = ParameterSet.fromByteBuffer(buf);
        ByteBuffer params = buf.duplicate();
        params.limit(buf.position()).position(paramsStart);
        m_serializedParams = ByteBuffer.allocate(params.remaining()).put(params).flip();
    }

    /**
     * Header size of @LoadVoltTableSP(partition, table name, table) or @LoadVoltTableMP(table name,
     * table) in front of a table of the given catalog table, up to and including the table's
     * 4-byte length.
     */
    public static int getLoadVoltTablesMagicSeriazlizedSize(org.galdevo.catalog.Table table, boolean isPartitioned) {
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        if (isPartitioned) {
            spi.setProcName("@LoadVoltTableSP");
            spi.setParams(0, table.getTypeName(), null);
        } else {
            spi.setProcName("@LoadVoltTableMP");
            spi.setParams(table.getTypeName(), null);
        }
        return spi.getSerializedSizeForOriginalVersion() + 4;
    }

    /** The parameters' byte form when the invocation was read from bytes; else null. */
    private ByteBuffer m_serializedParams;

    public ByteBuffer getSerializedParams() {
        return m_serializedParams == null ? null : m_serializedParams.duplicate();
    }

    public String toJSONString() {
        return new org.json_voltpatches.JSONObject().put("proc_name", m_procName).put("client_handle", clientHandle)
                .put("parameter_count", m_params.toArray().length).toString();
    }
}
