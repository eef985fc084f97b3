// Stands in for the host server's compiled catalog and deployment: the cluster, its database and
// that database's tables by name.
package org.galdevo;

import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.DeploymentType;

public class CatalogContext {
    private final Cluster m_cluster;
    private final DeploymentType m_deployment;
    public final Catalog catalog;
    public final Cluster cluster;
    public Database database;
    public final CatalogMap<Table> tables = new CatalogMap<>();
    /** The catalog generation: each catalog update makes a new one. */
    public long m_genId;
    /** The catalog version: each catalog update counts it up. */
    public int catalogVersion;
    private NodeSettings m_nodeSettings;

    /** This node's settings (null when the host gives none). */
    public NodeSettings getNodeSettings() {
        return m_nodeSettings;
    }

    public void setNodeSettings(NodeSettings nodeSettings) {
        m_nodeSettings = nodeSettings;
    }

    /** Stands in for the host's node settings: the sites this node runs. */
    public static class NodeSettings {
        private final int m_localActiveSitesCount;

        public NodeSettings(int localActiveSitesCount) {
            m_localActiveSitesCount = localActiveSitesCount;
        }

        public int getLocalActiveSitesCount() {
            return m_localActiveSitesCount;
        }
    }

    public CatalogContext(Cluster cluster, DeploymentType deployment) {
        m_cluster = cluster;
        m_deployment = deployment;
        catalog = new Catalog(cluster);
        this.cluster = cluster;
        database = cluster.getDatabases().get("database");
        for (Table table : database.getTables()) {
            tables.add(table.getTypeName(), table);
        }
    }

    public Cluster getCluster() {
        return m_cluster;
    }

    public DeploymentType getDeployment() {
        return m_deployment;
    }

    /** The CRC of the catalog's DR commands. */
    public long getCatalogCRC() {
        return org.galdevo.catalog.DRCatalogDiffEngine.serializeCatalogCommandsForDr(catalog, 0).crc;
    }
}
