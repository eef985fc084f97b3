// Example for jobs X1-X4: plays the host's part for a small cluster whose hosts all run in this
// process against one embedded ZooKeeper (each host: its messenger, client interface and elastic
// coordinator; one in-memory engine holds the cluster's partitioned table KV and the replicated REF).
// It loads ROWS keys into KV, then
//   join:   a new host joins (ElasticJoinNodeCoordinator with a site stand-in per new partition);
//           while it runs a second operation is tried and refused;
//   remove: the last host is removed and, once the coordinator is done, let go.
// It prints the operation state from ZooKeeper as it moves (the join messages and each
// @BalancePartitions range come in the log), and at the end the rows per partition, checked
// against the final hashinator.
//   ElasticExample join|remove HOSTS SITESPERHOST ROWS
package org.galdevo.examples;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json_voltpatches.JSONObject;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ElasticHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StatsSelector;
import org.galdevo.TheHashinator;
import org.galdevo.VoltZK;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.elastic.BalancePartitionsStatistics;
import org.galdevo.elastic.ElasticCoordinator;
import org.galdevo.elastic.ElasticJoinNodeCoordinator;
import org.galdevo.elastic.ElasticRemoveNodeInfo;
import org.galdevo.iv2.Cartographer;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.rejoin.ElasticJoinProducer;
import org.galdevo.settings.ClusterSettings;
import org.voltcore.zk.EmbeddedZooKeeper;

/**
 * Builds a TestCluster, runs either a join or the removal of the last host through the coordinator
 * that leads at the start, and waits until the operation in ZooKeeper reads NONE again. It then
 * checks every row against the final hashinator and exits with 0, or with 1 when checkRows reports
 * a mismatch.
 */
public class ElasticExample {
    /** The hosts of one process. */
    public static class TestCluster {
        /**
         * One embedded ZooKeeper serves every messenger, including the ones join makes later for
         * new hosts.
         */
        public final String zkConnect;
        /**
         * A single engine holds the rows of every partition on every host; join's producers and
         * letGo add and drop partitions in it.
         */
        public final ExecutionEngine engine = new ExecutionEngine();
        /**
         * Maps each host to its partitions and their HSIds; the constructor and join add sites,
         * and letGo removes a whole host.
         */
        public final Cartographer cartographer = new Cartographer();
        public final RealGaldeVo node;
        /**
         * Keyed by host id; host 0's messenger is the one used for ZooKeeper reads and for the
         * node's own messenger.
         */
        public final Map<Integer, HostMessenger> messengers = new TreeMap<>();
        public final Map<Integer, ClientInterface> clientInterfaces = new TreeMap<>();
        /**
         * TreeMap iteration order is ascending host id, which leaderHost and shutdown rely on.
         */
        public final Map<Integer, ElasticCoordinator> coordinators = new TreeMap<>();
        /**
         * One statistics object is shared by every coordinator and is registered as the node's
         * REBALANCE source.
         */
        public final BalancePartitionsStatistics stats = new BalancePartitionsStatistics();
        public final int sitesPerHost;
        /**
         * Volatile so that the watcher thread sees the write made by stopWatching.
         */
        private volatile boolean m_watching = true;

        /** hosts hosts of sitesPerHost partitions each, keys 0..rows-1 loaded. */
        public TestCluster(int hosts, int sitesPerHost, long rows) throws Exception {
            this.sitesPerHost = sitesPerHost;
            File rootDir = Files.createTempDirectory("elastic-root").toFile();
            zkConnect = new EmbeddedZooKeeper().getConnectString();
            CatalogContext context = new CatalogContext(new Cluster(DrRoleType.NONE.value()), new DeploymentType(new ClusterType(0)));
            context.database = new Database(Arrays.asList(new Table("KV", false), new Table("REF", true)));
            node = new RealGaldeVo(hosts, context);
            GaldeVo.setInstance(node);
            node.getStatsAgent().registerStatsSource(StatsSelector.REBALANCE, 0, stats);
            // For example, 3 hosts with 2 sites each give 6 partitions, ids 0..5.
            int partitions = hosts * sitesPerHost;
            // The hashinator is installed before any row goes in, so the engine places the loaded
            // keys by this partition count.
            TheHashinator.updateHashinator(new ElasticHashinator(partitions).getConfigBytes());
            for (int h = 0; h < hosts; h++) {
                HostMessenger messenger = new HostMessenger(h, zkConnect);
                messengers.put(h, messenger);
                for (int s = 0; s < sitesPerHost; s++) {
                    // Each host gets a contiguous block of ids: with 2 sites per host, host 1 site
                    // 1 is partition 3.
                    int pid = h * sitesPerHost + s;
                    engine.addPartition(pid);
                    cartographer.addSite(h, pid, messenger.registerMailbox(m -> { }));
                }
            }
            // The hashinator is built from the current config bytes and places keys 0..rows-1 into
            // their partitions.
            ElasticHashinator current = new ElasticHashinator(TheHashinator.getCurrentConfig().configBytes, false);
            for (long key = 0; key < rows; key++) {
                engine.insert(current, key);
            }
            // The persistent ZooKeeper nodes are made through host 0's connection before any
            // ClientInterface or coordinator exists.
            VoltZK.createPersistentZKNodes(messengers.get(0).getZK());
            node.setHostMessenger(messengers.get(0));
            Properties settings = new Properties();
            settings.setProperty(ClusterSettings.HOST_COUNT, Integer.toString(hosts));
            for (int h = 0; h < hosts; h++) {
                // Every host's settings come from the same Properties, with HOST_COUNT equal to
                // the starting host count; the coordinator gets a getter for them, and main prints
                // hostcount from the leader's copy at the end.
                ClientInterface ci = new ClientInterface(h, engine, new ClusterSettings(settings));
                clientInterfaces.put(h, ci);
                ElasticCoordinator coordinator = new ElasticCoordinator(messengers.get(h), ci, cartographer, stats,
                        rootDir.getPath(), 0, ci::getClusterSettings, true);
                coordinators.put(h, coordinator);
                // All coordinators run against the shared cartographer and stats before the node
                // is given its elastic service.
                coordinator.start();
            }
            // The node's elastic service is always host 0's coordinator, whichever host leads.
            node.setElasticService(coordinators.get(0));
        }

        /**
         * Returns the lowest host id whose coordinator reports leadership, or -1 when none does;
         * leader() then looks up key -1 and gets null.
         */
        public int leaderHost() {
            for (Map.Entry<Integer, ElasticCoordinator> e : coordinators.entrySet()) {
                if (e.getValue().isLeader()) {
                    return e.getKey();
                }
            }
            return -1;
        }

        public ElasticCoordinator leader() {
            return coordinators.get(leaderHost());
        }

        /** The elastic state in ZooKeeper: {"operation":.., "info":..}. */
        public JSONObject elasticState() throws Exception {
            // Decodes the UTF-8 JSON stored at /db/elastic_scale, read through host 0's ZooKeeper
            // handle.
            return new JSONObject(new String(messengers.get(0).getZK().getData("/db/elastic_scale", false, null),
                    StandardCharsets.UTF_8));
        }

        /** Prints operation, state and message each time they change, until stopWatching(). */
        public void watchState() {
            // Polls every 5 ms and prints a line only when the text differs from the last one
            // printed; any exception, such as a missing node or field, ends the thread without
            // output.
            Thread t = new Thread(() -> {
                String last = "";
                while (m_watching) {
                    try {
                        JSONObject state = elasticState();
                        JSONObject info = state.optJSONObject("info");
                        // getString throws when "operation" is absent, which ends the watcher;
                        // info is optional, so the line may be just the operation name.
                        String line = state.getString("operation")
                                + (info == null ? "" : " state=" + info.getString("state") + " message=\"" + info.optString("message") + "\"");
                        if (!line.equals(last)) {
                            System.out.println("ZooKeeper /db/elastic_scale: " + line);
                            last = line;
                        }
                        Thread.sleep(5);
                    } catch (Exception e) {
                        return;
                    }
                }
            }, "state watcher");
            // A daemon thread, so it never keeps the JVM alive after main finishes.
            t.setDaemon(true);
            t.start();
        }

        public void stopWatching() {
            m_watching = false;
        }

        /** Waits until the operation in ZooKeeper is back to NONE. */
        public void awaitOperationDone(long timeoutMs) throws Exception {
            // Rechecks every 10 ms until the deadline; once it is past, the exception carries the
            // current state.
            long end = System.currentTimeMillis() + timeoutMs;
            while (!"NONE".equals(elasticState().getString("operation"))) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("Elastic operation still running: " + elasticState());
                }
                Thread.sleep(10);
            }
        }

        /** A new host joins: its join coordinator registers, gets the topology, starts its sites. */
        public boolean join(int hostId) throws Exception {
            HostMessenger messenger = new HostMessenger(hostId, zkConnect);
            // The messenger is recorded before joining, so letGo and later lookups can find the
            // new host.
            messengers.put(hostId, messenger);
            ElasticJoinNodeCoordinator joiner = new ElasticJoinNodeCoordinator(messenger,
                    Files.createTempDirectory("voltroot").toString(), 0);
            joiner.initialize();
            // The partition ids come from the topology the joiner obtained in initialize, so
            // initialize must run first.
            List<Integer> partitions = joiner.getTopology().getPartitionIdList(hostId);
            System.out.println("Host " + hostId + " got partitions " + partitions + " from the topology");
            Map<Integer, Long> sites = new TreeMap<>();
            for (int pid : partitions) {
                // Each new partition gets a producer on the shared engine, and its HSId goes both
                // to the cartographer and to the joiner's map.
                ElasticJoinProducer site = new ElasticJoinProducer(messenger, engine, pid);
                sites.put(pid, site.getHSId());
                cartographer.addSite(hostId, pid, site.getHSId());
            }
            joiner.setPartitionsToHSIds(sites);
            // The result of startJoin for the node's catalog database is what main prints as
            // "joined".
            return joiner.startJoin(node.getCatalogContext().database);
        }

        /** Lets a removed host go: its partitions must be empty. */
        public void letGo(int hostId) {
            // Drops from the engine every partition the cartographer maps to this host, then
            // removes the host itself, its coordinator and its ZooKeeper handle, in that order.
            for (Map.Entry<Integer, Map.Entry<Integer, Long>> e : cartographer.getHostToPartition2HSIdMap().entries()) {
                if (e.getKey() == hostId) {
                    engine.removePartition(e.getValue().getKey());
                }
            }
            cartographer.removeHost(hostId);
            coordinators.remove(hostId).shutdown();
            try {
                messengers.remove(hostId).getZK().close();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of throwing, so letGo still prints and
                // returns.
                Thread.currentThread().interrupt();
            }
            System.out.println("Host " + hostId + " let go");
        }

        /** Rows per partition; null if a row is lost, doubled or not where the hashinator puts it. */
        public Map<Integer, Integer> checkRows(long rows) {
            // Rebuilt from the current config bytes, so it reflects any change the elastic
            // operation made.
            ElasticHashinator current = new ElasticHashinator(TheHashinator.getCurrentConfig().configBytes, false);
            Map<Integer, Integer> counts = new TreeMap<>();
            Set<Long> seen = new HashSet<>();
            boolean ok = true;
            for (Map.Entry<Integer, List<Long>> e : engine.getRows().entrySet()) {
                counts.put(e.getKey(), e.getValue().size());
                for (long key : e.getValue()) {
                    // seen.add fails on a duplicate key: if key 7 is in partitions 2 and 5, ok
                    // turns false; a key whose hashed partition differs from its holder does the
                    // same.
                    ok &= seen.add(key) && current.getHashedPartitionForParameter(key) == e.getKey();
                }
            }
            // Also catches lost rows: with rows = 1000 but only 999 distinct keys seen, it returns
            // null.
            return ok && seen.size() == rows ? counts : null;
        }

        public void shutdown() {
            // Stopped first so that the watcher leaves its loop at its next check.
            stopWatching();
            // the others first, so that no new leader is elected on the way out
            List<ElasticCoordinator> all = new ArrayList<>(coordinators.values());
            Collections.reverse(all);
            for (ElasticCoordinator c : all) {
                c.shutdown();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Anything other than four arguments with join or remove first prints usage and exits with
        // status 2.
        if (args.length != 4 || !(args[0].equals("join") || args[0].equals("remove"))) {
            System.err.println("Usage: ElasticExample join|remove HOSTS SITESPERHOST ROWS");
            System.exit(2);
        }
        int hosts = Integer.parseInt(args[1]);
        int sitesPerHost = Integer.parseInt(args[2]);
        long rows = Long.parseLong(args[3]);
        TestCluster cluster = new TestCluster(hosts, sitesPerHost, rows);
        System.out.println("Cluster of " + hosts + " hosts, partitions " + cluster.checkRows(rows));
        cluster.watchState();
        // The leader is taken once, before either operation, and both branches call this same
        // coordinator.
        ElasticCoordinator leader = cluster.leader();

        if (args[0].equals("join")) {
            // Lets the refusal thread give up if join returns before the operation JOIN was ever
            // seen in ZooKeeper.
            AtomicBoolean joinReturned = new AtomicBoolean();
            Thread refusal = new Thread(() -> {
                try {
                    while (!"JOIN".equals(cluster.elasticState().getString("operation"))) {
                        if (joinReturned.get()) {
                            System.out.println("The join was not seen running; no removal asked for");
                            return;
                        }
                        Thread.sleep(5);
                    }
                    // It tries to remove host 0 while the join is running; with 3 hosts of 2 sites
                    // the second argument is 6 - 2 = 4.
                    boolean started = leader.startOperation(new ElasticRemoveNodeInfo(Arrays.asList(0), hosts * sitesPerHost - sitesPerHost));
                    System.out.println("A removal asked for during the join: startOperation returned " + started
                            + " (operation running: " + leader.getOperationName() + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            refusal.start();
            // The new host's id is the next one after 0..hosts-1.
            boolean joined = cluster.join(hosts);
            joinReturned.set(true);
            // Waits for the refusal thread, so its output comes before the join result.
            refusal.join();
            System.out.println("Host " + hosts + " joined: " + joined);
        } else {
            int leaving = hosts - 1;
            // It removes the highest host; with 3 hosts of 2 sites, leaving is 2 and the second
            // argument is 2 * 2 = 4.
            boolean started = leader.startOperation(new ElasticRemoveNodeInfo(Arrays.asList(leaving), leaving * sitesPerHost));
            leader.updateOptions(false, 200);
            System.out.println("Removal of host " + leaving + " started: " + started + ", operation " + leader.getOperationName());
        }
        cluster.awaitOperationDone(120_000);
        Thread.sleep(50);
        if (args[0].equals("remove")) {
            // The host is let go only after the operation reads NONE in ZooKeeper, so its
            // partitions are dropped after the coordinators finish.
            cluster.letGo(hosts - 1);
        }
        System.out.println("Host count in the cluster settings: " + cluster.clientInterfaces.get(cluster.leaderHost()).getClusterSettings().hostcount());
        Map<Integer, Integer> counts = cluster.checkRows(rows);
        System.out.println("Rows per partition: " + (counts == null ? "MISMATCH (rows lost, doubled or misplaced)" : counts));
        cluster.shutdown();
        // The exit status is 1 when checkRows found rows lost, doubled or misplaced, and 0
        // otherwise.
        System.exit(counts == null ? 1 : 0);
    }
}
