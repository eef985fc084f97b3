// Stands in for the host server's DR id trackers: per producer partition, the ranges of DR ids a
// consumer site has applied.
package org.galdevo;

import java.util.Map;

import com.google_voltpatches.common.collect.Range;
import com.google_voltpatches.common.collect.RangeSet;
import com.google_voltpatches.common.collect.TreeRangeSet;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;

public class DRConsumerDrIdTracker {
    public static class DRSiteDrIdTracker {
        private final RangeSet<Long> m_applied = TreeRangeSet.create();

        public DRSiteDrIdTracker() {
        }

        public DRSiteDrIdTracker(DRSiteDrIdTracker other) {
            m_applied.addAll(other.m_applied);
        }

        public void mergeTracker(DRSiteDrIdTracker other) {
            m_applied.addAll(other.m_applied);
        }

        /** The applied ranges as [[start, end], ...]. */
        public JSONArray toJSON() {
            JSONArray ranges = new JSONArray();
            for (Range<Long> r : m_applied.asRanges()) {
                ranges.put(new JSONArray().put(r.lowerEndpoint()).put(r.upperEndpoint()));
            }
            return ranges;
        }
    }

    /** Producer cluster id to producer partition id to tracker, as JSON. */
    public static JSONObject toJSON(Map<Integer, Map<Integer, DRSiteDrIdTracker>> trackers) {
        JSONObject json = new JSONObject();
        for (Map.Entry<Integer, Map<Integer, DRSiteDrIdTracker>> cluster : trackers.entrySet()) {
            JSONObject partitions = new JSONObject();
            for (Map.Entry<Integer, DRSiteDrIdTracker> p : cluster.getValue().entrySet()) {
                partitions.put(Integer.toString(p.getKey()), p.getValue().toJSON());
            }
            json.put(Integer.toString(cluster.getKey()), partitions);
        }
        return json;
    }
}
