// Stands in for the host server's catalog export connector (a target): its streams, properties,
// thread pool and whether it is enabled.
package org.galdevo.catalog;

public class Connector {
    private final String m_name;
    private boolean m_enabled = true;
    private String m_threadpoolname = "";
    private final CatalogMap<ConnectorTableInfo> m_tableinfo = new CatalogMap<>();
    private final CatalogMap<ConnectorProperty> m_config = new CatalogMap<>();

    public Connector(String name) {
        m_name = name;
    }

    public String getTypeName() { return m_name; }

    public boolean getEnabled() { return m_enabled; }

    public void setEnabled(boolean enabled) { m_enabled = enabled; }

    public String getThreadpoolname() { return m_threadpoolname; }

    public void setThreadpoolname(String name) { m_threadpoolname = name; }

    public CatalogMap<ConnectorTableInfo> getTableinfo() { return m_tableinfo; }

    public CatalogMap<ConnectorProperty> getConfig() { return m_config; }
}
