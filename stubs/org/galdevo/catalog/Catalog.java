// Stands in for the host server's catalog root.
package org.galdevo.catalog;

public class Catalog {
    private final CatalogMap<Cluster> m_clusters;

    public Catalog(Cluster cluster) {
        m_clusters = new CatalogMap<>("cluster", cluster);
    }

    public CatalogMap<Cluster> getClusters() {
        return m_clusters;
    }
}
