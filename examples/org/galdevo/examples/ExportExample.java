// E1/E2: streams exported to a target, and a restart on the same folders. Plays the host's part:
// a catalog with the streams of the input and a connector LOG to an export client, the node's
// folders under DATAROOT, one host leading PARTITIONS partitions; it makes the export manager,
// initializes it, starts its listeners and polling, then pushes each stream partition's rows in
// one buffer, as the engine would. What it pushed last is kept in DATAROOT/pushed.txt (the part a
// snapshot plays): a later run recovers the export state to it and its rows follow.
//   args: DATAROOT OUTDIR PARTITIONS ROWS_FILE [CLIENT_CLASS]
//   ROWS_FILE lines: STREAM,PARTITION,value,value,...   (values become the stream's columns C1..)
package org.galdevo.examples;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ExportStatsBase;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.SnapshotCompletionMonitor;
import org.galdevo.TableType;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.ConnectorProperty;
import org.galdevo.catalog.ConnectorTableInfo;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.e3.E3ExportManager;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.CSVFileExportClient;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.utils.VoltFile;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.InstanceId;
import org.voltcore.zk.EmbeddedZooKeeper;

public class ExportExample {
    /**
     * The engine's buffer of a stream partition's rows from sequence number first: 28 header
     * bytes, then each row's length and bytes.
     */
    static ByteBuffer rowsBuffer(int partition, long first, long uniqueId, List<String[]> rows) {
        ByteBuffer b = ByteBuffer.allocateDirect(1024 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        b.position(StreamBlock.HEADER_SIZE);
        long seq = first;
        for (String[] values : rows) {
            Object[] row = new Object[6 + values.length];
            row[0] = uniqueId;
            row[1] = System.currentTimeMillis();
            row[2] = seq++;
            row[3] = (long) partition;
            row[4] = (long) partition;
            row[5] = 1L;
            System.arraycopy(values, 0, row, 6, values.length);
            byte[] bytes = ExportRow.encodeRow(row);
            b.putInt(bytes.length).put(bytes);
        }
        b.flip();
        return b;
    }

    public static void main(String[] args) throws Exception {
        run(args);
        System.exit(0);
    }

    /** One run of the node; returns the statistics rows at its end. */
    public static List<ExportStatsBase.ExportStatsRow> run(String... args) throws Exception {
        File root = new File(args[0]);
        String outdir = args[1];
        int partitions = Integer.parseInt(args[2]);
        List<String> lines = Files.readAllLines(new File(args[3]).toPath());
        String clientClass = args.length > 4 ? args[4] : CSVFileExportClient.class.getName();

        // the rows per stream and partition, and the streams' column counts
        Map<String, Map<Integer, List<String[]>>> rows = new LinkedHashMap<>();
        Map<String, Integer> columns = new TreeMap<>();
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            String[] f = line.split(",");
            rows.computeIfAbsent(f[0], s -> new TreeMap<>()).computeIfAbsent(Integer.parseInt(f[1]), p -> new ArrayList<>())
                    .add(java.util.Arrays.copyOfRange(f, 2, f.length));
            columns.merge(f[0], f.length - 2, Math::max);
        }

        // the catalog: the streams and the connector LOG to the client
        DeploymentType deployment = new DeploymentType(new ClusterType(0));
        deployment.getExport().setDefaultpoolsize(2);
        CatalogContext ctx = new CatalogContext(new Cluster(DrRoleType.NONE.value()), deployment);
        ctx.m_genId = 1;
        List<Table> tables = new ArrayList<>();
        Connector log = new Connector("LOG");
        for (Map.Entry<String, Integer> s : columns.entrySet()) {
            Table t = new Table(s.getKey(), false);
            t.setTabletype(TableType.STREAM.get());
            for (int c = 1; c <= s.getValue(); c++) {
                t.getColumnNames().add("C" + c);
            }
            tables.add(t);
            log.getTableinfo().add(t.getTypeName(), new ConnectorTableInfo(t));
        }
        ctx.database = new Database(tables);
        ctx.database.getConnectors().add("LOG", log);
        log.getConfig().add("__EXPORT_TO_TYPE__", new ConnectorProperty("__EXPORT_TO_TYPE__", clientClass));
        log.getConfig().add("outdir", new ConnectorProperty("outdir", outdir));

        // the node: one host leading every partition
        EmbeddedZooKeeper zk = new EmbeddedZooKeeper();
        HostMessenger hm = new HostMessenger(zk.getZK(), 0, new InstanceId(0, System.currentTimeMillis()));
        RealGaldeVo node = new RealGaldeVo(1, ctx);
        node.getConfig().m_galdevoRoot = new VoltFile(root.getPath());
        node.setHostMessenger(hm);
        GaldeVo.setInstance(node);
        Map<Integer, Integer> partitionsToSites = new HashMap<>();
        node.getCartographer().setLocalHostId(0);
        for (int p = 0; p < partitions; p++) {
            node.getCartographer().addSite(0, p, CoreUtils.getHSIdFromHostAndSite(0, p));
            partitionsToSites.put(p, p);
        }

        // what an earlier run pushed (the snapshot's export sequence numbers)
        File pushedFile = new File(root, "pushed.txt");
        Map<String, Long> pushed = new TreeMap<>();
        if (pushedFile.exists()) {
            for (String l : Files.readAllLines(pushedFile.toPath())) {
                String[] f = l.split("=");
                pushed.put(f[0], Long.parseLong(f[1]));
            }
        }

        E3ExportManager em = new E3ExportManager(0, node.getConfig(), ctx, hm);
        GaldeVo.setExportManager(em);
        em.initialize(ctx, partitionsToSites, false);
        if (!pushed.isEmpty()) {
            Map<String, Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple>> recovered = new HashMap<>();
            for (Map.Entry<String, Long> e : pushed.entrySet()) {
                String[] sp = e.getKey().split(":");
                recovered.computeIfAbsent(sp[0], s -> new HashMap<>()).put(Integer.parseInt(sp[1]),
                        new SnapshotCompletionMonitor.ExportSnapshotTuple(e.getValue(), ctx.m_genId));
            }
            for (Map.Entry<String, Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple>> e : recovered.entrySet()) {
                for (Integer p : e.getValue().keySet()) {
                    em.updateInitialExportStateToSeqNo(p, e.getKey(), ExportDataSource.StreamStartAction.RECOVER, e.getValue());
                }
            }
            em.updateDanglingExportStates(ExportDataSource.StreamStartAction.RECOVER, recovered);
        }
        em.startListeners(new ClientInterface(0, null, new ClusterSettings(new Properties())));
        em.startPolling(ctx);

        // the engine's part: one buffer of rows per stream partition
        for (Map.Entry<String, Map<Integer, List<String[]>>> s : rows.entrySet()) {
            for (Map.Entry<Integer, List<String[]>> p : s.getValue().entrySet()) {
                String key = s.getKey() + ":" + p.getKey();
                long first = pushed.getOrDefault(key, 0L) + 1;
                long last = first + p.getValue().size() - 1;
                long uniqueId = UniqueIdGenerator.makeIdFromComponents(System.currentTimeMillis(), 0, p.getKey());
                ByteBuffer b = rowsBuffer(p.getKey(), first, uniqueId, p.getValue());
                em.pushBuffer(p.getKey(), s.getKey(), first, last, last - first + 1, uniqueId, DBBPool.wrapBB(b));
                pushed.put(key, last);
                System.out.println("pushed " + key + " rows " + first + ".." + last);
            }
        }
        StringBuilder state = new StringBuilder();
        pushed.forEach((k, v) -> state.append(k).append('=').append(v).append('\n'));
        Files.write(pushedFile.toPath(), state.toString().getBytes());

        // wait for the target to take every row
        long deadline = System.currentTimeMillis() + 30_000;
        List<ExportStatsBase.ExportStatsRow> stats;
        do {
            Thread.sleep(200);
            stats = em.getStats(false);
        } while (stats.stream().anyMatch(r -> r.m_tuplesPending > 0) && System.currentTimeMillis() < deadline);
        for (ExportStatsBase.ExportStatsRow r : stats) {
            System.out.println("stats " + r);
        }
        em.sync();
        em.shutdown();
        System.out.println("cursor file exists: " + new File(node.getExportCursorPath(), "export_cursor.cursor").exists());
        zk.close();
        return stats;
    }
}
