// Stands in for the host server's stream snapshot request: streams of source site -> sink HSIds,
// each with the lowest site's sink of the receiving host.
package org.galdevo.sysprocs.saverestore;

import java.util.List;
import java.util.Map;

import com.google_voltpatches.common.collect.Multimap;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;
import org.galdevo.SnapshotTableInfo;

public class StreamSnapshotRequestConfig extends SnapshotRequestConfig {
    public static class Stream {
        public final Multimap<Long, Long> streamPairs;
        public final Long lowestSiteSinkHSId;

        public Stream(Multimap<Long, Long> streamPairs, Long lowestSiteSinkHSId) {
            this.streamPairs = streamPairs;
            this.lowestSiteSinkHSId = lowestSiteSinkHSId;
        }
    }

    public final int newPartitionCount;
    public final List<Stream> streams;
    public final boolean shouldTruncate;

    public StreamSnapshotRequestConfig(List<SnapshotTableInfo> tables, int newPartitionCount, List<Stream> streams,
            boolean shouldTruncate) {
        super(tables);
        this.newPartitionCount = newPartitionCount;
        this.streams = streams;
        this.shouldTruncate = shouldTruncate;
    }

    @Override
    public JSONObject toJSON() {
        JSONArray streams = new JSONArray();
        for (Stream s : this.streams) {
            JSONArray pairs = new JSONArray();
            for (Map.Entry<Long, Long> e : s.streamPairs.entries()) {
                pairs.put(new JSONObject().put("source", e.getKey()).put("sink", e.getValue()));
            }
            streams.put(new JSONObject().put("streamPairs", pairs).put("lowestSiteSinkHSId", s.lowestSiteSinkHSId));
        }
        return super.toJSON().put("newPartitionCount", newPartitionCount).put("streams", streams)
                .put("shouldTruncate", shouldTruncate);
    }
}
