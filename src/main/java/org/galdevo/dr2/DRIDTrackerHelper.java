package org.galdevo.dr2;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

import org.galdevo.DRConsumerDrIdTracker.DRSiteDrIdTracker;

/**
 * Byte forms of the site tracker tasks: the filter of a JAVA_GET_DRID_TRACKER request (int
 * producer cluster id, -1 for all clusters; int count and the producer partition ids, none meaning
 * every partition), and the trackers of SET_MERGED_DRID_TRACKER laid out as DRSiteTrackers writes
 * them (cluster count; per cluster its id, partition count, per partition its id and tracker).
 */
public class DRIDTrackerHelper {

    public static int serializeTrackerFilterSize(int clusterId, Set<Integer> producerPartitionIds) {
        return 4 + 4 + 4 * producerPartitionIds.size();
    }

    public static void serializeTrackerFilter(ByteBuffer buf, int clusterId, Set<Integer> producerPartitionIds) {
        buf.putInt(clusterId);
        buf.putInt(producerPartitionIds.size());
        for (int pid : producerPartitionIds) {
            buf.putInt(pid);
        }
    }

    public static byte[] clusterTrackersToBytes(Map<Integer, Map<Integer, DRSiteDrIdTracker>> trackers) throws IOException {
        ByteBuf buf = Unpooled.buffer();
        buf.writeInt(trackers.size());
        for (Map.Entry<Integer, Map<Integer, DRSiteDrIdTracker>> cluster : trackers.entrySet()) {
            buf.writeInt(cluster.getKey());
            buf.writeInt(cluster.getValue().size());
            for (Map.Entry<Integer, DRSiteDrIdTracker> e : cluster.getValue().entrySet()) {
                buf.writeInt(e.getKey());
                e.getValue().serialize(buf);
            }
        }
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }
}
