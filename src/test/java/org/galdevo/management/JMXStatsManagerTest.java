/*
 * Registers a two-row procedure statistics source with the GaldeVo stats agent, starts
 * JMXStatsManager on a free loopback port with a password file, and connects as a JMX client.
 * Connections with no credentials or a wrong password must be refused. Seven MBeans must appear
 * under the statistics domain, and the Procedure MBean's Statistics attribute must return the
 * source's rows. An MBean with no source must return an empty list, and two sendNotification calls
 * must reach a listener with sequence numbers 0 and 1.
 */
package org.galdevo.management;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.galdevo.GaldeVo;
import org.galdevo.StatsSelector;
import org.galdevo.StatsSource;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.junit.jupiter.api.Test;

/** Job M1: statistics rows published over JMX on loopback, and notifications. */
class JMXStatsManagerTest {
    /**
     * Stats source with one row per key, Vote and Results, adding PROCEDURE and INVOCATIONS after
     * the base columns.
     */
    static class Procedures extends StatsSource {
        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            // The base columns come first; the rows read back below have the extra two at
            // positions 3 and 4, so the base supplies three.
            super.populateColumnSchema(columns);
            columns.add(new VoltTable.ColumnInfo("PROCEDURE", VoltType.STRING));
            columns.add(new VoltTable.ColumnInfo("INVOCATIONS", VoltType.BIGINT));
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            return List.<Object>of("Vote", "Results").iterator();
        }

        @Override
        protected void updateStatsRow(Object rowKey, Object[] rowValues) {
            super.updateStatsRow(rowKey, rowValues);
            rowValues[columnNameToIndex.get("PROCEDURE")] = rowKey;
            // INVOCATIONS is ten times the key's length: Vote gives 4 * 10 = 40 and Results gives
            // 7 * 10 = 70.
            rowValues[columnNameToIndex.get("INVOCATIONS")] = ((String) rowKey).length() * 10L;
        }
    }

    @Test
    void publishesTheSourcesRowsAndNotifies() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed again so the
        // manager can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty(JMXStatsManager.JMX_SYS_PROP, String.valueOf(port));
        // Both RMI hostname properties are pinned to loopback, so the stubs the client receives
        // point at this machine.
        System.setProperty("volt.rmi.server.hostname", "127.0.0.1");
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Path passwords = Files.createTempFile("jmx", ".password");
        // The password file holds one user and password separated by a space, the pair the client
        // must send.
        Files.writeString(passwords, "monitor secret\n");
        System.setProperty(JMXStatsManager.JMX_PASSWORD_FILE_PROP, passwords.toString());
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.PROCEDURE, 0, new Procedures());

        JMXStatsManager manager = new JMXStatsManager();
        manager.initialize();
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        // only a user of the password file gets in
        assertThrows(SecurityException.class, () -> JMXConnectorFactory.connect(url));
        assertThrows(SecurityException.class, () -> JMXConnectorFactory.connect(url,
                Map.of(JMXConnector.CREDENTIALS, new String[] { "monitor", "wrong" })));
        try (JMXConnector client = JMXConnectorFactory.connect(url,
                Map.of(JMXConnector.CREDENTIALS, new String[] { "monitor", "secret" }))) {
            MBeanServerConnection conn = client.getMBeanServerConnection();
            assertEquals(7, conn.queryNames(new ObjectName("com.galdevo.statistics:*"), null).size());
            ObjectName procedure = new ObjectName("com.galdevo.statistics:type=Procedure");
            @SuppressWarnings("unchecked")
            List<List<Serializable>> rows = (List<List<Serializable>>) conn.getAttribute(procedure, "Statistics");
            assertEquals(2, rows.size());
            // Each row is a list of serializable values, in key-iterator order; positions 3 and 4
            // hold PROCEDURE and INVOCATIONS.
            assertEquals(List.of("Vote", 40L), rows.get(0).subList(3, 5));
            assertEquals(List.of("Results", 70L), rows.get(1).subList(3, 5));
            // The snapshot status MBean has no registered source and returns an empty list, not an
            // error.
            assertEquals(List.of(), conn.getAttribute(new ObjectName("com.galdevo.snapshot:type=Status"), "Statistics"));

            // The listener runs on a JMX notification thread; counting the latch down after each
            // append, and awaiting it, makes both appends visible before the sequence is read.
            CountDownLatch received = new CountDownLatch(2);
            List<Long> sequence = new ArrayList<>();
            conn.addNotificationListener(procedure, (n, h) -> {
                sequence.add(n.getSequenceNumber());
                received.countDown();
            }, null, null);
            manager.sendNotification();
            manager.sendNotification();
            assertTrue(received.await(20, TimeUnit.SECONDS));
            // Sequence numbers start at 0 and rise by one per sendNotification.
            assertEquals(List.of(0L, 1L), sequence);
        }
    }
}
