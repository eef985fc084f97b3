// Stands in for the host server's handler of a connection's messages: each 4-byte length-prefixed
// frame is handed over as one message; told when the connection stops and when its write queue
// backs up or drains.
package org.voltcore.network;

import java.nio.ByteBuffer;

public abstract class VoltProtocolHandler {
    /** The largest frame body accepted. */
    public abstract int getMaxRead();

    /** message is a heap buffer whose backing array is exactly the frame body. */
    public abstract void handleMessage(ByteBuffer message, Connection c) throws java.io.IOException;

    public void started(Connection c) {
    }

    public void stopped(Connection c) {
    }

    public abstract Runnable onBackPressure();

    public abstract Runnable offBackPressure();

    public abstract QueueMonitor writestreamMonitor();
}
