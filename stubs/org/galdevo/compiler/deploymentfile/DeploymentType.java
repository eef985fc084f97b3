// Stands in for the host server's deployment file root.
package org.galdevo.compiler.deploymentfile;

public class DeploymentType {
    private final ClusterType m_cluster;

    public DeploymentType(ClusterType cluster) {
        m_cluster = cluster;
    }

    public ClusterType getCluster() {
        return m_cluster;
    }
}
