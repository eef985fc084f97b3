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

    private ExportType m_export = new ExportType();
    private SecurityType m_security = new SecurityType();
    private TopicsType m_topics;

    public ExportType getExport() { return m_export; }

    public void setExport(ExportType export) { m_export = export; }

    public SecurityType getSecurity() { return m_security; }

    public void setSecurity(SecurityType security) { m_security = security; }

    /** Null when the deployment has no topics element. */
    public TopicsType getTopics() { return m_topics; }

    public void setTopics(TopicsType topics) { m_topics = topics; }
}
