/*
 * Answers the DR consumer's questions about the local cluster mostly by reading the GaldeVo
 * singleton's catalog context, host messenger and mode on each call, so the answers track catalog
 * and membership changes. The constructor builds the SSL context at once, so the catalog context
 * must already be readable when the adapter is created. The partition count is loaded lazily and
 * kept until resetPartitionCount() clears it. updateConfiguredSslContext() must be called again
 * after the DR consumer catalog settings change, because getConfiguredSslContext() only returns
 * the stored result.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.net.HostAndPort;

import io.netty.handler.ssl.SslContext;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.network.CipherExecutor;
import org.voltcore.utils.InstanceId;
import org.voltcore.utils.ssl.SSLConfiguration;
import org.galdevo.OperationMode;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.Catalog;
import org.galdevo.catalog.DRCatalogCommands;
import org.galdevo.catalog.DRCatalogDiffEngine;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.utils.MiscUtils;

/**
 * Gives the DR consumer the local cluster's identity, topology, catalog settings and SSL setup.
 * Most getters read the live GaldeVo instance on every call; only the partition count and the SSL
 * context are held here.
 */
public interface DRConsumerClusterAdapter {
    String getVersionString();
    InstanceId getInstanceId();
    long getClusterCreateTime();
    int getHostId();
    long getCatalogCRC();
    ZooKeeper getZK();
    int getLiveHostCount();
    int getPartitionCount();
    void resetPartitionCount();
    void onSyncSnapshotCompletion();
    DRCatalogCommands getLocalCatalogCommands();
    boolean isConsumerConnectionEnabled();
    List<HostAndPort> getConfiguredProducerHosts();
    SslContext getConfiguredSslContext();
    void updateConfiguredSslContext();
    boolean isActiveActive();
    boolean isPaused();
    String getDRInterface();
    int getDRPort();

    class DRConsumerClusterAdapterImpl implements DRConsumerClusterAdapter {
        private final String m_drInterface;
        private final int m_drPort;
        /**
         * -1 means not yet loaded; any other value is the cached count from the cartographer.
         */
        private int m_partitionCount = -1;
        /**
         * Set only by updateConfiguredSslContext(); null whenever the consumer connection is
         * disabled or no SSL property file is configured.
         */
        private SslContext m_sslContext = null;

        public DRConsumerClusterAdapterImpl(String drInterface, int drPort) {
            m_drInterface = drInterface;
            m_drPort = drPort;
            // Reads the current catalog, so construction fails with IllegalArgumentException if
            // the configured SSL property or trust store file is unreadable.
            updateConfiguredSslContext();
        }

        @Override
        public String getVersionString() {
            return GaldeVo.instance().getVersionString();
        }

        @Override
        public InstanceId getInstanceId() {
            return GaldeVo.instance().getHostMessenger().getInstanceId();
        }

        @Override
        public long getClusterCreateTime() {
            return GaldeVo.instance().getClusterCreateTime();
        }

        @Override
        public int getHostId() {
            return GaldeVo.instance().getHostMessenger().getHostId();
        }

        @Override
        public long getCatalogCRC() {
            return GaldeVo.instance().getCatalogContext().getCatalogCRC();
        }

        @Override
        public ZooKeeper getZK() {
            return GaldeVo.instance().getHostMessenger().getZK();
        }

        @Override
        public int getLiveHostCount() {
            // Size of the current live host set, so the value changes as hosts join or leave.
            Set<Integer> liveHosts = GaldeVo.instance().getHostMessenger().getLiveHostIds();
            return liveHosts.size();
        }

        @Override
        public int getPartitionCount() {
            // Cached until resetPartitionCount() is called
            if (m_partitionCount == -1) {
                // Reached on the first call after construction or after resetPartitionCount().
                m_partitionCount = GaldeVo.instance().getCartographer().getPartitionCount();
            }
            return m_partitionCount;
        }

        @Override
        public void resetPartitionCount() {
            // The next getPartitionCount() call re-reads the count from the cartographer.
            m_partitionCount = -1;
        }

        @Override
        public void onSyncSnapshotCompletion() {
            GaldeVo.instance().onSyncSnapshotCompletion();
        }

        @Override
        public DRCatalogCommands getLocalCatalogCommands() {
            Catalog catalog = GaldeVo.instance().getCatalogContext().catalog;
            // Serializes the live catalog on every call; nothing is cached here.
            return DRCatalogDiffEngine.serializeCatalogCommandsForDr(catalog, 8);
        }

        @Override
        public boolean isConsumerConnectionEnabled() {
            return GaldeVo.instance().getCatalogContext().cluster.getDrconsumerenabled();
        }

        @Override
        public List<HostAndPort> getConfiguredProducerHosts() {
            // The drmasterhost string is reparsed on each call, so a catalog update is seen
            // immediately.
            return getProducerHostsList(GaldeVo.instance().getCatalogContext().cluster.getDrmasterhost());
        }

        @Override
        public SslContext getConfiguredSslContext() {
            return m_sslContext;
        }

        @Override
        public void updateConfiguredSslContext() {
            // Cleared first so that every early return or thrown exception leaves no context
            // rather than a stale one.
            m_sslContext = null;
            if (!isConsumerConnectionEnabled()) {
                // With the consumer disabled, the client cipher executor is stopped and no context
                // is built.
                CipherExecutor.CLIENT.shutdown();
                return;
            }

            String sslPropertyFile = GaldeVo.instance().getCatalogContext().cluster.getDrconsumersslpropertyfile();
            // no SSL properties
            if (sslPropertyFile == null) {
                // A null property file path means plain connections, handled the same as a
                // disabled consumer.
                CipherExecutor.CLIENT.shutdown();
                return;
            }

            String trustStore = null;
            String trustStorePassword = null;

            // A blank path skips the file reads, so trustStore and trustStorePassword stay null
            // and an SSL context is still built below without an explicit trust store.
            if (!sslPropertyFile.trim().isEmpty()) {
                File propFD = new File(sslPropertyFile);
                if (!(propFD.exists() && propFD.isFile() && propFD.canRead())) {
                    throw new IllegalArgumentException("DR connection SSL properties file " + sslPropertyFile +
                            " is not a read accessible file");
                }

                Properties props = new Properties();
                try (FileReader fr = new FileReader(propFD)) {
                    props.load(fr);
                } catch (IOException e) {
                    throw new IllegalArgumentException(
                            "Failed to read DR connection SSL properties file " + sslPropertyFile, e);
                }

                trustStore = props.getProperty("trustStore");
                trustStorePassword = props.getProperty("trustStorePassword");

                // A missing or blank trustStore property becomes File(""), which does not exist,
                // so a properties file holding only trustStorePassword throws with "null" in the
                // message.
                File tsFD = new File(trustStore == null || trustStore.trim().isEmpty() ? "" : trustStore);
                if (!(tsFD.exists() && tsFD.isFile() && tsFD.canRead())) {
                    throw new IllegalArgumentException("DR connection SSL trust store " + trustStore +
                            " is not a read accessible file");
                }
            }

            // The executor is started before the context is created, reaching here for either a
            // blank path or a readable trust store.
            CipherExecutor.CLIENT.startup();
            m_sslContext = SSLConfiguration.createClientSslContext(
                    new SSLConfiguration.SslConfig(null, null, trustStore, trustStorePassword));
        }

        /**
         * Splits on commas and trims each entry, passing 5555 as the port argument: "a:21000, b"
         * gives entries for a:21000 and for b with 5555. A blank string gives an empty list.
         */
        static List<HostAndPort> getProducerHostsList(String producerHosts) {
            List<HostAndPort> retList = new ArrayList<>();
            if (producerHosts.trim().isEmpty()) {
                return retList;
            }
            String[] hosts = producerHosts.split(",");
            for (String host : hosts) {
                retList.add(MiscUtils.getHostAndPortFromHostnameColonPort(host.trim(), 5555));
            }
            return retList;
        }

        @Override
        public boolean isActiveActive() {
            // Active-active only when the catalog DR role equals the XDCR role value.
            return DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole());
        }

        @Override
        public boolean isPaused() {
            // Only PAUSED counts; every other mode reports false.
            return GaldeVo.instance().getMode() == OperationMode.PAUSED;
        }

        @Override
        public String getDRInterface() {
            return m_drInterface;
        }

        @Override
        public int getDRPort() {
            return m_drPort;
        }
    }
}
