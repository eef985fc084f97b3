package org.galdevo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.galdevo.examples.CommandLogExample;
import org.galdevo.examples.CommandLogReplayExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job C3: a log written by C1 is replayed after a snapshot; what the snapshot covers is skipped,
 * the rest re-initiated once, in order, and the completion callback fires.
 */
class CommandLogReplayTest {
    @TempDir Path dir;

    @Test
    void replaysWhatTheSnapshotDoesNotCover() throws Exception {
        CommandLogExample.log(dir.toString(), "2", "1", "Vote:0:4", "Vote:1:3", "Results:mp:2");
        List<String> replayed = CommandLogReplayExample.replay(dir.toString(), 2, 1, false).created.stream()
                .filter(s -> !s.contains("Filler")).collect(Collectors.toList());
        // sequence 1 of each partition and of the MP initiator is in the snapshot
        assertEquals(List.of(
                "(0:2) Vote partition 0 params [1, Vote-1]",
                "(0:3) Vote partition 0 params [2, Vote-2]",
                "(0:4) Vote partition 0 params [3, Vote-3]",
                "(1:2) Vote partition 1 params [1, Vote-1]",
                "(1:3) Vote partition 1 params [2, Vote-2]",
                "(16383:2) Results multi-partition params [1, Results-1]"), replayed);
    }
}
