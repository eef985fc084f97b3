// Stands in for the host server's outgoing message stream of a connection.
package org.voltcore.network;

import java.nio.ByteBuffer;

import org.voltcore.utils.DeferredSerialization;

public interface WriteStream {
    boolean hadBackPressure();
    void fastEnqueue(DeferredSerialization ds);
    void enqueue(DeferredSerialization ds);
    void enqueue(ByteBuffer b);
    void enqueue(ByteBuffer[] b);
    int calculatePendingWriteDelta(long now);
    boolean isEmpty();
    int getOutstandingMessageCount();
}
