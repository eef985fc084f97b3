// Stands in for the host server's snapshot digest extras: the consumer DR trackers in a digest.
package org.galdevo;

import java.util.Map;

import org.json_voltpatches.JSONObject;

public class ExtensibleSnapshotDigestData {
    public static JSONObject serializeSiteConsumerDrIdTrackersToJSON(
            Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> trackers) {
        return new JSONObject().put("drConsumerTrackers", DRConsumerDrIdTracker.toJSON(trackers));
    }

    /** Reads back what serializeSiteConsumerDrIdTrackersToJSON wrote. */
    public static Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> buildConsumerSiteDrIdTrackersFromJSON(
            JSONObject json, boolean resetLastReceivedLogIds) {
        // The resetLastReceivedLogIds argument is never read in this stub, so the flag has no
        // effect here; the host server's version uses it to reset the rebuilt trackers' last
        // received log ids.
        Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> trackers = new java.util.HashMap<>();
        JSONObject clusters = json.getJSONObject("drConsumerTrackers");
        for (String cluster : JSONObject.getNames(clusters) == null ? new String[0] : JSONObject.getNames(clusters)) {
            JSONObject partitions = clusters.getJSONObject(cluster);
            Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> byPartition = new java.util.HashMap<>();
            for (String pid : JSONObject.getNames(partitions) == null ? new String[0] : JSONObject.getNames(partitions)) {
                org.json_voltpatches.JSONArray ranges = partitions.getJSONArray(pid);
                DRConsumerDrIdTracker.DRSiteDrIdTracker t = new DRConsumerDrIdTracker.DRSiteDrIdTracker();
                for (int i = 0; i < ranges.length(); i++) {
                    t.addRange(ranges.getJSONArray(i).getLong(0), ranges.getJSONArray(i).getLong(1));
                }
                byPartition.put(Integer.parseInt(pid), t);
            }
            trackers.put(Integer.parseInt(cluster), byPartition);
        }
        return trackers;
    }
}
