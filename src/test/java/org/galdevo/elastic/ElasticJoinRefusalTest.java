/*
 * Runs its own main in a child JVM, where a two-host cluster receives join requests from host 2
 * and then host 3. The test reads the child's merged output and its exit code. The child must
 * print host 2's marker, log the refusal for the extra host, and exit non-zero without ever
 * printing host 3's marker.
 */
package org.galdevo.elastic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.voltcore.messaging.HostMessenger;
import org.galdevo.examples.ElasticExample.TestCluster;
import org.junit.jupiter.api.Test;

/** A host that asks to join once the join has all its hosts is refused, and stops (in a child JVM). */
class ElasticJoinRefusalTest {
    /**
     * This runs only in the child JVM. System.exit(0) is reached only if both hosts are accepted,
     * which the test counts as a failure.
     */
    public static void main(String[] args) throws Exception {
        TestCluster cluster = new TestCluster(2, 2, 10);
        new ElasticJoinNodeCoordinator(new HostMessenger(2, cluster.zkConnect),
                Files.createTempDirectory("voltroot").toString(), 0).initialize();
        System.out.println("host 2 has its topology");
        new ElasticJoinNodeCoordinator(new HostMessenger(3, cluster.zkConnect),
                Files.createTempDirectory("voltroot").toString(), 0).initialize();
        System.out.println("host 3 has its topology");
        System.exit(0);
    }

    @Test
    void extraJoiningHostIsRefused() throws Exception {
        // The child uses the same java binary and class path as the test JVM, with stderr merged
        // into stdout so the refusal message is captured.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ElasticJoinRefusalTest.class.getName())
                .redirectErrorStream(true).start();
        // Reading to the end of the stream before waitFor keeps the child from blocking on a full
        // output pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertNotEquals(0, p.waitFor());
        assertTrue(out.contains("host 2 has its topology"), out);
        assertTrue(out.contains("The cluster is currently expanding. No more nodes can be added"), out);
        assertFalse(out.contains("host 3 has its topology"), out);
    }
}
