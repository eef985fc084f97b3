// Stands in for the host server's catalog cluster entry.
package org.galdevo.catalog;

public class Cluster {
    private final String m_drrole;
    private final CatalogMap<Deployment> m_deployment = new CatalogMap<>("deployment", new Deployment(new Systemsettings(2, 50)));

    public Cluster(String drrole) {
        m_drrole = drrole;
    }

    /** The DR role, as DrRoleType.value() spells it. */
    public String getDrrole() {
        return m_drrole;
    }

    /** The deployment, with the default elastic settings (2 MB/s, 50 ms). */
    public CatalogMap<Deployment> getDeployment() {
        return m_deployment;
    }
}
