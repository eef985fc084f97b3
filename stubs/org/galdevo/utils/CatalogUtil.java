// Stands in for the host server's catalog staging in ZooKeeper: the current catalog under
// /db/catalogbytes and staged catalogs under /db/catalog_staging/<version>, each stored as
// [int version][long txnId][int len][catalog][int len][hash][int len][deployment].
package org.galdevo.utils;

import java.nio.ByteBuffer;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.zk.ZKUtil;

public class CatalogUtil {
    public static final String CATALOG_NODE = "/db/catalogbytes";
    public static final String STAGING_NODE = "/db/catalog_staging";

    public static class CatalogAndDeployment {
        public final int version;
        public final long txnId;
        public final byte[] catalogBytes;
        public final byte[] catalogHash;
        public final byte[] deploymentBytes;

        CatalogAndDeployment(int version, long txnId, byte[] catalogBytes, byte[] catalogHash, byte[] deploymentBytes) {
            this.version = version;
            this.txnId = txnId;
            this.catalogBytes = catalogBytes;
            this.catalogHash = catalogHash;
            this.deploymentBytes = deploymentBytes;
        }

        static CatalogAndDeployment fromBytes(byte[] data) {
            ByteBuffer buf = ByteBuffer.wrap(data);
            return new CatalogAndDeployment(buf.getInt(), buf.getLong(), get(buf), get(buf), get(buf));
        }

        private static byte[] get(ByteBuffer buf) {
            byte[] b = new byte[buf.getInt()];
            buf.get(b);
            return b;
        }
    }

    /** A catalog with its hash and deployment, as it is written to ZooKeeper. */
    public static class SegmentedCatalog {
        final byte[] m_catalogBytes;
        final byte[] m_catalogHash;
        final byte[] m_deploymentBytes;

        private SegmentedCatalog(byte[] catalogBytes, byte[] catalogHash, byte[] deploymentBytes) {
            m_catalogBytes = catalogBytes;
            m_catalogHash = catalogHash;
            m_deploymentBytes = deploymentBytes;
        }

        public static SegmentedCatalog create(byte[] catalogBytes, byte[] catalogHash, byte[] deploymentBytes) {
            return new SegmentedCatalog(catalogBytes, catalogHash, deploymentBytes);
        }

        byte[] toBytes(int version, long txnId) {
            ByteBuffer buf = ByteBuffer.allocate(4 + 8 + 12 + m_catalogBytes.length + m_catalogHash.length + m_deploymentBytes.length);
            buf.putInt(version).putLong(txnId);
            buf.putInt(m_catalogBytes.length).put(m_catalogBytes);
            buf.putInt(m_catalogHash.length).put(m_catalogHash);
            buf.putInt(m_deploymentBytes.length).put(m_deploymentBytes);
            return buf.array();
        }
    }

    public static CatalogAndDeployment getCatalogFromZK(ZooKeeper zk) throws KeeperException, InterruptedException {
        return CatalogAndDeployment.fromBytes(zk.getData(CATALOG_NODE, false, null));
    }

    /**
     * txnId -1: the current catalog's version (0 without one); otherwise the version of the catalog
     * staged for that transaction (-1 if none).
     */
    public static int getZKCatalogVersion(ZooKeeper zk, long txnId) {
        try {
            if (txnId == -1L) {
                return zk.exists(CATALOG_NODE, false) == null ? 0 : getCatalogFromZK(zk).version;
            }
            if (zk.exists(STAGING_NODE, false) != null) {
                for (String child : zk.getChildren(STAGING_NODE, false)) {
                    CatalogAndDeployment cad = getStagingCatalogFromZK(zk, Integer.parseInt(child));
                    if (cad.txnId == txnId) {
                        return cad.version;
                    }
                }
            }
            return -1;
        } catch (KeeperException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static CatalogAndDeployment getStagingCatalogFromZK(ZooKeeper zk, int version)
            throws KeeperException, InterruptedException {
        return CatalogAndDeployment.fromBytes(zk.getData(ZKUtil.joinZKPath(STAGING_NODE, Integer.toString(version)), false, null));
    }

    public static void stageCatalogToZK(ZooKeeper zk, int version, long genId, long txnId, SegmentedCatalog catalog) {
        try {
            ZKUtil.addIfMissing(zk, STAGING_NODE, CreateMode.PERSISTENT, null);
            zk.create(ZKUtil.joinZKPath(STAGING_NODE, Integer.toString(version)), catalog.toBytes(version, txnId),
                    Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Export: the connectors and thread pools of a catalog, and its streams.

    public static org.galdevo.catalog.CatalogMap<org.galdevo.catalog.Connector> getConnectors(org.galdevo.CatalogContext catalogContext) {
        return catalogContext.database.getConnectors();
    }

    public static boolean hasEnabledConnectors(org.galdevo.catalog.CatalogMap<org.galdevo.catalog.Connector> connectors) {
        for (org.galdevo.catalog.Connector c : connectors) {
            if (c.getEnabled() && c.getTableinfo().size() > 0) {
                return true;
            }
        }
        return false;
    }

    public static org.galdevo.catalog.CatalogMap<org.galdevo.catalog.ThreadPool> getThreadPools(org.galdevo.CatalogContext catalogContext) {
        return catalogContext.getCluster().getDeployment().get("deployment").getThreadpools();
    }

    /** The streams of the database (view-only streams left out), by name. */
    public static java.util.NavigableMap<String, org.galdevo.catalog.Table> getAllStreamsExcludingViews(org.galdevo.catalog.Database db) {
        java.util.NavigableMap<String, org.galdevo.catalog.Table> streams = new java.util.TreeMap<>();
        for (org.galdevo.catalog.Table t : db.getTables()) {
            if (org.galdevo.TableType.isStream(t.getTabletype())) {
                streams.put(t.getTypeName(), t);
            }
        }
        return streams;
    }

    /** The trimmed, non-empty parts of a comma-separated list. */
    public static java.util.List<String> splitOnCommas(String list) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (list != null) {
            for (String part : list.split(",")) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }

    public static void dumpConnectors(org.voltcore.logging.VoltLogger log, org.galdevo.catalog.CatalogMap<org.galdevo.catalog.Connector> connectors) {
        for (org.galdevo.catalog.Connector c : connectors) {
            StringBuilder sb = new StringBuilder("Connector ").append(c.getTypeName()).append(c.getEnabled() ? " (enabled)" : " (disabled)").append(", streams:");
            for (org.galdevo.catalog.ConnectorTableInfo ti : c.getTableinfo()) {
                sb.append(' ').append(ti.getTable().getTypeName());
            }
            for (org.galdevo.catalog.ConnectorProperty p : c.getConfig()) {
                sb.append(", ").append(p.getName()).append('=').append(p.getValue());
            }
            log.debug(sb);
        }
    }

    /** The partition column of each partitioned DR'd table: the first column, typed by the signature. */
    public static java.util.Map<String, org.galdevo.catalog.Column> getDRTableNamePartitionColumnMapping(
            org.galdevo.catalog.Database db) {
        java.util.Map<String, org.galdevo.catalog.Column> map = new java.util.HashMap<>();
        for (org.galdevo.catalog.Table t : db.getTables()) {
            if (t.getIsdred() && !t.getIsreplicated()) {
                char c = t.getSignature().isEmpty() ? 'b' : t.getSignature().charAt(0);
                org.galdevo.VoltType type = c == 'i' ? org.galdevo.VoltType.INTEGER
                        : c == 's' ? org.galdevo.VoltType.STRING : org.galdevo.VoltType.BIGINT;
                map.put(t.getTypeName(), new org.galdevo.catalog.Column(0, type.getValue()));
            }
        }
        return map;
    }
}
