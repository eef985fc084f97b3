// Stands in for the host server's compiled catalog and deployment.
package org.galdevo;

import org.galdevo.catalog.Cluster;
import org.galdevo.compiler.deploymentfile.DeploymentType;

public class CatalogContext {
    private final Cluster m_cluster;
    private final DeploymentType m_deployment;

    public CatalogContext(Cluster cluster, DeploymentType deployment) {
        m_cluster = cluster;
        m_deployment = deployment;
    }

    public Cluster getCluster() {
        return m_cluster;
    }

    public DeploymentType getDeployment() {
        return m_deployment;
    }
}
