// Stands in for the host server's procedure invocation: name, client handle and parameters, with a
// byte form (name, handle, parameter count, then per parameter a type byte and its value).
package org.galdevo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class StoredProcedureInvocation {
    private String m_procName;
    private long m_clientHandle;
    private Object[] m_params = new Object[0];

    public void setProcName(String name) {
        m_procName = name;
    }

    public String getProcName() {
        return m_procName;
    }

    public void setClientHandle(long handle) {
        m_clientHandle = handle;
    }

    public long getClientHandle() {
        return m_clientHandle;
    }

    public void setParams(Object... params) {
        m_params = params;
    }

    public Object[] getParams() {
        return m_params;
    }

    private static byte[] str(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public int getSerializedSize() {
        int size = 4 + str(m_procName).length + 8 + 2;
        for (Object p : m_params) {
            size += 1;
            if (p instanceof String) size += 4 + str((String) p).length;
            else if (p instanceof byte[]) size += 4 + ((byte[]) p).length;
            else if (p instanceof Byte) size += 1;
            else if (p instanceof Integer) size += 4;
            else if (p instanceof Long) size += 8;
        }
        return size;
    }

    public void flattenToBuffer(ByteBuffer buf) {
        byte[] name = str(m_procName);
        buf.putInt(name.length).put(name).putLong(m_clientHandle).putShort((short) m_params.length);
        for (Object p : m_params) {
            if (p == null) {
                buf.put((byte) 0);
            } else if (p instanceof String) {
                byte[] b = str((String) p);
                buf.put(VoltType.STRING.getValue()).putInt(b.length).put(b);
            } else if (p instanceof byte[]) {
                buf.put(VoltType.VARBINARY.getValue()).putInt(((byte[]) p).length).put((byte[]) p);
            } else if (p instanceof Byte) {
                buf.put(VoltType.TINYINT.getValue()).put((Byte) p);
            } else if (p instanceof Integer) {
                buf.put(VoltType.INTEGER.getValue()).putInt((Integer) p);
            } else if (p instanceof Long) {
                buf.put(VoltType.BIGINT.getValue()).putLong((Long) p);
            } else {
                throw new IllegalArgumentException("Unsupported parameter type " + p.getClass());
            }
        }
    }

    public void initFromBuffer(ByteBuffer buf) {
        byte[] name = new byte[buf.getInt()];
        buf.get(name);
        m_procName = new String(name, StandardCharsets.UTF_8);
        m_clientHandle = buf.getLong();
        m_params = new Object[buf.getShort()];
        for (int i = 0; i < m_params.length; i++) {
            byte type = buf.get();
            if (type == 0) {
                continue;
            }
            switch (VoltType.get(type)) {
            case STRING:
            case VARBINARY:
                byte[] b = new byte[buf.getInt()];
                buf.get(b);
                m_params[i] = type == VoltType.STRING.getValue() ? new String(b, StandardCharsets.UTF_8) : b;
                break;
            case TINYINT: m_params[i] = buf.get(); break;
            case INTEGER: m_params[i] = buf.getInt(); break;
            case BIGINT: m_params[i] = buf.getLong(); break;
            default: throw new IllegalArgumentException("Unsupported parameter type " + type);
            }
        }
    }
}
