// Stands in for the host server's snapshot request body: the tables to save and the hidden
// columns filter, as JSON.
package org.galdevo.sysprocs.saverestore;

import java.util.List;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;
import org.galdevo.SnapshotTableInfo;

public class SnapshotRequestConfig {
    public final List<SnapshotTableInfo> tables;
    public final HiddenColumnFilter hiddenColumnFilter;

    protected SnapshotRequestConfig(List<SnapshotTableInfo> tables) {
        this(tables, HiddenColumnFilter.NONE);
    }

    public SnapshotRequestConfig(List<SnapshotTableInfo> tables, HiddenColumnFilter hiddenColumnFilter) {
        this.tables = tables;
        this.hiddenColumnFilter = hiddenColumnFilter;
    }

    public JSONObject toJSON() {
        JSONArray names = new JSONArray();
        for (SnapshotTableInfo t : tables) {
            names.put(t.getName());
        }
        return new JSONObject().put("tables", names).put("hiddenColumns", hiddenColumnFilter.name());
    }
}
