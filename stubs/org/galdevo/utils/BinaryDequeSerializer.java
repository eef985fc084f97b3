// Stands in for the host server's extra-header serializer of a binary deque.
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface BinaryDequeSerializer<M> {
    byte[] toBytes(M object) throws IOException;
    M fromBytes(ByteBuffer buffer) throws IOException;
}
