package org.galdevo.e3;

/**
 * A reader that replicas forward their acknowledgements to: the same id and partition on every
 * host.
 */
public interface E3MessengerEndPoint {
    String getId();

    int getPartitionId();

    void onRemoteAck(long generation, long seqNo, long ackedTimestamp);
}
