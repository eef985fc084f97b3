// Stands in for the host server's cluster settings: the host count, as properties.
package org.galdevo.settings;

import java.util.Properties;

public class ClusterSettings {
    public static final String HOST_COUNT = "org.galdevo.cluster.hostcount";

    private final Properties m_props;

    public ClusterSettings(Properties props) {
        m_props = props;
    }

    public int hostcount() {
        return Integer.parseInt(m_props.getProperty(HOST_COUNT, "1"));
    }

    public Properties asProperties() {
        Properties copy = new Properties();
        copy.putAll(m_props);
        return copy;
    }
}
