// Stands in for the host server's contract of the DR producer: what the host calls on the node's
// producer, its start modes, and the description of a cluster in the DR mesh.
package org.galdevo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google_voltpatches.common.net.HostAndPort;

import org.voltcore.utils.Pair;

public interface ProducerDRGateway extends NodeDRGateway {
    /** How the producer starts: fresh, from its logs after a restart, or rejoining a running cluster. */
    enum Mode {
        NEW, RECOVER, REJOIN
    }

    /** Told once a request (e.g. start cursor) was agreed or refused. */
    interface DRProducerResponseHandler {
        void notifyOfResponse(boolean success, String failureCause);
    }

    /** A cluster of the DR mesh: id, creation time, partition count, protocol and its DR nodes. */
    class MeshMemberInfo {
        public final byte m_clusterId;
        public final long m_creationTime;
        public final int m_partitionCount;
        public final int m_protocolVersion;
        public final List<HostAndPort> m_nodes;

        public MeshMemberInfo(byte clusterId, long creationTime, int partitionCount, int protocolVersion,
                List<HostAndPort> nodes) {
            m_clusterId = clusterId;
            m_creationTime = creationTime;
            m_partitionCount = partitionCount;
            m_protocolVersion = protocolVersion;
            m_nodes = nodes;
        }

        public MeshMemberInfo(byte clusterId, long creationTime, List<HostAndPort> nodes) {
            this(clusterId, creationTime, -1, -1, nodes);
        }

        public MeshMemberInfo(MeshMemberInfo other, List<HostAndPort> nodes) {
            this(other.m_clusterId, other.m_creationTime, other.m_partitionCount, other.m_protocolVersion, nodes);
        }

        /** Nodes given as host:port strings. */
        public static MeshMemberInfo createFromHostStrings(byte clusterId, long creationTime, int partitionCount,
                int protocolVersion, List<String> hostStrings) {
            List<HostAndPort> nodes = new ArrayList<>();
            for (String s : hostStrings) {
                nodes.add(HostAndPort.fromString(s));
            }
            return new MeshMemberInfo(clusterId, creationTime, partitionCount, protocolVersion, nodes);
        }

        public byte getClusterId() {
            return m_clusterId;
        }

        @Override
        public String toString() {
            return "cluster " + m_clusterId + " created " + m_creationTime + " partitions " + m_partitionCount
                    + " protocol " + m_protocolVersion + " nodes " + m_nodes;
        }
    }

    void startAndWaitForGlobalAgreement() throws IOException;
    void cacheSnapshotRestoreTruncationPoint(Map<Integer, Long> sequenceNumbers);
    void cacheRejoinStartDRSNs(Map<Integer, Long> sequenceNumbers);
    void completeInitialization();
    void startListening(boolean drProducerEnabled, int listenPort, String portInterface) throws IOException;
    boolean isStarted();
    void logActiveConversations();
    Pair<Byte, List<MeshMemberInfo>> getInitialConversations();
    Map<Long, String> getSignatureToTableNames();
    boolean setDRProtocolVersion(int drVersion);
    void updateCatalog(CatalogContext catalog, int listenPort);
    void deactivateDR(boolean forReset);
    void deactivateDR(byte clusterId);
    void activateDRProducer();
    void startCursor(List<MeshMemberInfo> requestedCursors, int activeProtocolVersion, byte leaderClusterId,
            DRProducerResponseHandler handler);
    void shutdown() throws InterruptedException;
    Map<Byte, DRProducerNodeStats> getNodeDRStats();
    void resumeAllReadersAsync();
    void pauseAllReadersAsync();
    void blockOnSyncSnapshotGeneration(byte forClusterId);
    void dropLocal();
    void elasticChangeUpdatesPartitionCount(int newPartitionCnt);
    void notifyDecommissionPartitions(List<Integer> decommissionPartitions);
    boolean isActive();
    void setActive(boolean active);
    void forceAllBuffersToDisk(boolean nofsync);
    byte getDRClusterId();
}
