// Stands in for the host server's snapshot request body: the tables to save, as JSON.
package org.galdevo.sysprocs.saverestore;

import java.util.List;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;
import org.galdevo.SnapshotTableInfo;

public abstract class SnapshotRequestConfig {
    public final List<SnapshotTableInfo> tables;

    protected SnapshotRequestConfig(List<SnapshotTableInfo> tables) {
        this.tables = tables;
    }

    public JSONObject toJSON() {
        JSONArray names = new JSONArray();
        for (SnapshotTableInfo t : tables) {
            names.put(t.getName());
        }
        return new JSONObject().put("tables", names);
    }
}
