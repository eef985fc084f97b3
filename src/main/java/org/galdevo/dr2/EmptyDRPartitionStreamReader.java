package org.galdevo.dr2;

import java.io.IOException;

import org.voltcore.logging.VoltLogger;

class EmptyDRPartitionStreamReader implements DRPartitionStreamReader {

    private static final VoltLogger drLog = new VoltLogger("DR");
    private final SubscribeId m_subscribeId;

    EmptyDRPartitionStreamReader(int partitionId) {
        // The first two constructor arguments are filled with -1. Only partitionId is read back,
        // in the error messages below.
        m_subscribeId = new SubscribeId((byte) -1, -1L, partitionId);
    }

    @Override
    public SubscribeId getSubscribeId() {
        return m_subscribeId;
    }

    @Override
    public long getAcked() {
        drLog.error("Unexpected call to getAcked of EmptyDRPartitionStreamReader for P" + m_subscribeId.partitionId);
        // This is returned after the error is logged. Unlike the other unexpected calls, there is
        // no assertion here, so this call never fails even with assertions on.
        return -1;
    }

    @Override
    public boolean isSynced() {
        return true;
    }

    @Override
    public Mode getMode() {
        // Always paused, which fits a reader that has nothing to stream.
        return Mode.PAUSED;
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
    public long getTimestampFromLastAckedUniqueId() {
        return 0;
    }

    @Override
    public boolean isEmpty() throws IOException {
        return true;
    }

    @Override
    public void clear() {
    }

    @Override
    public void discard() {
    }

    @Override
    public void delete() {
    }

    @Override
    public void pause() {
        drLog.error("Unexpected call to pause of EmptyDRPartitionStreamReader for P" + m_subscribeId.partitionId);
        assert(false);
    }

    @Override
    public void resume() {
        drLog.error("Unexpected call to resume of EmptyDRPartitionStreamReader for P" + m_subscribeId.partitionId);
        assert(false);
    }

    @Override
    public void resetToDRId(long drId) {
        drLog.error("Unexpected call to resetToDRId of EmptyDRPartitionStreamReader for P" + m_subscribeId.partitionId);
        assert(false);
    }

    @Override
    public InvocationBuffer getToSend() {
        // Null means there is never a buffer ready to send from this reader.
        return null;
    }

    @Override
    public void ack(long lastSpUniqueId) {
        // empty stream readers should never be getting asked to ack
        drLog.error("Unexpected call to ack of EmptyDRPartitionStreamReader for P" + m_subscribeId.partitionId);
        assert(false);
    }

    @Override
    public long debugGetOldestAvailable() {
        drLog.error("Unexpected call to getOldestAvailable of EmptyDRPartitionStreamReader for P" + m_subscribeId.partitionId);
        assert(false);
        // This return is reached only when assertions are disabled.
        return -1;
    }

    @Override
    public long getNextDrId() {
        return Long.MAX_VALUE; // buffers in empty stream reader are always "ready"
    }

    @Override
    public long getDelayNanos() {
        return -1;
    }

    @Override
    public void notifyOfUpdatedLastCommandLoggedUniqueIds() {
    }
}
