// Stands in for the host server's procedure parameters and their byte form: a short count, then
// per value a type byte and the value (null, byte, short, int, long, double, UTF-8 string with an
// int length, byte array with an int length, string array with a short count, long array with a
// short count, a table: type byte VoltType.VOLTTABLE's value, an int length and the table's byte form).
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Parameters are kept in the array given to the factory methods, and toArray hands out a copy
 * while getParam reads that array directly. toBytes first sums every value's size with valueSize,
 * so the buffer it allocates is exact, then writes each value with putValue. fromByteBuffer reads
 * the form back and raises IOException on a negative set count, a bad byte length or an unknown
 * type byte.
 */
public class ParameterSet {
    private static final byte NULL = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, DOUBLE = 5,
            STRING = 6, BYTES = 7, STRINGS = 8, LONGS = 9;
    private static final byte TABLE = VoltType.VOLTTABLE.getValue();

    private final Object[] m_params;

    private ParameterSet(Object[] params) {
        m_params = params;
    }

    public static ParameterSet fromArrayNoCopy(Object... params) {
        return new ParameterSet(params);
    }

    public static ParameterSet emptyParameterSet() {
        return new ParameterSet(new Object[0]);
    }

    public Object[] toArray() {
        return m_params.clone();
    }

    public Object getParam(int index) {
        return m_params[index];
    }

    public boolean hasParam(int index) {
        return index < m_params.length;
    }

    public int size() {
        return m_params.length;
    }

    public byte[] toBytes() {
        int size = 2;
        for (Object p : m_params) {
            size += 1 + valueSize(p);
        }
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.putShort((short) m_params.length);
        for (Object p : m_params) {
            putValue(buf, p);
        }
        return buf.array();
    }

    /** The byte form, positioned at its start. */
    public ByteBuffer asBuffer() {
        return ByteBuffer.wrap(toBytes());
    }

    private static int valueSize(Object p) {
        if (p == null) return 0;
        if (p instanceof Byte) return 1;
        if (p instanceof Short) return 2;
        if (p instanceof Integer) return 4;
        if (p instanceof Long || p instanceof Double) return 8;
        if (p instanceof String) return 4 + ((String) p).getBytes(StandardCharsets.UTF_8).length;
        if (p instanceof byte[]) return 4 + ((byte[]) p).length;
        if (p instanceof VoltTable) return 4 + ((VoltTable) p).getSerializedSize();
        if (p instanceof long[]) return 2 + 8 * ((long[]) p).length;
        if (p instanceof String[]) {
            int n = 2;
            for (String s : (String[]) p) n += 4 + s.getBytes(StandardCharsets.UTF_8).length;
            return n;
        }
        throw new IllegalArgumentException("Unsupported parameter type " + p.getClass().getName());
    }

    private static void putValue(ByteBuffer buf, Object p) {
        if (p == null) { buf.put(NULL); }
        else if (p instanceof Byte) { buf.put(BYTE).put((Byte) p); }
        else if (p instanceof Short) { buf.put(SHORT).putShort((Short) p); }
        else if (p instanceof Integer) { buf.put(INT).putInt((Integer) p); }
        else if (p instanceof Long) { buf.put(LONG).putLong((Long) p); }
        else if (p instanceof Double) { buf.put(DOUBLE).putDouble((Double) p); }
        else if (p instanceof String) { buf.put(STRING); putBytes(buf, ((String) p).getBytes(StandardCharsets.UTF_8)); }
        else if (p instanceof byte[]) { buf.put(BYTES); putBytes(buf, (byte[]) p); }
        else if (p instanceof VoltTable) {
            buf.put(TABLE).putInt(((VoltTable) p).getSerializedSize());
            ((VoltTable) p).flattenToBuffer(buf);
        }
        else if (p instanceof long[]) {
            buf.put(LONGS).putShort((short) ((long[]) p).length);
            for (long l : (long[]) p) buf.putLong(l);
        }
        else {
            String[] strings = (String[]) p;
            buf.put(STRINGS).putShort((short) strings.length);
            for (String s : strings) putBytes(buf, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void putBytes(ByteBuffer buf, byte[] b) {
        buf.putInt(b.length).put(b);
    }

    private static byte[] getBytes(ByteBuffer buf) throws IOException {
        int len = buf.getInt();
        if (len < 0 || len > buf.remaining()) {
            throw new IOException("Invalid parameter length " + len);
        }
        byte[] b = new byte[len];
        buf.get(b);
        return b;
    }

    /** Reads one parameter set from the buffer's position, leaving it after the set. */
    public static ParameterSet fromByteBuffer(ByteBuffer buf) throws IOException {
        int n = buf.getShort();
        if (n < 0) {
            throw new IOException("Invalid parameter count " + n);
        }
        Object[] params = new Object[n];
        for (int i = 0; i < n; i++) {
            byte type = buf.get();
            switch (type) {
            case NULL: break;
            case BYTE: params[i] = buf.get(); break;
            case SHORT: params[i] = buf.getShort(); break;
            case INT: params[i] = buf.getInt(); break;
            case LONG: params[i] = buf.getLong(); break;
            case DOUBLE: params[i] = buf.getDouble(); break;
            case STRING: params[i] = new String(getBytes(buf), StandardCharsets.UTF_8); break;
            case BYTES: params[i] = getBytes(buf); break;
            case STRINGS:
                String[] strings = new String[buf.getShort()];
                for (int j = 0; j < strings.length; j++) strings[j] = new String(getBytes(buf), StandardCharsets.UTF_8);
                params[i] = strings;
                break;
            case LONGS:
                long[] longs = new long[buf.getShort()];
                for (int j = 0; j < longs.length; j++) longs[j] = buf.getLong();
                params[i] = longs;
                break;
            default:
                if (type != TABLE) {
                    throw new IOException("Unknown parameter type " + type);
                }
                ByteBuffer table = ByteBuffer.wrap(getBytes(buf));
                params[i] = PrivateVoltTableFactory.createVoltTableFromBuffer(table, true);
            }
        }
        return new ParameterSet(params);
    }
}
