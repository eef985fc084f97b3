// Stands in for the host server's statistics agent: sources register per selector and site, and an
// aggregate is one table of every registered source's current rows.
package org.galdevo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StatsAgent {
    private final Map<StatsSelector, Map<Integer, List<StatsSource>>> m_sources = new EnumMap<>(StatsSelector.class);

    public synchronized void registerStatsSource(StatsSelector selector, int siteId, StatsSource source) {
        m_sources.computeIfAbsent(selector, s -> new TreeMap<>())
                 .computeIfAbsent(siteId, s -> new ArrayList<>()).add(source);
    }

    /** The rows of every source registered for the selector, or null when there is none. */
    public synchronized VoltTable getStatsAggregate(StatsSelector selector, boolean interval, long now) {
        VoltTable table = null;
        for (List<StatsSource> sources : m_sources.getOrDefault(selector, Map.of()).values()) {
            for (StatsSource source : sources) {
                if (table == null) {
                    table = new VoltTable(source.getColumnSchema());
                }
                for (Object[] row : source.getStatsRows(interval, now)) {
                    table.addRow(row);
                }
            }
        }
        return table;
    }

    public synchronized void registerStatsSource(StatsSelector selector, long siteId, StatsSource source) {
        registerStatsSource(selector, (int) siteId, source);
    }

    /** Removes the source (by equality) registered under the selector and site. */
    public synchronized void deregisterStatsSource(StatsSelector selector, long siteId, StatsSource source) {
        List<StatsSource> sources = m_sources.getOrDefault(selector, Map.of()).get((int) siteId);
        if (sources != null) {
            sources.remove(source);
        }
    }

    /** Removes every source registered under the selector and site. */
    public synchronized void deregisterStatsSourcesFor(StatsSelector selector, long siteId) {
        Map<Integer, List<StatsSource>> sites = m_sources.get(selector);
        if (sites != null) {
            sites.remove((int) siteId);
        }
    }
}
