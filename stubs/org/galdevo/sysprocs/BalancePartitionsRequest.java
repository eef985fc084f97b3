// Stands in for the host server's @BalancePartitions request: ranges to move, as JSON
// {"partitionPairs":[{"srcPartition":..,"destPartition":..,"rangeStart":..,"rangeEnd":..}]}.
package org.galdevo.sysprocs;

import java.util.ArrayList;
import java.util.List;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;

public class BalancePartitionsRequest {
    public static class PartitionPair {
        public final int srcPartition;
        public final int destPartition;
        public final int rangeStart;
        public final int rangeEnd;

        public PartitionPair(int srcPartition, int destPartition, int rangeStart, int rangeEnd) {
            this.srcPartition = srcPartition;
            this.destPartition = destPartition;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }
    }

    public final List<PartitionPair> partitionPairs;

    public BalancePartitionsRequest(List<PartitionPair> partitionPairs) {
        this.partitionPairs = partitionPairs;
    }

    public BalancePartitionsRequest(JSONObject json) throws JSONException {
        partitionPairs = new ArrayList<>();
        JSONArray pairs = json.getJSONArray("partitionPairs");
        for (int i = 0; i < pairs.length(); i++) {
            JSONObject p = pairs.getJSONObject(i);
            partitionPairs.add(new PartitionPair(p.getInt("srcPartition"), p.getInt("destPartition"),
                    p.getInt("rangeStart"), p.getInt("rangeEnd")));
        }
    }

    public String toJSONString() {
        JSONStringer js = new JSONStringer();
        js.object().key("partitionPairs").array();
        for (PartitionPair p : partitionPairs) {
            js.object().key("srcPartition").value(p.srcPartition).key("destPartition").value(p.destPartition)
              .key("rangeStart").value(p.rangeStart).key("rangeEnd").value(p.rangeEnd).endObject();
        }
        js.endArray().endObject();
        return js.toString();
    }
}
