/*
 * Drives a command log on one node: an embedded ZooKeeper and a host messenger back a node
 * installed as the process-wide instance, and the log is built in FOLDER with a durability
 * listener. Per-partition sequence counters build every transaction id, so each partition's ids
 * grow by one per entry. The listed transactions are logged first, then one fault entry per
 * partition, then 64 KB fillers until ZooKeeper holds a truncation snapshot request. Finally the
 * log is shut down and the sorted segment names are printed.
 */
package org.galdevo.examples;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galdevo.CommandLog;
import org.galdevo.CommandLogImpl;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltProZK;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TransactionTask;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.messaging.Iv2InitiateTaskMessage;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.InstanceId;
import org.voltcore.zk.EmbeddedZooKeeper;

/**
 * C1: plays the host's part of command logging on one node. Usage:
 * FOLDER PARTITIONS SEGMENT_MB PROC:PARTITION|mp:COUNT...
 * Logs the transactions in the order given (a multi-partition one is logged by every partition's
 * site), a fault entry per partition, then "Filler" transactions of 64 KB until the log requests a
 * truncation snapshot; prints each durability callback.
 */
public class CommandLogExample {

    /** The host's durability listener: a sync makes the tasks added before it durable. */
    public static class Listener implements CommandLog.DurabilityListener {
        /**
         * Tasks added since the last startNewTaskList, guarded by the listener's lock like every
         * method that touches it.
         */
        private List<TransactionTask> m_pending = new ArrayList<>();
        public final List<Long> durable = new ArrayList<>();
        /** The truncation snapshot requests found in ZooKeeper once the filler was logged. */
        public List<String> truncationRequests;

        /**
         * Carries one batch of tasks from startNewTaskList to processDurabilityChecks; once handed
         * over, the list is no longer added to.
         */
        static class Checks implements CommandLog.CompletionChecks {
            final List<TransactionTask> tasks;
            Checks(List<TransactionTask> tasks) { this.tasks = tasks; }
        }

        @Override public synchronized void addTransaction(TransactionTask task) { m_pending.add(task); }
        @Override public synchronized int getNumberOfTasks() { return m_pending.size(); }

        @Override
        public synchronized CommandLog.CompletionChecks startNewTaskList(int nextMaxRowCnt) {
            // Hands the pending list to the batch and starts a fresh one, so tasks added after
            // this call wait for the next batch.
            Checks c = new Checks(m_pending);
            m_pending = new ArrayList<>();
            return c;
        }

        @Override
        public synchronized void processDurabilityChecks(CommandLog.CompletionChecks checks) {
            List<TransactionTask> tasks = ((Checks) checks).tasks;
            // An empty batch prints nothing and records nothing.
            if (tasks.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (TransactionTask t : tasks) {
                durable.add(t.getTxnId());
                sb.append(' ').append(TxnEgo.txnIdToString(t.getTxnId()));
            }
            // Up to eight ids are printed in full, past that only the last: ten tasks print
            // "durable: 10 txns up to" and the tenth id, cut from after the last space.
            System.out.println("durable: " + tasks.size() + " txns" + (tasks.size() <= 8 ? sb : " up to" + sb.substring(sb.lastIndexOf(" "))));
        }

        @Override public void initializeLastDurableUniqueId(long uniqueId) {}
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: FOLDER PARTITIONS SEGMENT_MB PROC:PARTITION|mp:COUNT...");
            System.exit(1);
        }
        log(args);
    }

    /** Runs the job on the arguments of main; returns the listener, with what it was told. */
    public static Listener log(String... args) throws Exception {
        File folder = new File(args[0]);
        folder.mkdirs();
        int partitions = Integer.parseInt(args[1]);
        int segmentMB = Integer.parseInt(args[2]);
        // Set before the log is constructed or initialized, so it is in place for both.
        System.setProperty("LOG_SEGMENT_SIZE", Integer.toString(segmentMB));

        try (EmbeddedZooKeeper zk = new EmbeddedZooKeeper()) {
            VoltProZK.createPersistentZKNodes(zk.getZK());
            RealGaldeVo node = new RealGaldeVo();
            node.setHostMessenger(new HostMessenger(zk.getZK(), 0, new InstanceId(0, System.currentTimeMillis())));
            GaldeVo.setInstance(node);

            CommandLogImpl cl = new CommandLogImpl(false, 10, 1000, folder.getPath(), new File(folder, "snapshots").getPath());
            Listener listener = new Listener();
            cl.registerDurabilityListener(listener);
            // One entry per partition plus the multi-partition initiator, each starting at -1.
            Map<Integer, Long> lastTxnIds = new HashMap<>();
            for (int p = 0; p < partitions; p++) {
                lastTxnIds.put(p, -1L);
            }
            lastTxnIds.put(MpInitiator.MP_INIT_PID, -1L);
            cl.init(3 * segmentMB, -1, null, lastTxnIds);

            // One counter per partition id up to MP_INIT_PID; partition numbers given must stay
            // below the array length.
            long[] seq = new long[MpInitiator.MP_INIT_PID + 1];
            long uniqueId = 0;
            int logged = 0;
            for (int i = 3; i < args.length; i++) {
                String[] spec = args[i].split(":");
                // spec[1] is a partition number or "mp", spec[2] the count; each invocation gets
                // params (n, PROC-n) and the next unique id.
                for (int n = 0; n < Integer.parseInt(spec[2]); n++) {
                    StoredProcedureInvocation spi = new StoredProcedureInvocation();
                    spi.setProcName(spec[0]);
                    spi.setParams((long) n, spec[0] + "-" + n);
                    uniqueId++;
                    if (spec[1].equals("mp")) {
                        // One id from the MP counter, logged once per partition with that
                        // partition's next id as its handle and every partition as involved: with
                        // 2 partitions, the first mp entry bumps counters MP, 0 and 1 by one each,
                        // yet counts as one logged transaction.
                        long txnId = TxnEgo.makeTxnId(++seq[MpInitiator.MP_INIT_PID], MpInitiator.MP_INIT_PID);
                        int[] involved = new int[partitions];
                        for (int p = 0; p < partitions; p++) {
                            involved[p] = p;
                        }
                        for (int p = 0; p < partitions; p++) {
                            Iv2InitiateTaskMessage msg = new Iv2InitiateTaskMessage(txnId, uniqueId, false, spi);
                            cl.log(msg, TxnEgo.makeTxnId(++seq[p], p), involved, listener, new TransactionTask(txnId));
                        }
                    } else {
                        int p = Integer.parseInt(spec[1]);
                        long txnId = TxnEgo.makeTxnId(++seq[p], p);
                        // A single-partition transaction's id doubles as its handle, with no
                        // involved partitions.
                        cl.log(new Iv2InitiateTaskMessage(txnId, uniqueId, false, spi), txnId, null, listener, new TransactionTask(txnId));
                    }
                    logged++;
                }
            }
            System.out.println("logged " + logged + " transactions");

            for (int p = 0; p < partitions; p++) {
                long hsId = CoreUtils.getHSIdFromHostAndSite(0, p);
                Set<Long> survivors = new HashSet<>(Arrays.asList(hsId));
                // seq[p] is not incremented, so the entry names the partition's last logged
                // transaction; the host's own site is the only survivor, and get() waits for the
                // write.
                boolean written = cl.logIv2Fault(hsId, survivors, p, TxnEgo.makeTxnId(seq[p], p)).get();
                System.out.println("fault entry for partition " + p + " written: " + written);
            }

            int fillers = 0;
            byte[] filler = new byte[64 * 1024];
            while (zk.getZK().getChildren("/db/request_truncation_snapshot", false).isEmpty()) {
                // Fillers rotate over partitions: with 3 partitions they go to 0, 1, 2, 0 and so
                // on.
                int p = fillers % partitions;
                StoredProcedureInvocation spi = new StoredProcedureInvocation();
                spi.setProcName("Filler");
                spi.setParams(filler);
                long txnId = TxnEgo.makeTxnId(++seq[p], p);
                cl.log(new Iv2InitiateTaskMessage(txnId, ++uniqueId, false, spi), txnId, null, listener, new TransactionTask(txnId));
                fillers++;
                Thread.sleep(5);
            }
            listener.truncationRequests = zk.getZK().getChildren("/db/request_truncation_snapshot", false);
            System.out.println("truncation snapshot requested after " + fillers + " filler transactions: "
                    + listener.truncationRequests);
            Thread.sleep(100);
            cl.shutdown();
            System.out.println("durable transactions: " + listener.durable.size());
            String[] segments = new File(folder, "segments").list();
            // Sorted so the segment names print in a stable order.
            Arrays.sort(segments);
            System.out.println("segments: " + Arrays.toString(segments));
            return listener;
        }
    }
}
