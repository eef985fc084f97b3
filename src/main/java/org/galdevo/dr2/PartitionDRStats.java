/*
 * Holds an immutable snapshot of DR queue statistics for one partition of one producer-to-consumer
 * stream. All fields are public and final and are set once in the constructor, which copies its
 * arguments straight across. The only conversion is synced, which is stored as the string "true"
 * or "false".
 */
package org.galdevo.dr2;

public class PartitionDRStats {

     public final short clusterId;

     public final short consumerClusterId;

     public final int partition;

     public final String streamType;

     public final long totalBytesInMemory;

     public final long totalBytes;

     public final long totalBuffers;

     public final long lastAckedDRId;

     public final long lastQueuedDRId;

     public final long lastAckedTimestamp;

     public final long lastQueuedTimestamp;

     public final long queueGap;

     public final String synced;

     public final String mode;

     public final String connectionStatus;

     /**
      * Argument order differs from field order: mode comes before synced, and pid and status fill
      * partition and connectionStatus.
      */
     public PartitionDRStats(short clusterId, short consumerClusterId, int pid, String streamType, long totalBytesInMemory,
             long totalBytes, long totalBuffers, long lastAckedDRId, long lastQueuedDRId,
             long lastAckedTimestamp, long lastQueuedTimestamp,
             long queueGap, String mode, boolean synced, String status) {
         this.clusterId = clusterId;
         this.consumerClusterId = consumerClusterId;
         this.partition = pid;
         this.streamType = streamType;
         this.totalBytesInMemory = totalBytesInMemory;
         this.totalBytes = totalBytes;
         this.totalBuffers = totalBuffers;
         this.lastAckedDRId = lastAckedDRId;
         this.lastQueuedDRId = lastQueuedDRId;
         this.lastAckedTimestamp = lastAckedTimestamp;
         this.lastQueuedTimestamp = lastQueuedTimestamp;
         this.queueGap = queueGap;
         this.synced = Boolean.toString(synced);
         this.mode = mode;
         this.connectionStatus = status;
     }
}
