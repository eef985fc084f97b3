package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;

import org.voltcore.logging.VoltLogger;
import org.galdevo.utils.BinaryDeque;

/**
 * Used only when DR is inactive; added buffers are discarded.
 */
public class EmptyInvocationBufferQueue extends InvocationBufferQueue
{
    private static final VoltLogger drLog = new VoltLogger("DR");

    /**
     * Starts at the constructor value and changes only through updateLastCommandLoggedUniqueIds,
     * so it is the one value here that reflects real progress.
     */
    private long m_lastDurableSpUniqueId;
    private long m_lastDurableMpUniqueId;

    public EmptyInvocationBufferQueue(int partitionId,
                                      long lastDurableSpUniqueId,
                                      long lastDurableMpUniqueId) {
        super(partitionId);
        // Negative starting ids fail these checks only when assertions are enabled; without them
        // the values are stored as given.
        assert lastDurableSpUniqueId >= 0;
        assert lastDurableMpUniqueId >= 0;
        m_lastDurableSpUniqueId = lastDurableSpUniqueId;
        m_lastDurableMpUniqueId = lastDurableMpUniqueId;
    }

    @Override
    public int getPartitionId() {
        return m_partitionId;
    }

    @Override
    public long getAcked() {
        drLog.error("Unexpected call to getAcked of EmptyInvocationBufferQueue " +
                    "for partition " + m_partitionId);
        return -1;
    }

    @Override
    public boolean isSynced() {
        // Nothing is ever buffered, so there is never anything to flush.
        return true;
    }

    @Override
    public InvocationBufferQueue.Mode getMode() {
        return InvocationBufferQueue.Mode.PAUSED;
    }

    @Override
    public long getTotalBytesInMem() {
        return 0;
    }

    @Override
    public long getTotalBytes() {
        return 0;
    }

    @Override
    public long getTotalBuffers() {
        return 0;
    }

    @Override
    public long getLastAckedDRId() {
        return -1;
    }

    @Override
    public long getLastQueuedDRId() {
        return -1;
    }

    @Override
    public long getTimestampFromLastAckedUniqueId() {
        return 0;
    }

    @Override
    public long getTimestampFromLastQueuedUniqueId() {
        return 0;
    }

    @Override
    public long getLastDurableSpUniqueId() {
        return m_lastDurableSpUniqueId;
    }

    @Override
    public long getLastDurableMpUniqueId() {
        return m_lastDurableMpUniqueId;
    }

    @Override
    public boolean isEmpty() throws IOException {
        return true;
    }

    @Override
    public void clear() throws IOException {
    }

    @Override
    public void discard() throws IOException {
    }

    @Override
    public void delete() throws IOException {
    }

    @Override
    public void sync(boolean nofsync, FutureCallback<Void> syncCallback) throws IOException {
        drLog.error("Unexpected call to sync of EmptyInvocationBufferQueue " +
                    "for partition " + m_partitionId);
        assert (false);
    }

    @Override
    public void pause() {
        drLog.error("Unexpected call to pause of EmptyInvocationBufferQueue " +
                    "for partition " + m_partitionId);
        assert (false);
    }

    @Override
    public boolean add(InvocationBuffer.InvocationBufferSerializer ds) {
        // Logged at debug level because, while DR is inactive, every add takes this path.
        drLog.debug("Added Invocation Buffer for partition " + m_partitionId + " discarded because DR is inactive");
        // False tells the caller the buffer was not queued; the serializer is neither read nor
        // kept.
        return false;
    }

    @Override
    public void setRecoveredDurableUniqueId() {
        // no-op
    }

    @Override
    public void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId) {
        // A negative id means no update for that stream, so SP and MP advance independently. For
        // example, (120, -1) sets SP to 120 and leaves MP as it was. An id lower than the stored
        // one fails the assert when assertions are on, but is still stored when they are off.
        if (spUniqueId >= 0) {
            assert (spUniqueId >= m_lastDurableSpUniqueId);
            m_lastDurableSpUniqueId = spUniqueId;
        }
        if (mpUniqueId >= 0) {
            assert (mpUniqueId >= m_lastDurableMpUniqueId);
            m_lastDurableMpUniqueId = mpUniqueId;
        }
    }

    @Override
    public void resetToDRId(long drId) {
        drLog.error("Unexpected call to resetToDRId of EmptyInvocationBufferQueue " +
                    "for partition " + m_partitionId);
        assert (false);
    }

    @Override
    public InvocationBuffer getToSend() {
        // No buffer is ever pending, so callers always get null here.
        return null;
    }

    @Override
    public void ack(long txnId) {
        drLog.error("Unexpected call to ack of EmptyInvocationBufferQueue " +
                    "for partition " + m_partitionId);
        assert (false);
    }

    @Override
    public void scanPersistentLogWith(BinaryDeque.BinaryDequeTruncator ibCollector) throws IOException {
        drLog.error("Unexpected call to scanPersistentLogWith of EmptyInvocationBufferQueue " +
                    "for partition " + m_partitionId);
        assert (false);
    }

    @Override
    public long debugGetOldestAvailable() {
        drLog.error("Unexpected call to getOldestAvailable of EmptyInvocationBufferQueue " +
                    "for partition " + m_partitionId);
        assert (false);
        return -1;
    }

    @Override
    public long getNextDrId() {
        // Long.MAX_VALUE is the same value as the base class QUEUE_EMPTY constant.
        return Long.MAX_VALUE;
    }

    @Override
    public long getDelayNanos() {
        return -1;
    }
}
