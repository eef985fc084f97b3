// Stands in for the host server's snapshot digest extras: the consumer DR trackers in a digest.
package org.galdevo;

import java.util.Map;

import org.json_voltpatches.JSONObject;

public class ExtensibleSnapshotDigestData {
    public static JSONObject serializeSiteConsumerDrIdTrackersToJSON(
            Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> trackers) {
        return new JSONObject().put("drConsumerTrackers", DRConsumerDrIdTracker.toJSON(trackers));
    }
}
