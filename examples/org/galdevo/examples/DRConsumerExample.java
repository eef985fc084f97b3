package org.galdevo.examples;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.CommandLogImpl;
import org.galdevo.ElasticHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.StatsSelector;
import org.galdevo.TheHashinator;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.dr2.ConsumerDRGatewayImpl;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.settings.ClusterSettings;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.InstanceId;
import org.voltcore.zk.EmbeddedZooKeeper;
import org.voltcore.zk.ZKUtil;

/**
 * D3/D4: plays the host's part of a DR consumer (replica) node: cluster CLUSTER_ID with
 * PARTITIONS partitions and the DR'd table "votes", consuming from the producer at
 * 127.0.0.1:PORT. Usage: CLUSTER_ID PORT PARTITIONS [SECONDS]
 * It runs the consumer until the stream has been quiet for a while (or SECONDS passed), then
 * prints each sync snapshot table load and each binary log the engine applied, the consumer's
 * tables and its statistics rows.
 */
public class DRConsumerExample {
    /** The consumer node: ZooKeeper, messenger, catalog, client interface and the DR consumer. */
    public static class Node implements AutoCloseable {
        public final EmbeddedZooKeeper zk;
        public final RealGaldeVo host;
        public final ExecutionEngine engine = new ExecutionEngine();
        public final ClientInterface ci;
        public final ConsumerDRGatewayImpl consumer;

        public Node(byte clusterId, String producer, int partitions) throws Exception {
            this(clusterId, producer, partitions, new EmbeddedZooKeeper());
            m_ownsZk = true;
        }

        private boolean m_ownsZk;

        /**
         * A node on the given coordination service (a test runs both clusters' nodes in one
         * process, where the host singleton is the last node made: they share its services).
         */
        public Node(byte clusterId, String producer, int partitions, EmbeddedZooKeeper zk) throws Exception {
            this.zk = zk;
            ZKUtil.addIfMissing(zk.getZK(), "/db/dr_consumer_partition_migration", CreateMode.PERSISTENT, null);
            Table votes = new Table("votes", false, true, "is");
            Cluster cluster = new Cluster(DrRoleType.REPLICA.value(), clusterId, false, new Database(Arrays.asList(votes)));
            cluster.setDrConsumer(true, producer);
            host = new RealGaldeVo(1, new CatalogContext(cluster, new DeploymentType(new ClusterType(0))));
            HostMessenger hm = new HostMessenger(zk.getZK(), 0, new InstanceId(0, System.currentTimeMillis()));
            host.setHostMessenger(hm);
            // command logging synchronous: what is applied is durable at once (the log is not started)
            java.io.File cl = java.nio.file.Files.createTempDirectory("consumer_cl").toFile();
            host.setCommandLog(new CommandLogImpl(true, 10, 1000, cl.getPath(), cl.getPath()));
            ci = new ClientInterface(0, engine, new ClusterSettings(new Properties()));
            host.setClientInterface(ci);
            // host 0 leads every partition and the MP initiator
            for (int p = 0; p < partitions; p++) {
                host.getCartographer().addSite(0, p, CoreUtils.getHSIdFromHostAndSite(0, p));
            }
            host.getCartographer().addSite(0, 16383, CoreUtils.getHSIdFromHostAndSite(0, 16383));
            TheHashinator.updateHashinator(new ElasticHashinator(partitions).getConfigBytes());
            GaldeVo.setInstance(host);
            int drPort;
            try (ServerSocket s = new ServerSocket(0)) {
                drPort = s.getLocalPort();
            }
            consumer = new ConsumerDRGatewayImpl(ci, host.getCartographer(), hm, clusterId, (byte) -1, "127.0.0.1", drPort);
            host.setConsumerDRGateway(consumer);
        }

        /** As the host starts the consumer: this host leads the MP partition, then a fresh start. */
        public void start() {
            consumer.setInitialConversationMembership((byte) -1, new ArrayList<>());
            consumer.getDRConsumerMpCoordinator().becomeLeader(MpInitiator.MP_INIT_PID);
            consumer.initialize(StartAction.CREATE, false);
        }

        /** Each binary log the engine applied, in order. */
        public List<String> applied() {
            return ci.getAppliedBinaryLogs();
        }

        public VoltTable stats(StatsSelector selector) {
            return host.getStatsAgent().getStatsAggregate(selector, false, System.currentTimeMillis());
        }

        @Override
        public void close() throws Exception {
            consumer.shutdown(false, true);
            if (m_ownsZk) {
                zk.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    static void run(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: CLUSTER_ID PORT PARTITIONS [SECONDS]");
            System.exit(1);
        }
        byte clusterId = Byte.parseByte(args[0]);
        String producer = "127.0.0.1:" + Integer.parseInt(args[1]);
        int partitions = Integer.parseInt(args[2]);
        long deadline = System.currentTimeMillis() + 1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 60);
        try (Node node = new Node(clusterId, producer, partitions)) {
            node.start();
            System.out.println("Consumer cluster " + clusterId + " replicating from " + producer);
            // until nothing new was applied for 3 seconds after the first apply, or the deadline
            int seen = 0;
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() < deadline
                    && (seen == 0 || System.currentTimeMillis() - quietSince < 3000)) {
                Thread.sleep(100);
                if (node.applied().size() != seen) {
                    seen = node.applied().size();
                    quietSince = System.currentTimeMillis();
                }
            }
            for (String load : node.ci.getLoadedTables()) {
                System.out.println("loaded sync snapshot table " + load);
            }
            for (String apply : node.applied()) {
                System.out.println("applied " + apply);
            }
            for (Map.Entry<String, Map<Integer, List<byte[]>>> table : node.engine.getDRTables().entrySet()) {
                for (Map.Entry<Integer, List<byte[]>> part : table.getValue().entrySet()) {
                    List<String> rows = new ArrayList<>();
                    for (byte[] row : part.getValue()) {
                        rows.add(new String(row, StandardCharsets.UTF_8));
                    }
                    System.out.println("table " + table.getKey() + " P" + part.getKey() + ": " + rows);
                }
            }
            for (StatsSelector selector : new StatsSelector[] { StatsSelector.DRCONSUMERPARTITION,
                    StatsSelector.DRCONSUMERNODE, StatsSelector.DRCONSUMERCLUSTER }) {
                VoltTable t = node.stats(selector);
                System.out.println(selector + ":");
                while (t != null && t.advanceRow()) {
                    StringBuilder sb = new StringBuilder("  ");
                    for (int c = 0; c < t.getColumnCount(); c++) {
                        sb.append(t.getColumnName(c)).append('=').append(t.get(c)).append(' ');
                    }
                    System.out.println(sb);
                }
            }
        }
    }
}
