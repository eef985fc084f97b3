/*
 * Serves node memory statistics over JMX under type NodeMemory. On each read getStatistics calls
 * prepare, which stores the MEMORY aggregate from the stats agent at the current time in m_stats.
 * It then converts that table to nested lists with tableToList and resets m_stats to null.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

import org.galdevo.StatsAgent;
import org.galdevo.StatsSelector;

public class NodeMemoryStatistics extends VoltMBeanBase implements NodeMemoryStatisticsMBean {

    public static final String NAME = "Statistics";

    public static final String TYPE = "NodeMemory";

    public NodeMemoryStatistics(StatsAgent statsAgent) {
        super(statsAgent, "NodeMemory statistics changed", "Table");
    }

    @Override
    public List<List<Serializable>> getStatistics() {
        // Fetching on every call keeps the results current.
        prepare();
        final List<List<Serializable>> table = tableToList(m_stats);
        m_stats = null;
        return table;
    }

    @Override
    protected void prepare() {
        final long now = System.currentTimeMillis();
        m_stats = m_statsAgent.getStatsAggregate(StatsSelector.MEMORY, false, now);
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
