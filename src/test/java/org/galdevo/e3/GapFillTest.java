/*
 * Builds two on-disk queues for the same stream partition, one complete and one missing a range of
 * sequence numbers. It then checks that a client gap session on host 0 fetches the missing rows
 * from host 1 through two E3Messengers, whose HostMessengers share an embedded ZooKeeper. Host 1's
 * messenger passes each request to a server session manager that reads the complete queue. Host
 * 0's messenger routes each response back to the client session, which writes into the holed queue
 * through its gap writer. The queues and row decoding read the catalog that setUp installs in the
 * GaldeVo singleton, and StreamBlockQueueRulesTest reuses the rows helper.
 */
package org.galdevo.e3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.galdevo.GaldeVo;
import org.galdevo.TableType;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.exportclient.PersistedMetadata;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.InstanceId;
import org.voltcore.zk.EmbeddedZooKeeper;

import com.google_voltpatches.common.collect.Range;

/**
 * E3: a gap in one replica's queue of a stream partition is filled from another replica's queue,
 * the two hosts talking through their E3Messengers; and the queue rules export rests on.
 */
public class GapFillTest {
    static final String STREAM = "ORDERS";
    static final int PARTITION = 0;

    Path m_dir;
    EmbeddedZooKeeper m_zk;
    /**
     * m_work is given to the server session manager, and m_timeouts to both that manager and the
     * client session. tearDown stops both threads and then closes ZooKeeper.
     */
    final ExecutorService m_work = Executors.newSingleThreadExecutor();
    final ScheduledExecutorService m_timeouts = Executors.newSingleThreadScheduledExecutor();

    @BeforeEach
    void setUp() throws Exception {
        m_dir = Files.createTempDirectory("e3gap");
        m_zk = new EmbeddedZooKeeper();
        Table orders = new Table(STREAM, false);
        orders.setTabletype(TableType.STREAM.get());
        orders.getColumnNames().add("AMOUNT");
        // The catalog lives in a process-wide singleton, so each test replaces the database and
        // generation id before it builds any queue.
        GaldeVo.instance().getCatalogContext().database = new Database(List.of(orders));
        GaldeVo.instance().getCatalogContext().m_genId = 1;
    }

    @AfterEach
    void tearDown() throws Exception {
        m_work.shutdownNow();
        m_timeouts.shutdownNow();
        m_zk.close();
    }

    E3StreamBlockQueue queue(String host) throws Exception {
        // Each host keeps its queue in its own subfolder of the temp directory, under the name
        // ORDERS_0.
        return new E3StreamBlockQueue(m_dir.resolve(host).toString(), STREAM + "_" + PARTITION, STREAM, PARTITION, 1, true, false);
    }

    /** The sequence numbers of the rows a reader of the queue gets, in order. */
    static List<Long> rows(E3StreamBlockQueue queue) throws Exception {
        List<Long> seqs = new ArrayList<>();
        E3StreamBlockQueueReader reader = queue.openForRead("check", true);
        StreamBlock sb;
        while ((sb = reader.poll()) != null) {
            // A block's buffer is a run of little-endian records, each an int length followed by
            // that many bytes of row. Each row is decoded against the block's schema, and its
            // third value is collected as the sequence number.
            ByteBuffer b = sb.unreleasedContainer().b().order(ByteOrder.LITTLE_ENDIAN);
            while (b.hasRemaining()) {
                int length = b.getInt();
                // slice starts at the current position, so limiting it to length exposes exactly
                // one row. The outer buffer is then moved past that row by hand.
                ByteBuffer row = b.slice().order(ByteOrder.LITTLE_ENDIAN);
                row.limit(length);
                seqs.add((Long) ExportRow.decodeRow(sb.getSchema(), PARTITION, row).values[2]);
                b.position(b.position() + length);
            }
            sb.free();
        }
        reader.close();
        return seqs;
    }

    @Test
    void gapIsFilledFromTheOtherReplica() throws Exception {
        // host 1 holds rows 1..30; its block 11..14 ends a segment and 15..30 starts the next
        E3StreamBlockQueue full = queue("host1");
        full.offer(GapFillExample.block(1, 10));
        full.offer(GapFillExample.block(11, 14));
        // The gap 13..17 straddles this segment change, so serving it means reading the tail of
        // one segment and the head of the next.
        full.updateSchema(new PersistedMetadata(GaldeVo.instance().getCatalogContext().database.getTables().get(STREAM), PARTITION, 1, 2));
        full.offer(GapFillExample.block(15, 30));
        // host 0 missed 13..17
        E3StreamBlockQueue holed = queue("host0");
        holed.offer(GapFillExample.block(1, 12));
        holed.offer(GapFillExample.block(18, 30));
        // scanForGap reports the contiguous runs the queue holds, so 13..17 shows up as the hole
        // between 12 and 18.
        assertEquals("[1-12, 18-30]", holed.scanForGap().toString());

        HostMessenger hm0 = new HostMessenger(m_zk.getZK(), 0, new InstanceId(0, 0));
        HostMessenger hm1 = new HostMessenger(m_zk.getZK(), 1, new InstanceId(0, 0));
        E3ClientGapSession[] client = new E3ClientGapSession[1];
        // The one-element arrays let the handlers refer to a session, a manager and a messenger
        // that are only assigned after the messengers are built.
        E3Messenger m0 = new E3Messenger(hm0, message -> client[0].handleResponse((GapFillResponse) message));
        E3Messenger[] m1 = new E3Messenger[1];
        E3ServerGapSessionManager[] servers = new E3ServerGapSessionManager[1];
        // Host 1 dispatches by message type. A request opens a reader on the complete queue, named
        // after the requester's HSId, and starts a server session. A continue advances an existing
        // session. Any other message is ignored.
        m1[0] = new E3Messenger(hm1, message -> {
            try {
                if (message instanceof GapFillRequest) {
                    servers[0].createSession(full.openForRead(CoreUtils.hsIdToString(message.m_sourceHSId), true), (GapFillRequest) message);
                } else if (message instanceof GapFillContinue) {
                    servers[0].continueSession((GapFillContinue) message);
                }
            } catch (Exception e) {
                // The handler lambda cannot throw checked exceptions, so they are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        servers[0] = new E3ServerGapSessionManager(m_work, m_timeouts, m1[0]);
        // Both hosts register partition 0, and the replica list asserted next holds one HSId per
        // host.
        m0.updatePartitions(List.of(PARTITION));
        m1[0].updatePartitions(List.of(PARTITION));

        // The list is copied so that host 0's own HSId can be removed, leaving host 1 as the only
        // source to ask.
        List<Long> others = new ArrayList<>(m0.getReplicasFor(PARTITION));
        assertEquals(2, others.size());
        others.removeIf(hsId -> CoreUtils.getHostIdFromHSId(hsId) == 0);
        // The client runs on its own single-thread executor and asks for the half-open range
        // [13,18), which covers 13 through 17. It writes what it receives through the holed
        // queue's gap writer.
        client[0] = new E3ClientGapSession(Executors.newSingleThreadExecutor(), m_timeouts, m0, holed.openGapWriter(),
                STREAM, PARTITION, others, List.of(Range.closedOpen(13L, 18L)));
        client[0].start();

        // Polls every 20 ms for up to ten seconds, and the assertion after the loop fails if any
        // range is still missing.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!client[0].retrievedAllRanges() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(client[0].retrievedAllRanges());
        ExportSequenceNumberTracker tracker = holed.scanForGap();
        // No gap after sequence 0 and thirty numbers in sequence together mean that rows 1 through
        // 30 are all present.
        assertNull(tracker.getFirstGap(0));
        assertEquals(30, tracker.sizeInSequence());
        List<Long> expected = new ArrayList<>();
        for (long s = 1; s <= 30; s++) {
            expected.add(s);
        }
        // Reading the queue back shows that the filled rows sit in order between 12 and 18.
        assertEquals(expected, rows(holed));
        m0.shutdown();
        m1[0].shutdown();
    }
}
