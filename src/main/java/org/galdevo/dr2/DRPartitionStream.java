/*
 * Sets out one partition's DR stream: a single writer, readers keyed by consumer cluster id,
 * durable unique-id tracking, truncation, syncing and the close, clear and delete lifecycle.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.IOException;

public interface DRPartitionStream {
    public int getPartitionId();
    public DRPartitionStreamReader getDRStreamReader(byte consumerClusterId);
    public DRPartitionStreamReader addDRStreamReader(byte consumerClusterId, long lastAckedDrId) throws IOException;
    public boolean removeDRStreamReader(byte consumerClusterId);
    public boolean hasNoDRStreamReader();
    public DRPartitionStreamWriter getDRStreamWriter();
    public boolean add(InvocationBuffer.InvocationBufferSerializer serializer);
    public void setRecoveredDurableUniqueId();
    public void updateLastCommandLoggedUniqueIds(long spUniqueId, long mpUniqueId);
    public void advanceTruncationHandle(long truncationHandle);
    public long getLastDurableSpUniqueId();
    public long getLastDurableMpUniqueId();

    /**
     * By default the integrity check does nothing and the stream never reports itself as awaiting
     * one.
     */
    default void performIntegrityCheck() throws IOException {}
    default boolean isAwaitingIntegrityCheck() {
        return false;
    }

    public void sync(boolean forceSync, FutureCallback<Void> syncTaskCallback) throws IOException;
    public void truncateLogForRestore(Long truncationHandle) throws IOException, Exception;
    public void close() throws IOException;
    public void clear() throws IOException;
    public void delete() throws IOException;
}
