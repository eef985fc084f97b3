/*
 * Serves index statistics over JMX by pulling a new INDEX aggregate on every read. getStatistics
 * relies on prepare to load m_stats, converts it with tableToList and sets m_stats back to null,
 * so each call sees a snapshot taken at that moment.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

import org.galdevo.StatsAgent;
import org.galdevo.StatsSelector;

public class IndexStatistics extends VoltMBeanBase implements IndexStatisticsMBean {

    public static final String NAME = "Statistics";

    public static final String TYPE = "Index";

    public IndexStatistics(StatsAgent statsAgent) {
        super(statsAgent, "Index statistics changed", "Table");
    }

    @Override
    public List<List<Serializable>> getStatistics() {
        prepare();
        final List<List<Serializable>> table = tableToList(m_stats);
        // Dropping the reference leaves no table held between reads.
        m_stats = null;
        return table;
    }

    @Override
    protected void prepare() {
        final long now = System.currentTimeMillis();
        m_stats = m_statsAgent.getStatsAggregate(StatsSelector.INDEX, false, now);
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
