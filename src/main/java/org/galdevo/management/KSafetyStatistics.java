/*
 * Serves KSafety statistics over JMX; JMXStatsManager registers it under type KSafety. Every
 * getStatistics call has prepare fetch the KSAFETY aggregate at the current time into m_stats,
 * converts it with tableToList, then clears the field.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

import org.galdevo.StatsAgent;
import org.galdevo.StatsSelector;

public class KSafetyStatistics extends VoltMBeanBase implements KSafetyStatisticsMBean {
    public static final String NAME = "Statistics";

    public static final String TYPE = "KSafety";

    public KSafetyStatistics(StatsAgent statsAgent) {
        super(statsAgent, "KSafety statistics changed", "Table");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected void prepare() {
        final long now = System.currentTimeMillis();
        m_stats = m_statsAgent.getStatsAggregate(StatsSelector.KSAFETY, false, now);
    }

    @Override
    public List<List<Serializable>> getStatistics() {
        // Order matters: tableToList reads m_stats, which only prepare sets here.
        prepare();
        final List<List<Serializable>> table = tableToList(m_stats);
        m_stats = null;
        return table;
    }

}
