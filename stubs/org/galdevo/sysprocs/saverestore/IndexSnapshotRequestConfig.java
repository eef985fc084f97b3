// Stands in for the host server's index snapshot request: per source partition, the hash ranges
// (start -> inclusive end) whose index is to be built.
package org.galdevo.sysprocs.saverestore;

import java.util.List;
import java.util.Map;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;
import org.galdevo.SnapshotTableInfo;

public class IndexSnapshotRequestConfig extends SnapshotRequestConfig {
    public static class PartitionRanges {
        public final int partitionId;
        public final Map<Integer, Integer> ranges;

        public PartitionRanges(int partitionId, Map<Integer, Integer> ranges) {
            this.partitionId = partitionId;
            this.ranges = ranges;
        }
    }

    public final List<PartitionRanges> partitionRanges;

    public IndexSnapshotRequestConfig(List<SnapshotTableInfo> tables, List<PartitionRanges> partitionRanges) {
        super(tables);
        this.partitionRanges = partitionRanges;
    }

    @Override
    public JSONObject toJSON() {
        JSONArray ranges = new JSONArray();
        for (PartitionRanges pr : partitionRanges) {
            JSONObject r = new JSONObject();
            pr.ranges.forEach((start, end) -> r.put(Integer.toString(start), end));
            ranges.put(new JSONObject().put("partitionId", pr.partitionId).put("ranges", r));
        }
        return super.toJSON().put("partitionRanges", ranges);
    }
}
