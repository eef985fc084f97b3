/*
 * JMX bean for snapshot status, named Statistics with type Status. getStatistics runs prepare to
 * pull a current SNAPSHOTSTATUS aggregate from the stats agent and converts it to one list per
 * row. It then drops m_stats, so every read reflects the moment of the call.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

import org.galdevo.StatsAgent;
import org.galdevo.StatsSelector;

public class SnapshotStatus extends VoltMBeanBase implements SnapshotStatusMBean {
    public static final String NAME = "Statistics";
    public static final String TYPE = "Status";

    public SnapshotStatus(StatsAgent statsAgent) {
        super(statsAgent, "Snapshot status changed", "Table");
    }

    @Override
    protected void prepare() {
        final long now = System.currentTimeMillis();
        m_stats = m_statsAgent.getStatsAggregate(StatsSelector.SNAPSHOTSTATUS, false, now);
    }

    @Override
    public List<List<Serializable>> getStatistics() {
        prepare();
        final List<List<Serializable>> table = tableToList(m_stats);
        m_stats = null;
        return table;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
