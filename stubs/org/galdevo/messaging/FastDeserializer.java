// Stands in for the host server's deserialiser: strings are an int byte length and UTF-8 bytes.
package org.galdevo.messaging;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FastDeserializer {
    public static String readString(ByteBuffer buffer) throws IOException {
        int len = buffer.getInt();
        if (len == -1) {
            return null;
        }
        if (len < 0 || len > buffer.remaining()) {
            throw new IOException("String length is invalid: " + len);
        }
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
