// Stands in for the host server's statistics source: a column schema (TIMESTAMP, HOST_ID, HOSTNAME,
// then the subclass's columns) and one row per key that the subclass's iterator yields.
package org.galdevo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class StatsSource {
    protected final Map<String, Integer> columnNameToIndex = new HashMap<>();
    private final ArrayList<VoltTable.ColumnInfo> m_columns = new ArrayList<>();
    private long m_now;

    public StatsSource() {
        populateColumnSchema(m_columns);
        for (int i = 0; i < m_columns.size(); i++) {
            columnNameToIndex.put(m_columns.get(i).name, i);
        }
    }

    protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
        columns.add(new VoltTable.ColumnInfo("TIMESTAMP", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("HOST_ID", VoltType.INTEGER));
        columns.add(new VoltTable.ColumnInfo("HOSTNAME", VoltType.STRING));
    }

    protected abstract Iterator<Object> getStatsRowKeyIterator(boolean interval);

    protected void updateStatsRow(Object rowKey, Object[] rowValues) {
        rowValues[columnNameToIndex.get("TIMESTAMP")] = m_now;
        // In this stub HOST_ID is always 0 and HOSTNAME is the loopback name, while the host
        // server's stats source reports the real host's id and host name.
        rowValues[columnNameToIndex.get("HOST_ID")] = 0;
        rowValues[columnNameToIndex.get("HOSTNAME")] = InetAddress.getLoopbackAddress().getHostName();
    }

    public VoltTable.ColumnInfo[] getColumnSchema() {
        return m_columns.toArray(new VoltTable.ColumnInfo[0]);
    }

    public List<Object[]> getStatsRows(boolean interval, long now) {
        m_now = now;
        List<Object[]> rows = new ArrayList<>();
        for (Iterator<Object> keys = getStatsRowKeyIterator(interval); keys.hasNext();) {
            Object[] row = new Object[m_columns.size()];
            updateStatsRow(keys.next(), row);
            rows.add(row);
        }
        return rows;
    }
}
