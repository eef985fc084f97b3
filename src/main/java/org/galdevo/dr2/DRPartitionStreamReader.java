package org.galdevo.dr2;

import java.io.IOException;

public interface DRPartitionStreamReader {
    public enum Mode {
        /** Mode indicating reads not allowed; i.e. consumer should wait; e.g. consumer knows producer has paused */
        PAUSED,

        /**
         * Normal running mode; the producer will translate the underlying
         * persistent log use the integer ordering in the {@link InvocationBuffer}
         * to Unique Ids. The consumer will then be able to tell which
         * {@code InvocationBuffer} instances were produced on other
         * partitions, and which were produced on the local partition.
         */
        NORMAL
    }

    /**
     * Reserved sentinel for an empty queue, at the top of the long range.
     */
    public static final long QUEUE_EMPTY = Long.MAX_VALUE;

    /**
     * The consuming cluster needs to uniquely identify the cluster, the cluster's version
     * and the partition receiving the stream.
     */
    public static class SubscribeId {
        public final byte clusterId;
        public final long clusterCreationId;
        public final int partitionId;

        public SubscribeId(byte clusterId, long clusterCreationId, int partitionId) {
            this.clusterId = clusterId;
            this.clusterCreationId = clusterCreationId;
            this.partitionId = partitionId;
        }

        @Override
        public int hashCode() {
            // A 31-multiplier hash over all three fields. The creation id's high and low 32 bits
            // are folded with XOR. A negative clusterId is sign-extended, so -1 adds -1.
            int hash = 7;
            hash = 31 * hash + clusterId;
            hash = 31 * hash + (int) (clusterCreationId ^ (clusterCreationId >>> 32));
            hash = 31 * hash + partitionId;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SubscribeId)) {
                return false;
            }

            SubscribeId that = (SubscribeId) obj;

            // Compares the same three fields that hashCode uses, so equal ids hash equally.
            return (that.clusterId == clusterId) &&
                    (that.clusterCreationId == clusterCreationId) &&
                    (that.partitionId == partitionId);
        }

        @Override
        public String toString() {
            // Leaves out the creation id, so two ids that differ only in creation id print the
            // same.
            return "C" + clusterId + ":P" + partitionId;
        }
    }

    public SubscribeId getSubscribeId();

    /**
     * Get the drID or buffer drId the consumer has acked as safe.
     */
    public long getAcked();
    public boolean isSynced();
    public Mode getMode();

    public long getTotalBytesInMem();
    public long getTotalBytes();
    public long getTotalBuffers();
    public long getLastAckedDRId();
    public long getTimestampFromLastAckedUniqueId();

    public boolean isEmpty() throws IOException;
    public void clear();
    public void discard();
    public void delete();
    public void pause();
    public void resume();
    public void resetToDRId(long drId);
    public InvocationBuffer getToSend();

    /**
     * Ack this reader up to the given DR ID.
     *
     * @param drId DR ID to be acked
     */
    public void ack(long drId);

    public long debugGetOldestAvailable();
    public long getNextDrId();

    /** Notify the reader that the last command-logged unique ids were updated. */
    void notifyOfUpdatedLastCommandLoggedUniqueIds();

    /** Get the time in nanoseconds that the last buffer sent waited for ack. */
    long getDelayNanos();
}
