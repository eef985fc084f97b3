// Example for job M1: plays the host's part for the JMX statistics publisher. It registers stats
// sources (PROCEDURE and TABLE rows from the input file, MEMORY from this JVM's own figures),
// starts JMXStatsManager on 127.0.0.1:PORT, reads every bean's Statistics through a JMX client,
// then sends one round of notifications and shows that a listener received them.
// The client logs in as USER with PASSWORD, checked against PASSWORDS (lines "user password").
//   JmxStatsExample PORT FILE PASSWORDS USER PASSWORD
//   FILE lines: PROCEDURE,<name>,<invocations>  or  TABLE,<name>,<tuples>
package org.galdevo.examples;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.galdevo.management.JMXStatsManager;

public class JmxStatsExample {
    /** A source whose rows are given: NAME and VALUE columns after the host's columns. */
    static class RowsSource extends StatsSource {
        /**
         * Each entry is {name, Long value}; the entry itself is the row key, and updateStatsRow
         * unpacks it.
         */
        final List<Object[]> m_rows = new ArrayList<>();

        @Override
        protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
            // The superclass columns are added first, so NAME and VALUE come after the host's
            // columns.
            super.populateColumnSchema(columns);
            columns.add(new VoltTable.ColumnInfo("NAME", VoltType.STRING));
            columns.add(new VoltTable.ColumnInfo("VALUE", VoltType.BIGINT));
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            // Iterates over a copy, so rows added to m_rows during a read do not disturb it.
            return new ArrayList<Object>(m_rows).iterator();
        }

        @Override
        protected void updateStatsRow(Object rowKey, Object[] rowValues) {
            // The superclass fills the host columns; NAME and VALUE are then placed by their index
            // in the schema.
            super.updateStatsRow(rowKey, rowValues);
            Object[] row = (Object[]) rowKey;
            rowValues[columnNameToIndex.get("NAME")] = row[0];
            rowValues[columnNameToIndex.get("VALUE")] = row[1];
        }
    }

    public static void main(String[] args) throws Exception {
        // Sets the host name embedded in RMI stubs to loopback before the manager starts, to match
        // the client's URL.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty("volt.rmi.server.hostname", "127.0.0.1");
        // The manager gets its port and password file through these properties, so they are set
        // before initialize.
        System.setProperty(JMXStatsManager.JMX_SYS_PROP, args[0]);
        System.setProperty(JMXStatsManager.JMX_PASSWORD_FILE_PROP, args[2]);
        int port = Integer.parseInt(args[0]);

        RowsSource procedures = new RowsSource();
        RowsSource tables = new RowsSource();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] f = line.split(",");
            // Lines without exactly three fields are skipped, and any kind other than TABLE goes
            // to procedures, e.g. "TABLE,KV,100" adds {KV, 100} to tables.
            if (f.length == 3) {
                (f[0].equals("TABLE") ? tables : procedures).m_rows.add(new Object[] { f[1], Long.parseLong(f[2]) });
            }
        }
        RowsSource memory = new RowsSource();
        Runtime rt = Runtime.getRuntime();
        // Heap values are in KiB: 64 MiB in use gives 65536.
        memory.m_rows.add(new Object[] { "HEAP_USED", (rt.totalMemory() - rt.freeMemory()) / 1024 });
        memory.m_rows.add(new Object[] { "HEAP_MAX", rt.maxMemory() / 1024 });
        // Cast to long because the VALUE column is BIGINT and the value is stored as given; the
        // heap entries are already long.
        memory.m_rows.add(new Object[] { "THREADS", (long) ManagementFactory.getThreadMXBean().getThreadCount() });
        // All three sources are registered with id 0 on the node's stats agent.
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.PROCEDURE, 0, procedures);
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.TABLE, 0, tables);
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.MEMORY, 0, memory);

        JMXStatsManager manager = new JMXStatsManager();
        manager.initialize();

        JMXConnector client = JMXConnectorFactory.connect(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"),
                Map.of(JMXConnector.CREDENTIALS, new String[] { args[3], args[4] }));
        MBeanServerConnection conn = client.getMBeanServerConnection();
        List<ObjectName> beans = new ArrayList<>();
        for (String domain : new String[] { "com.galdevo.statistics", "com.galdevo.snapshot", "com.galdevo.systeminformation" }) {
            beans.addAll(conn.queryNames(new ObjectName(domain + ":*"), null));
        }
        // One count per bean found; each notification counts down once, so a bean that sends two
        // counts twice, and with no beans the await succeeds at once.
        CountDownLatch received = new CountDownLatch(beans.size());
        for (ObjectName bean : beans) {
            @SuppressWarnings("unchecked")
            List<List<Serializable>> rows = (List<List<Serializable>>) conn.getAttribute(bean, "Statistics");
            System.out.println(bean + ": " + rows.size() + " rows");
            for (List<Serializable> row : rows) {
                System.out.println("  " + row);
            }
            // The bean is passed as the handback, so each printed line names its source.
            conn.addNotificationListener(bean, (n, handback) -> {
                System.out.println("notification from " + handback + ": " + n.getMessage() + " #" + n.getSequenceNumber());
                received.countDown();
            }, null, bean);
        }
        manager.sendNotification();
        // Waits at most 20 seconds for the count to reach zero.
        System.out.println(received.await(20, TimeUnit.SECONDS) ? "all notifications received" : "notifications missing");
        client.close();
        System.exit(0);
    }
}
