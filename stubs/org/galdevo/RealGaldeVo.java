// Stands in for the host server's running node: cluster size, catalog and statistics agent.
package org.galdevo;

import org.galdevo.catalog.Cluster;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;

public class RealGaldeVo implements GaldeVoInterface {
    public static final String VERSION = "1.0";

    private final int m_hostCount;
    private final CatalogContext m_catalogContext;
    private final StatsAgent m_statsAgent = new StatsAgent();

    /** One host, no replication, k-factor 0. */
    public RealGaldeVo() {
        this(1, new CatalogContext(new Cluster(DrRoleType.NONE.value()), new DeploymentType(new ClusterType(0))));
    }

    public RealGaldeVo(int hostCount, CatalogContext catalogContext) {
        m_hostCount = hostCount;
        m_catalogContext = catalogContext;
    }

    public int getHostCount() {
        return m_hostCount;
    }

    public CatalogContext getCatalogContext() {
        return m_catalogContext;
    }

    @Override
    public StatsAgent getStatsAgent() {
        return m_statsAgent;
    }

    @Override
    public String getVersionString() {
        return VERSION;
    }
}
