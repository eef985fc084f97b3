/*
 * Checks two rules of one on-disk export queue for ORDERS partition 0. First, acknowledging rows
 * through a reader deletes only segments that are wholly acknowledged, and the rest stays readable
 * after a reopen. Second, truncating to a sequence number cuts inside a block, drops the blocks
 * after it, and lets new rows follow the cut. Each test reopens the queue by building it again
 * with create set to false over the same folder, and reads rows back with GapFillTest.rows.
 */
package org.galdevo.e3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.galdevo.GaldeVo;
import org.galdevo.TableType;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.exportclient.PersistedMetadata;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of an export queue that recovery and acknowledgement rest on. */
public class StreamBlockQueueRulesTest {
    Path m_dir;
    Table m_orders;

    @BeforeEach
    void setUp() throws Exception {
        m_dir = Files.createTempDirectory("e3queue");
        m_orders = new Table(GapFillTest.STREAM, false);
        m_orders.setTabletype(TableType.STREAM.get());
        m_orders.getColumnNames().add("AMOUNT");
        GaldeVo.instance().getCatalogContext().database = new Database(List.of(m_orders));
        GaldeVo.instance().getCatalogContext().m_genId = 1;
    }

    E3StreamBlockQueue queue(boolean create) throws Exception {
        return new E3StreamBlockQueue(m_dir.toString(), "ORDERS_0", "ORDERS", 0, 1, create, false);
    }

    /**
     * Segments are counted as the .pbd files in the queue folder.
     */
    long segments() {
        return m_dir.toFile().listFiles((File d, String n) -> n.endsWith(".pbd")).length;
    }

    static List<Long> range(long first, long last) {
        return LongStream.rangeClosed(first, last).boxed().collect(Collectors.toList());
    }

    @Test
    void acknowledgedSegmentsAreDeletedAndTheRestSurvivesARestart() throws Exception {
        E3StreamBlockQueue queue = queue(true);
        queue.offer(GapFillExample.block(1, 10));
        // The schema update starts a new segment, so 1..10 and 11..20 land in separate files, as
        // the count of two confirms.
        queue.updateSchema(new PersistedMetadata(m_orders, 0, 1, 2));
        queue.offer(GapFillExample.block(11, 20));
        assertEquals(2, segments());

        E3StreamBlockQueueReader reader = queue.openForRead("Export:LOG:ORDERS:0");
        assertEquals(1, reader.peek().startSequenceNumber());
        // acknowledging part of the second block keeps its segment; the first one goes
        reader.skipPast(15);
        // Only the segment holding 1..10 lies wholly at or below 15, so only that segment is
        // removed. The first sequence number moves to 11 even though 11..15 are acknowledged.
        assertEquals(1, segments());
        assertEquals(11, queue.getFirstSeqNo());
        reader.close();
        queue.close();

        // what is left is read back after a restart, with no gap
        E3StreamBlockQueue reopened = queue(false);
        // The reopened queue still holds all of 11..20, because acknowledgement removes whole
        // segments and not single rows.
        assertEquals("[11-20]", reopened.scanForGap().toString());
        assertEquals(range(11, 20), GapFillTest.rows(reopened));
        reopened.close();
    }

    @Test
    void truncationToASnapshotCutsInsideABlockAndDropsTheBlocksAfter() throws Exception {
        E3StreamBlockQueue queue = queue(true);
        queue.offer(GapFillExample.block(1, 10));
        queue.offer(GapFillExample.block(11, 20));
        queue.offer(GapFillExample.block(21, 30));

        // 15 falls inside block 11..20, so that block keeps 11..15 and block 21..30 goes entirely.
        queue.truncateToSequenceNumber(15);
        assertEquals("[1-15]", queue.scanForGap().toString());
        assertEquals(range(1, 15), GapFillTest.rows(queue));
        queue.close();

        E3StreamBlockQueue reopened = queue(false);
        // A null first gap means no hole after sequence 0 survives the reopen.
        assertNull(reopened.scanForGap().getFirstGap(0));
        assertEquals(range(1, 15), GapFillTest.rows(reopened));
        // the next rows follow the cut
        reopened.offer(GapFillExample.block(16, 18));
        // [1-18] means the new block joins the cut run with no gap at 15/16.
        assertEquals("[1-18]", reopened.scanForGap().toString());
        reopened.close();
    }
}
