// Stands in for the host server's cluster topology: which partitions each host holds, with a JSON
// form {"hosts":[{"hostId":h,"partitions":[..]}]}.
package org.galdevo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;

public class AbstractTopology {
    private final Map<Integer, List<Integer>> m_hostPartitions;

    public AbstractTopology(Map<Integer, List<Integer>> hostPartitions) {
        m_hostPartitions = new TreeMap<>(hostPartitions);
    }

    /**
     * Only hostId and the partitions list are read per host, and only these two are written back
     * by topologyToJSON; any other keys in the JSON are dropped by this stub.
     */
    public static AbstractTopology topologyFromJSON(JSONObject json) throws JSONException {
        Map<Integer, List<Integer>> hosts = new TreeMap<>();
        JSONArray array = json.getJSONArray("hosts");
        for (int i = 0; i < array.length(); i++) {
            JSONObject host = array.getJSONObject(i);
            List<Integer> partitions = new ArrayList<>();
            JSONArray ps = host.getJSONArray("partitions");
            for (int j = 0; j < ps.length(); j++) {
                partitions.add(ps.getInt(j));
            }
            hosts.put(host.getInt("hostId"), partitions);
        }
        return new AbstractTopology(hosts);
    }

    public JSONObject topologyToJSON() throws JSONException {
        JSONArray hosts = new JSONArray();
        for (Map.Entry<Integer, List<Integer>> e : m_hostPartitions.entrySet()) {
            hosts.put(new JSONObject().put("hostId", e.getKey()).put("partitions", new JSONArray(e.getValue())));
        }
        return new JSONObject().put("hosts", hosts);
    }

    public List<Integer> getPartitionIdList(int hostId) {
        return m_hostPartitions.getOrDefault(hostId, new ArrayList<>());
    }
}
