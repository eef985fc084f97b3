// Stands in for the host server's write queue monitor: told of bytes queued (negative: written).
package org.voltcore.network;

public interface QueueMonitor {
    /** Returns true when the queue should be seen as backed up. */
    boolean queue(int bytes);
}
