/*
 * Writer for a partition where DR is inactive: it drops every buffer, reports itself empty, and
 * returns fixed values, so it can be used wherever a partition stream writer is expected.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;

import org.voltcore.logging.VoltLogger;
import org.galdevo.utils.BinaryDeque;

public class DummyDRStreamWriter implements DRPartitionStreamWriter {
    private static final VoltLogger drLog = new VoltLogger("DR");

    private final int m_partitionId;

    public DummyDRStreamWriter(int partitionId) {
        m_partitionId = partitionId;
    }

    @Override
    public int getPartitionId() { return m_partitionId; }


    @Override
    public boolean add(InvocationBuffer.InvocationBufferSerializer ds) {
        // Returning false tells the caller the buffer was not accepted; it is only logged at debug
        // level and then discarded.
        drLog.debug("Added Invocation Buffer for P" + m_partitionId + " discarded because DR is inactive");
        return false;
    }

    @Override
    public boolean isEmpty() { return true;}

    /**
     * Neither persistent-log scanning nor sync is expected on this writer; both log an error and
     * trip an assertion when assertions are enabled.
     */
    @Override
    public void scanPersistentLogWith(BinaryDeque.BinaryDequeTruncator ibCollector) throws IOException {
        // unexpected
        drLog.error("Unexpected call to scanPersistentLogWith of EmptyInvocationBufferQueue for P" + m_partitionId);
        assert(false);
    }

    @Override
    public void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        // unexpected
        drLog.error("Unexpected call to sync of EmptyInvocationBufferQueue for P" + m_partitionId);
        assert(false);
    }

    @Override
    public long getLastQueuedDRId() {
        // Nothing is ever queued, so the last DR id is always -1 and the timestamp always 0.
        return -1L;
    }

    @Override
    public long getTimestampFromLastQueuedUniqueId() {
        return 0L;
    }

    @Override
    public void setLastQueuedTxn(long DRId, long spUniqueId, long mpUniqueId) {
        // no op
    }
}
