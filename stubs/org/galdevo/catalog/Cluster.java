// Stands in for the host server's catalog cluster entry: DR role, DR cluster id, whether the DR
// producer is enabled, the database and the deployment.
package org.galdevo.catalog;

import java.util.ArrayList;

public class Cluster {
    private final String m_drrole;
    private final int m_drclusterid;
    private final boolean m_drproducerenabled;
    private final CatalogMap<Database> m_databases;
    private final CatalogMap<Deployment> m_deployment = new CatalogMap<>("deployment", new Deployment(new Systemsettings(2, 50)));

    public Cluster(String drrole) {
        this(drrole, 0, false, new Database(new ArrayList<>()));
    }

    public Cluster(String drrole, int drclusterid, boolean drproducerenabled, Database database) {
        m_drrole = drrole;
        m_drclusterid = drclusterid;
        m_drproducerenabled = drproducerenabled;
        m_databases = new CatalogMap<>("database", database);
    }

    /** The DR role, as DrRoleType.value() spells it. */
    public String getDrrole() {
        return m_drrole;
    }

    public int getDrclusterid() {
        return m_drclusterid;
    }

    public boolean getDrproducerenabled() {
        return m_drproducerenabled;
    }

    public CatalogMap<Database> getDatabases() {
        return m_databases;
    }

    /** The deployment, with the default elastic settings (2 MB/s, 50 ms). */
    public CatalogMap<Deployment> getDeployment() {
        return m_deployment;
    }

    private boolean m_drconsumerenabled;
    private String m_drmasterhost = "";
    private String m_drconsumersslpropertyfile = null;

    /** This cluster consumes from the producers at masterHosts ("h[:p],h2..."). */
    public void setDrConsumer(boolean enabled, String masterHosts) {
        m_drconsumerenabled = enabled;
        m_drmasterhost = masterHosts;
    }

    public boolean getDrconsumerenabled() {
        return m_drconsumerenabled;
    }

    public String getDrmasterhost() {
        return m_drmasterhost;
    }

    /** No TLS for DR here: null. */
    public String getDrconsumersslpropertyfile() {
        return m_drconsumersslpropertyfile;
    }
}
