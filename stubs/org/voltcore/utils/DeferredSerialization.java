// Stands in for the host server's deferred message serialisation.
package org.voltcore.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface DeferredSerialization {
    int EMPTY_MESSAGE_LENGTH = -1;

    void serialize(ByteBuffer buf) throws IOException;
    int getSerializedSize() throws IOException;
    /** Called instead of serialize when the message is dropped (its connection closed). */
    default void cancel() {}
}
