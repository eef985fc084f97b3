// Stands in for the host server's serialiser: big-endian values; arrays are a short count and the
// ints; strings an int byte length and UTF-8 bytes.
package org.galdevo.messaging;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.galdevo.ParameterSet;

public class FastSerializer {
    private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();
    private final DataOutputStream m_out = new DataOutputStream(m_bytes);

    public void clear() { m_bytes.reset(); }
    public void writeLong(long v) throws IOException { m_out.writeLong(v); }
    public void writeInt(int v) throws IOException { m_out.writeInt(v); }

    public void writeArray(int[] values) throws IOException {
        m_out.writeShort(values.length);
        for (int v : values) {
            m_out.writeInt(v);
        }
    }

    public void writeString(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        m_out.writeInt(b.length);
        m_out.write(b);
    }

    public void writeParameterSet(ParameterSet params) throws IOException {
        m_out.write(params.toBytes());
    }

    public byte[] getBytes() { return m_bytes.toByteArray(); }
    public void discard() { m_bytes.reset(); }
}
