/*
 * Static DR helpers: one builds a NodeInfo from the DR public hostname and port in JSON metadata,
 * the other a colon-joined trace key.
 */
package org.galdevo.dr2;

import org.voltcore.utils.Pair;
import org.galdevo.VoltZK;
import org.galdevo.pmsg.DRAgent;

public class DRUtils {
    public static DRAgent.NodeInfo buildNodeInfo(String jsonMetadata) throws IllegalArgumentException {
        DRAgent.NodeInfo.Builder nodeinfob = DRAgent.NodeInfo.newBuilder();
        Pair<String, Integer> drInfo = VoltZK.getDRPublicInterfaceAndPortFromMetadata(jsonMetadata);
        nodeinfob.setHostname(drInfo.getFirst());
        nodeinfob.setDrport(drInfo.getSecond());
        return nodeinfob.build();
    }

    public static String binLogTraceID(int fromClusterId, int toClusterId, int partitionId, long seqNum) {
        // For example, clusters 1 and 2, partition 3 and sequence 40 give "1:2:3:40".
        return String.format("%d:%d:%d:%d", fromClusterId, toClusterId, partitionId, seqNum);
    }

}
