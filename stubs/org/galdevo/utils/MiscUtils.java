// Stands in for the host server's utilities: this host is the edition that loads the add-on modules;
// host:port strings.
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.StoredProcedureInvocation;

public class MiscUtils {
    public static boolean isPro() {
        return true;
    }

    public static String getHostnameColonPortString(String hostname, int port) {
        return hostname + ":" + port;
    }

    /** Logs the TCP ports this machine listens on (from /proc/net/tcp where there is one). */
    public static void printPortsInUse(org.voltcore.logging.VoltLogger log) {
        java.util.TreeSet<Integer> ports = new java.util.TreeSet<>();
        for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            try {
                for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(table))) {
                    String[] f = line.trim().split("\\s+");
                    // local address is ADDR:PORT in hex; state 0A is LISTEN
                    if (f.length > 3 && "0A".equals(f[3])) {
                        ports.add(Integer.parseInt(f[1].substring(f[1].indexOf(':') + 1), 16));
                    }
                }
            } catch (java.io.IOException | RuntimeException e) {
                // no such table here
            }
        }
        log.info("Ports in use: " + ports);
    }

    /** The invocation written to its byte form and read back, as the command log would store it. */
    public static StoredProcedureInvocation roundTripForCL(StoredProcedureInvocation invocation) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(invocation.getSerializedSize());
        invocation.flattenToBuffer(buf);
        buf.flip();
        StoredProcedureInvocation copy = new StoredProcedureInvocation();
        copy.initFromBuffer(buf);
        return copy;
    }

    /** One key per partition of the current hashinator, each routed to its partition. */
    public static java.util.Map<Integer, byte[]> getBinaryPartitionKeys() {
        return org.galdevo.TheHashinator.getCurrentHashinator().getBinaryPartitionKeys();
    }

    public static java.util.Map<Integer, byte[]> getBinaryPartitionKeys(org.galdevo.TheHashinator hashinator) {
        return hashinator.getBinaryPartitionKeys();
    }

    /** "host:port", or "host" with the default port. */
    public static com.google_voltpatches.common.net.HostAndPort getHostAndPortFromHostnameColonPort(String hostAndPort,
            int defaultPort) {
        return com.google_voltpatches.common.net.HostAndPort.fromString(hostAndPort).withDefaultPort(defaultPort);
    }
}
