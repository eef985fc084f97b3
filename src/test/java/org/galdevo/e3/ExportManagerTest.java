/*
 * Runs the export example twice against the same root and output folders and checks the
 * per-stream, per-partition CSV files it writes. Each input line is a stream name, a partition and
 * then the column values, and it lands in a file named stream_partition.csv with every value
 * quoted. The second run feeds only new rows, so the accumulated files show whether earlier rows
 * were written again after the restart.
 */
package org.galdevo.e3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.galdevo.ExportStatsBase;
import org.galdevo.examples.ExportExample;
import org.junit.jupiter.api.Test;

/** E1 and E2: rows pushed to the export manager reach the target once, across a restart. */
public class ExportManagerTest {
    static List<String> csv(Path out, String name) throws Exception {
        return Files.readAllLines(out.resolve(name));
    }

    @Test
    void rowsReachTheTargetOnceAcrossARestart() throws Exception {
        Path dir = Files.createTempDirectory("e3export");
        Path root = dir.resolve("root");
        Path out = dir.resolve("out");
        Path rows = dir.resolve("rows.csv");

        // E1: two streams over two partitions
        Files.writeString(rows, "ORDERS,0,1,apple\nORDERS,0,2,pear\nORDERS,1,3,plum\nCLICKS,0,9\n");
        List<ExportStatsBase.ExportStatsRow> stats = ExportExample.run(root.toString(), out.toString(), "2", rows.toString());
        assertEquals(List.of("\"1\",\"apple\"", "\"2\",\"pear\""), csv(out, "ORDERS_0.csv"));
        assertEquals(List.of("\"3\",\"plum\""), csv(out, "ORDERS_1.csv"));
        assertEquals(List.of("\"9\""), csv(out, "CLICKS_0.csv"));
        // Every stats row must report zero pending tuples, and the whole stats list becomes the
        // failure message.
        assertTrue(stats.stream().allMatch(r -> r.m_tuplesPending == 0), stats.toString());
        // The cursor file has to exist under the root after the first run, because the second run
        // reuses the same root.
        assertTrue(new File(root.toFile(), "export_cursor/export_cursor.cursor").exists());

        // E2: the same folders, more rows: they follow, and nothing goes out twice
        Files.writeString(rows, "ORDERS,0,6,cherry\nORDERS,1,7,lime\n");
        // The root and output paths are the same as before, so a rerun that sent the old rows
        // again would duplicate lines in the expected files below. CLICKS gets no new row, so its
        // file must stay unchanged.
        ExportExample.run(root.toString(), out.toString(), "2", rows.toString());
        assertEquals(List.of("\"1\",\"apple\"", "\"2\",\"pear\"", "\"6\",\"cherry\""), csv(out, "ORDERS_0.csv"));
        assertEquals(List.of("\"3\",\"plum\"", "\"7\",\"lime\""), csv(out, "ORDERS_1.csv"));
        assertEquals(List.of("\"9\""), csv(out, "CLICKS_0.csv"));
    }
}
