// Stands in for the host server's serialization helpers: strings (UTF-8) and byte arrays with an
// int length in front, -1 for null; read from a Netty buffer, written to a NIO one.
package org.galdevo.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SerializationHelper {
    public static String getString(io.netty.buffer.ByteBuf buffer) {
        byte[] bytes = getVarbinary(buffer);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] getVarbinary(io.netty.buffer.ByteBuf buffer) {
        int length = buffer.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return bytes;
    }

    public static void writeString(String value, ByteBuffer buffer) {
        writeVarbinary(value == null ? null : value.getBytes(StandardCharsets.UTF_8), buffer);
    }

    public static void writeVarbinary(byte[] value, ByteBuffer buffer) {
        if (value == null) {
            buffer.putInt(-1);
        } else {
            buffer.putInt(value.length).put(value);
        }
    }

    public static int calculateSerializedSize(String value) {
        return Integer.BYTES + (value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length);
    }

    public static int calculateSerializedSize(byte[] value) {
        return Integer.BYTES + (value == null ? 0 : value.length);
    }
}
