// Stands in for the host server's catalog deployment entry.
package org.galdevo.catalog;

/**
 * Holds the system settings and an empty thread-pool map.
 */
public class Deployment {
    private final CatalogMap<Systemsettings> m_systemsettings;

    public Deployment(Systemsettings settings) {
        m_systemsettings = new CatalogMap<>("systemsettings", settings);
    }

    public CatalogMap<Systemsettings> getSystemsettings() {
        return m_systemsettings;
    }

    private final CatalogMap<ThreadPool> m_threadpools = new CatalogMap<>();

    public CatalogMap<ThreadPool> getThreadpools() {
        return m_threadpools;
    }
}
