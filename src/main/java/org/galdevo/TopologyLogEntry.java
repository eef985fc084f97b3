/*
 * Log entry recording this host's local partitions, the highest transaction seen overall and per
 * partition, and the instance id. One constructor builds it from live values. The other rebuilds
 * it from the JSON that serializePayload writes, so the key names in both must match.
 * updateLastSeenTxnByPartition merges scan results into the per-partition map and raises the
 * overall maximum. toString renders the same JSON as text.
 */
package org.galdevo;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;
import org.voltcore.utils.InstanceId;

public class TopologyLogEntry extends LogEntryImpl {
    public long maxLastSeenTxn;
    public final Set<Integer> localPartitions;
    public final Map<Integer, Long> maxLastSeenTxnByPartition;
    public final InstanceId instanceId;

    public TopologyLogEntry(long maxLastSeenTxn, Set<Integer> localPartitions, InstanceId instanceId) throws IOException {
        super(LogEntryType.TOPOLOGY, 0/*Not a txn log entry and so it is good*/);
        this.maxLastSeenTxn = maxLastSeenTxn;
        this.localPartitions = localPartitions;
        // Starts empty and is filled only through updateLastSeenTxnByPartition.
        this.maxLastSeenTxnByPartition = new HashMap<Integer, Long>();
        this.instanceId = instanceId;
    }

    public TopologyLogEntry(JSONObject jsObj) throws JSONException, IOException {
        super(LogEntryType.TOPOLOGY, 0/*Not a txn log entry and so it is good*/);
        // maxLastSeenTxn marks a valid entry; without it parsing stops with an IOException, and no
        // other field is read.
        if (jsObj.has("maxLastSeenTxn")) {
            maxLastSeenTxn = jsObj.getLong("maxLastSeenTxn");
            maxLastSeenTxnByPartition = new HashMap<Integer, Long>();
            JSONObject mlstbp = jsObj.getJSONObject("maxLastSeenTxnByPartition");
            Iterator<String> it = mlstbp.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Per-partition values are written as decimal strings under string partition keys,
                // so both are converted back here.
                Long val = Long.valueOf(mlstbp.getString(key));
                maxLastSeenTxnByPartition.put(Integer.valueOf(key), val);
            }
            localPartitions = new HashSet<Integer>();
            JSONArray localPartitionsJSON = jsObj.getJSONArray("localPartitions");
            for (int i=0; i<localPartitionsJSON.length(); i++) {
                localPartitions.add(localPartitionsJSON.getInt(i));
            }
            // Entries without an instanceId key get InstanceId(0, 0) rather than failing.
            if (jsObj.has("instanceId")) {
                instanceId = new InstanceId(jsObj.getJSONObject("instanceId"));
            } else {
                instanceId = new InstanceId(0, 0);
            }
        } else {
            throw new IOException("Incorrect topology entry: maxLastSeenTxn is missing");
        }
    }

    public void updateLastSeenTxnByPartition(HashMap<Integer, Long> maxLastScannedTxnByPartition) {
        for (Map.Entry<Integer, Long> e : maxLastScannedTxnByPartition.entrySet()) {
            maxLastSeenTxnByPartition.put(e.getKey(), e.getValue());
            // The overall maximum only grows: with maxLastSeenTxn 100 and input {1:80, 2:120},
            // partitions 1 and 2 are stored and the maximum becomes 120.
            maxLastSeenTxn = Math.max(maxLastSeenTxn, e.getValue().longValue());
        }
    }

    @Override
    byte[] serializePayload() throws IOException {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();

            stringer.key("localPartitions").array();
            for (int p : localPartitions) {
                stringer.value(p);
            }
            stringer.endArray();
            stringer.key("maxLastSeenTxn").value(maxLastSeenTxn);
            stringer.key("maxLastSeenTxnByPartition");
            stringer.object();
            for (Map.Entry<Integer, Long> e : maxLastSeenTxnByPartition.entrySet()) {
                // Values go out as strings, matching the string parse in the JSON constructor.
                stringer.key(e.getKey().toString()).value(Long.toString(e.getValue().longValue()));
            }
            stringer.endObject();
            stringer.key("instanceId").value(instanceId.serializeToJSONObject());

            //Generate a nicely formatted string from the JSONStringer
            stringer.endObject();
            // Re-parsing the compact output allows it to be printed indented by four spaces before
            // UTF-8 encoding.
            JSONObject obj = new JSONObject(stringer.toString());
            return obj.toString(4).getBytes("UTF-8");
        } catch (Exception e) {
            // Any JSON or encoding failure is reported to callers as an IOException.
            throw new IOException(e);
        }

    }

    @Override
    public String toString() {
        try {
            return new String(serializePayload(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // The stack trace is printed and a fixed message is returned, so toString never
            // throws.
            return "Invalid Iv2FaultLogEntry";
        }
    }
}
