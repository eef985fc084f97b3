package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An entry of the command log or the fault log, as written to disk.
 */
public interface LogEntry {
    void writeExternal(FileChannel out) throws IOException;

    ByteBuffer getAsBuffer() throws IOException;
}
