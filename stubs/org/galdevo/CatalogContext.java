// Stands in for the host server's compiled catalog and deployment.
package org.galdevo;

import java.util.ArrayList;

import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Database;
import org.galdevo.compiler.deploymentfile.DeploymentType;

public class CatalogContext {
    private final Cluster m_cluster;
    private final DeploymentType m_deployment;
    public final Catalog catalog;
    public Database database = new Database(new ArrayList<>());

    public CatalogContext(Cluster cluster, DeploymentType deployment) {
        m_cluster = cluster;
        m_deployment = deployment;
        catalog = new Catalog(cluster);
    }

    public Cluster getCluster() {
        return m_cluster;
    }

    public DeploymentType getDeployment() {
        return m_deployment;
    }
}
