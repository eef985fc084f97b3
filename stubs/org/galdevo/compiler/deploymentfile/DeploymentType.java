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

    private SslType m_ssl;
    private AvroType m_avro;

    /** Null when the deployment has no ssl element. */
    public SslType getSsl() { return m_ssl; }

    public void setSsl(SslType ssl) { m_ssl = ssl; }

    /** Null when the deployment has no avro element. */
    public AvroType getAvro() { return m_avro; }

    public void setAvro(AvroType avro) { m_avro = avro; }
}
