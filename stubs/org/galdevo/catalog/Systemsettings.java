// Stands in for the host server's catalog system settings: elastic throughput (MB/s) and duration (ms).
package org.galdevo.catalog;

public class Systemsettings {
    private final int m_elasticthroughput;
    private final int m_elasticduration;

    public Systemsettings(int elasticthroughput, int elasticduration) {
        m_elasticthroughput = elasticthroughput;
        m_elasticduration = elasticduration;
    }

    public int getElasticthroughput() {
        return m_elasticthroughput;
    }

    public int getElasticduration() {
        return m_elasticduration;
    }
}
