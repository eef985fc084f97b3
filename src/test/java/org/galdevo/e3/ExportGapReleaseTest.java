/*
 * Sets up a single-host, single-partition export of the stream ORDERS to a CSV export client,
 * using an embedded ZooKeeper and an E3ExportManager. It pushes two row blocks with a gap in their
 * sequence numbers and checks that the CSV holds only the rows before the gap and that the stats
 * say BLOCKED. It then sends a RELEASE control and checks that the rows after the gap are written.
 * push hand-builds each block in the layout pushBuffer takes, and waitForLines polls the output
 * file.
 */
package org.galdevo.e3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ExportStatsBase;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.TableType;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.ConnectorProperty;
import org.galdevo.catalog.ConnectorTableInfo;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.export.StreamBlock;
import org.galdevo.export.StreamControlOperation;
import org.galdevo.exportclient.CSVFileExportClient;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.utils.VoltFile;
import org.junit.jupiter.api.Test;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.InstanceId;
import org.voltcore.zk.EmbeddedZooKeeper;

/**
 * The only replica of a partition, its leader, is the master even with a gap in its queue: it
 * exports up to the gap and stops there, blocked, until the gap is released.
 */
public class ExportGapReleaseTest {
    static void push(E3ExportManager em, long first, long last) {
        // Little-endian and direct, with the position moved past the header size so that the
        // header space stays in front of the rows.
        ByteBuffer b = ByteBuffer.allocateDirect(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        b.position(StreamBlock.HEADER_SIZE);
        // One unique id is shared by every row in the block and is also passed to pushBuffer.
        long uniqueId = UniqueIdGenerator.makeIdFromComponents(System.currentTimeMillis(), 0, 0);
        for (long seq = first; seq <= last; seq++) {
            // The last value is the sequence number, and it is what each CSV line shows ("1", "2",
            // ...).
            byte[] row = ExportRow.encodeRow(uniqueId, 0L, seq, 0L, 0L, 1L, seq);
            // Each row is written with its length in front.
            b.putInt(row.length).put(row);
        }
        // flip sets the limit to the end of the last row and the position to zero, so the buffer
        // includes the header space.
        b.flip();
        // The row count is last - first + 1: pushing 5..6 reports 2 rows.
        em.pushBuffer(0, "ORDERS", first, last, last - first + 1, uniqueId, DBBPool.wrapBB(b));
    }

    static List<String> waitForLines(Path file, int count) throws Exception {
        // On timeout it returns whatever the file holds, so the assertion that follows shows the
        // actual lines.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline
                && (!Files.exists(file) || Files.readAllLines(file).size() < count)) {
            Thread.sleep(50);
        }
        return Files.readAllLines(file);
    }

    @Test
    void leaderExportsUpToTheGapAndGoesOnOnceItIsReleased() throws Exception {
        Path dir = Files.createTempDirectory("e3gaprelease");
        DeploymentType deployment = new DeploymentType(new ClusterType(0));
        deployment.getExport().setDefaultpoolsize(1);
        CatalogContext ctx = new CatalogContext(new Cluster(DrRoleType.NONE.value()), deployment);
        ctx.m_genId = 1;
        Table orders = new Table("ORDERS", false);
        // Marks ORDERS as a stream table; ID is its only column.
        orders.setTabletype(TableType.STREAM.get());
        orders.getColumnNames().add("ID");
        ctx.database = new Database(List.of(orders));
        // The LOG target sends ORDERS to CSVFileExportClient under dir/out, which is where
        // ORDERS_0.csv is read from.
        Connector log = ctx.database.getConnectors().add("LOG", new Connector("LOG"));
        log.getTableinfo().add("ORDERS", new ConnectorTableInfo(orders));
        log.getConfig().add("__EXPORT_TO_TYPE__", new ConnectorProperty("__EXPORT_TO_TYPE__", CSVFileExportClient.class.getName()));
        log.getConfig().add("outdir", new ConnectorProperty("outdir", dir.resolve("out").toString()));

        try (EmbeddedZooKeeper zk = new EmbeddedZooKeeper()) {
            HostMessenger hm = new HostMessenger(zk.getZK(), 0, new InstanceId(0, 0));
            RealGaldeVo node = new RealGaldeVo(1, ctx);
            node.getConfig().m_galdevoRoot = new VoltFile(dir.resolve("root").toString());
            node.setHostMessenger(hm);
            // Partition 0's only site is on host 0, so that site is both the leader and the only
            // replica.
            node.getCartographer().addSite(0, 0, CoreUtils.getHSIdFromHostAndSite(0, 0));
            GaldeVo.setInstance(node);
            E3ExportManager em = new E3ExportManager(0, node.getConfig(), ctx, hm);
            GaldeVo.setExportManager(em);
            em.initialize(ctx, Map.of(0, 0), false);
            em.startListeners(new ClientInterface(0, null, new ClusterSettings(new Properties())));
            em.startPolling(ctx);

            // Sequence numbers 1..2, then 5..6: 3 and 4 never arrive, which leaves a gap after 2.
            push(em, 1, 2);
            push(em, 5, 6);   // 3 and 4 never came
            Path csv = dir.resolve("out/ORDERS_0.csv");
            assertEquals(List.of("1", "2"), waitForLines(csv, 2));
            // Waits and reads the file again to show that nothing past 2 was written while the gap
            // stayed open.
            Thread.sleep(500);
            assertEquals(List.of("1", "2"), Files.readAllLines(csv));
            ExportStatsBase.ExportStatsRow row = em.getStats(false).get(0);
            // Only one partition is exported, so the first stats row is ORDERS on partition 0.
            assertEquals("BLOCKED", row.m_status);

            // processExportControl fills this table with one row per source, target and partition.
            VoltTable results = new VoltTable(new VoltTable.ColumnInfo("SOURCE", VoltType.STRING),
                    new VoltTable.ColumnInfo("TARGET", VoltType.STRING), new VoltTable.ColumnInfo("PARTITION", VoltType.BIGINT),
                    new VoltTable.ColumnInfo("STATUS", VoltType.STRING), new VoltTable.ColumnInfo("MESSAGE", VoltType.STRING));
            // Releasing the gap on the LOG target lets the queue skip 3 and 4 and export 5 and 6.
            em.processExportControl("ORDERS", List.of("LOG"), StreamControlOperation.RELEASE, results);
            assertEquals(List.of("1", "2", "5", "6"), waitForLines(csv, 4));
            // Shut down inside the ZooKeeper try block, so the manager stops before ZooKeeper
            // closes.
            em.shutdown();
        }
    }
}
