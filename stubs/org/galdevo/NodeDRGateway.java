// Stands in for the host server's node-level DR gateway: the node's producer as the consumer side
// sees it (none when DR is off).
package org.galdevo;

import java.util.List;

import org.galdevo.ProducerDRGateway.DRProducerResponseHandler;
import org.galdevo.ProducerDRGateway.MeshMemberInfo;

public interface NodeDRGateway {
    void deactivateDR(boolean forReset);
    void pauseAllReadersAsync();
    void resumeAllReadersAsync();
    boolean setDRProtocolVersion(int drVersion);
    void startCursor(List<MeshMemberInfo> requestedCursors, int activeProtocolVersion, byte leaderClusterId,
            DRProducerResponseHandler handler);
}
