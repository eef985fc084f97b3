/*
 * Sets out the writing side of a partition's DR stream: it appends serialized invocation buffers,
 * records the last queued DR and unique ids, syncs, and scans the persistent log with a
 * BinaryDeque truncator.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;

import org.galdevo.utils.BinaryDeque;

public interface DRPartitionStreamWriter {
    public int getPartitionId();
    public long getLastQueuedDRId();
    public long getTimestampFromLastQueuedUniqueId();
    public boolean isEmpty() throws IOException;

    public void sync(boolean forceSync, FutureCallback<Void> syncTaskCallback) throws IOException;
    public void setLastQueuedTxn(long drId, long spUniqueId, long mpUniqueId);
    public boolean add(InvocationBuffer.InvocationBufferSerializer serializer);
    public void scanPersistentLogWith(BinaryDeque.BinaryDequeTruncator scanner) throws IOException;
}
