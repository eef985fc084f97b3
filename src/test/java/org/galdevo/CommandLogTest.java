/*
 * Writes one command log into a shared temporary directory before any test runs, then checks it in
 * three ways. The first test compares the listener's durability callbacks with the entries that
 * LogReader's iterator returns. The second runs LogReader.main and captures its summary through a
 * handler on the "LOGGING" logger. The third copies the log with its fault files emptied, runs
 * LogReader in a child JVM, and expects a non-zero exit. Every test reads the static dir and
 * listener that writeLog fills.
 */
package org.galdevo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.galdevo.examples.CommandLogExample;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.utils.LogReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs C1 (CommandLogImpl writes the log) and C2 (LogReader reads it back and sums it up). */
class CommandLogTest {
    @TempDir static Path dir;
    static CommandLogExample.Listener listener;

    @BeforeAll
    static void writeLog() throws Exception {
        // The arguments pass as they stand; the checks below match five Vote entries on partition
        // 0, four on partition 1, and two multi-partition Results.
        listener = CommandLogExample.log(dir.toString(), "2", "1", "Vote:0:5", "Vote:1:4", "Results:mp:2");
    }

    /** C1: every transaction is made durable, each partition in order; the log reads back whole. */
    @Test
    void logsTransactionsDurablyAndReadsThemBack() throws Exception {
        // Exactly one truncation request is expected.
        assertEquals(1, listener.truncationRequests.size(), "segments filled, one truncation snapshot requested");
        List<Long> p0 = new ArrayList<>();
        // Keeps partition 0's transaction ids in the order the listener received them.
        for (long txnId : listener.durable) {
            if (TxnEgo.getPartitionId(txnId) == 0) p0.add(txnId);
        }
        // Starting at 1 compares each id with the one before it, so a list of zero or one id
        // passes.
        for (int i = 1; i < p0.size(); i++) {
            assertTrue(p0.get(i) > p0.get(i - 1), "partition 0 made durable in order");
        }

        LogReader reader = new LogReader(dir.toFile(), false);
        assertFalse(reader.isEmpty());
        // At least two segments means entries crossed a segment boundary.
        assertTrue(reader.getTotalSegments() >= 2, "the log rolled over to a new segment");
        List<String> entries = new ArrayList<>();
        // Only initiation entries advance this counter, so their LSNs must run 0, 1, 2, … with no
        // gap at a segment change.
        long lsn = 0;
        LogReader.LogIterator it = reader.iterator();
        while (it.hasNext()) {
            LogEntryImpl e = it.next();
            if (e.type == LogEntryType.INITIATION) {
                InitiationLogEntry ie = (InitiationLogEntry) e;
                assertEquals(lsn++, e.lsn, "LSNs run on across segments");
                // For example, partition 0's part of a multi-partition Results becomes
                // "Results@0mp".
                entries.add(ie.name + "@" + ie.partitionId + (ie.involvedPartitions.isEmpty() ? "" : "mp"));
            }
        }
        reader.close();
        // every task the listener got back is in the log: the MP transaction once per partition
        assertEquals(listener.durable.size(), entries.size());
        // Entries after the thirteenth are not compared here.
        assertEquals(List.of("Vote@0", "Vote@0", "Vote@0", "Vote@0", "Vote@0", "Vote@1", "Vote@1", "Vote@1", "Vote@1",
                "Results@0mp", "Results@1mp", "Results@0mp", "Results@1mp"), entries.subList(0, 13));
        assertEquals(2, reader.getViableSetPerPartition().size(), "a fault entry per partition");
    }

    /** C2: the LogReader main prints the counts of the log. */
    @Test
    void logReaderMainPrintsSummary() throws Exception {
        List<String> lines = new ArrayList<>();
        // Keeps each record's raw message, not a formatted line, so plain string equality works
        // below.
        Handler h = new Handler() {
            @Override public void publish(LogRecord r) { lines.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger.getLogger("LOGGING").addHandler(h);
        LogReader.main(new String[] { dir.toString(), "true", "true", "1" });
        Logger.getLogger("LOGGING").removeHandler(h);
        int total = listener.durable.size();
        assertTrue(lines.contains("Total initiations: " + total), lines.toString());
        assertTrue(lines.contains("Partitions: 2"));
        // The percent uses the default locale's format on both sides. If total were 16, 4.0 / 16 =
        // 0.25 would print "25%" in an English locale.
        assertTrue(lines.contains("Multi-partition: 4 (" + java.text.NumberFormat.getPercentInstance().format(4.0 / total) + ")"));
        // 9 is the five partition 0 votes plus the four partition 1 votes.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Vote: 9 (")));
        // multi-partition entries and partition 1 are skipped: 5 votes and partition 0's filler remain
        long p0Fillers = listener.durable.stream().filter(t -> TxnEgo.getPartitionId(t) == 0).count() - 5;
        // The expected line ends in a newline, unlike the others.
        assertTrue(lines.contains("Initiations to replay: " + (5 + p0Fillers) + "\n"), lines.toString());
    }

    /** C2 on a log whose only fault log file is empty: the reader stops instead of passing it for an empty log. */
    @Test
    void anUnreadableFaultLogStopsTheReader(@TempDir Path copy) throws Exception {
        // try-with-resources closes the stream that Files.walk holds open.
        try (var paths = Files.walk(dir)) {
            // The cast turns the stream's iterator method into an Iterable, so a for-each loop can
            // walk it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                if (!Files.isDirectory(p)) {
                    Files.createDirectories(copy.resolve(dir.relativize(p)).getParent());
                    // Any file whose path contains "faults" is written empty; every other file is
                    // copied byte for byte.
                    Files.write(copy.resolve(dir.relativize(p)), p.toString().contains("faults") ? new byte[0] : Files.readAllBytes(p));
                }
            }
        }
        // A separate process runs the reader so its exit code can be asserted. It uses the same
        // Java home and class path as the test.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.nio.ch=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "org.galdevo.utils.LogReader", copy.toString(), "false", "false")
                .redirectErrorStream(true).start();
        // Stderr is merged into stdout. All output is read before waitFor, so the child cannot
        // block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertNotEquals(0, p.waitFor(), out);
        assertTrue(out.contains("No valid fault log files were found."), out);
        // The reader must stop before printing any summary.
        assertFalse(out.contains("Total initiations"), out);
    }
}
