// E3: a gap in one replica's export queue is filled from another replica. Plays the two hosts' part
// in one process (two export managers can't share one: their statics): one ZooKeeper on loopback,
// a HostMessenger per host, each host's E3Messenger publishing the partition's mailbox. Host 1's
// queue of stream ORDERS, partition 0 holds rows 1..ROWS in two segments, split inside the gap;
// host 0's lacks GAP_FIRST..GAP_LAST. Host 0's queue is scanned for its gap, its client gap session
// asks host 1, whose server gap session answers from its queue; host 0's queue is then read back.
//   args: DATADIR ROWS GAP_FIRST GAP_LAST   (1 < GAP_FIRST <= GAP_LAST < ROWS)
package org.galdevo.e3;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.galdevo.GaldeVo;
import org.galdevo.TableType;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.utils.BinaryDequeReader;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.InstanceId;
import org.voltcore.utils.Pair;
import org.voltcore.zk.EmbeddedZooKeeper;

import com.google_voltpatches.common.collect.Range;

public class GapFillExample {
    static final String STREAM = "ORDERS";
    static final int PARTITION = 0;

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        long rows = Long.parseLong(args[1]), gapFirst = Long.parseLong(args[2]), gapLast = Long.parseLong(args[3]);
        if (!(1 < gapFirst && gapFirst <= gapLast && gapLast < rows)) {
            throw new IllegalArgumentException("need 1 < GAP_FIRST <= GAP_LAST < ROWS");
        }
        Table orders = new Table(STREAM, false);
        orders.setTabletype(TableType.STREAM.get());
        orders.getColumnNames().add("AMOUNT");
        GaldeVo.instance().getCatalogContext().database = new Database(List.of(orders));
        GaldeVo.instance().getCatalogContext().m_genId = 1;

        // host 1 holds every row, its second segment starting inside the gap; host 0 lacks the gap
        long split = (gapFirst + gapLast) / 2;
        E3StreamBlockQueue full = queue(dir, "host1");
        full.offer(block(1, split));
        full.updateSchema(new PersistedMetadata(orders, PARTITION, 1, 2));
        full.offer(block(split + 1, rows));
        E3StreamBlockQueue holed = queue(dir, "host0");
        holed.offer(block(1, gapFirst - 1));
        holed.offer(block(gapLast + 1, rows));
        System.out.println("host 1 queue: rows " + seqs(full) + " (segments 1.." + split + ", " + (split + 1) + ".." + rows + ")");
        Pair<Long, Long> gap = holed.scanForGap().getFirstGap(0);
        System.out.println("host 0 queue: " + holed.scanForGap() + ", gap found: " + gap.getFirst() + ".." + gap.getSecond());

        EmbeddedZooKeeper zk = new EmbeddedZooKeeper();
        ExecutorService work = Executors.newSingleThreadExecutor();
        ScheduledExecutorService timeouts = Executors.newSingleThreadScheduledExecutor();
        E3ClientGapSession[] client = new E3ClientGapSession[1];
        E3Messenger m0 = new E3Messenger(new HostMessenger(zk.getZK(), 0, new InstanceId(0, 0)), message -> {
            System.out.println("host 0 got " + message + " from " + CoreUtils.hsIdToString(message.m_sourceHSId));
            client[0].handleResponse((GapFillResponse) message);
        });
        E3ServerGapSessionManager[] servers = new E3ServerGapSessionManager[1];
        E3Messenger m1 = new E3Messenger(new HostMessenger(zk.getZK(), 1, new InstanceId(0, 0)), message -> {
            System.out.println("host 1 got " + message + " from " + CoreUtils.hsIdToString(message.m_sourceHSId));
            try {
                if (message instanceof GapFillRequest) {
                    servers[0].createSession(full.openForRead(CoreUtils.hsIdToString(message.m_sourceHSId), true), (GapFillRequest) message);
                } else if (message instanceof GapFillContinue) {
                    servers[0].continueSession((GapFillContinue) message);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        servers[0] = new E3ServerGapSessionManager(work, timeouts, m1);
        m0.updatePartitions(List.of(PARTITION));
        m1.updatePartitions(List.of(PARTITION));

        // host 0 asks the other replicas of the partition, writing what comes back into its gap
        List<Long> others = new ArrayList<>(m0.getReplicasFor(PARTITION));
        others.removeIf(hsId -> CoreUtils.getHostIdFromHSId(hsId) == 0);
        E3GapWriter writer = holed.openGapWriter();
        E3GapWriter printing = new E3GapWriter() {
            public void updateMetadata(PersistedMetadata metadata) throws IOException { writer.updateMetadata(metadata); }
            public void close() throws IOException { writer.close(); }
            public void offer(StreamBlock block) throws IOException {
                System.out.println("  served block: rows " + block.startSequenceNumber() + ".." + block.lastSequenceNumber());
                writer.offer(block);
            }
        };
        client[0] = new E3ClientGapSession(Executors.newSingleThreadExecutor(), timeouts, m0, printing,
                STREAM, PARTITION, others, List.of(Range.closedOpen(gap.getFirst(), gap.getSecond() + 1)));
        client[0].start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!client[0].retrievedAllRanges() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        System.out.println("all ranges retrieved: " + client[0].retrievedAllRanges());
        System.out.println("host 0 queue after: " + holed.scanForGap() + ", gap: " + holed.scanForGap().getFirstGap(0));
        System.out.println("host 0 rows: " + seqs(holed));
        m0.shutdown();
        m1.shutdown();
        zk.close();
        System.exit(0);
    }

    static E3StreamBlockQueue queue(File dir, String host) throws IOException {
        return new E3StreamBlockQueue(new File(dir, host).getPath(), STREAM + "_" + PARTITION, STREAM, PARTITION, 1, true, false);
    }

    /** A block of rows first..last: 28 header bytes, then each row as its length and its bytes. */
    static StreamBlock block(long first, long last) {
        ByteBuffer b = ByteBuffer.allocateDirect(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        b.position(StreamBlock.HEADER_SIZE);
        for (long seq = first; seq <= last; seq++) {
            byte[] row = ExportRow.encodeRow(1000 + seq, 0L, seq, PARTITION, 0, 1, seq * 10);
            b.putInt(row.length).put(row);
        }
        b.flip();
        long uniqueId = UniqueIdGenerator.makeIdFromComponents(System.currentTimeMillis(), 0, PARTITION);
        return new StreamBlock(BinaryDequeReader.Entry.wrap(DBBPool.wrapBB(b)), first, last, (int) (last - first + 1), uniqueId);
    }

    /** The sequence numbers of the rows a reader of the queue gets, in order, as ranges. */
    static String seqs(E3StreamBlockQueue queue) throws IOException {
        StringBuilder out = new StringBuilder();
        long runStart = -1, prev = -1;
        E3StreamBlockQueueReader reader = queue.openForRead("print", true);
        StreamBlock sb;
        while ((sb = reader.poll()) != null) {
            ByteBuffer b = sb.unreleasedContainer().b().order(ByteOrder.LITTLE_ENDIAN);
            while (b.hasRemaining()) {
                int length = b.getInt();
                ByteBuffer row = b.slice().order(ByteOrder.LITTLE_ENDIAN);
                row.limit(length);
                long seq = (Long) ExportRow.decodeRow(sb.getSchema(), PARTITION, row).values[2];
                b.position(b.position() + length);
                if (seq != prev + 1) {
                    out.append(runStart < 0 ? "" : runStart + ".." + prev + " ");
                    runStart = seq;
                }
                prev = seq;
            }
            sb.free();
        }
        reader.close();
        return out.append(runStart + ".." + prev).toString();
    }
}
