// Stands in for the host server's cluster instance id: the coordinator's host id and start time.
package org.voltcore.utils;

import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;

public class InstanceId {
    private final int m_coord;
    private final long m_timestamp;

    public InstanceId(int coord, long timestamp) {
        m_coord = coord;
        m_timestamp = timestamp;
    }

    public InstanceId(JSONObject obj) throws JSONException {
        this(obj.getInt("coord"), obj.getLong("timestamp"));
    }

    public long getTimestamp() { return m_timestamp; }

    public JSONObject serializeToJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("coord", m_coord);
        obj.put("timestamp", m_timestamp);
        return obj;
    }

    @Override
    public String toString() {
        // No equals or hashCode here, so two ids with the same fields compare unequal, unlike the
        // host server's.
        return m_coord + ":" + m_timestamp;
    }
}
