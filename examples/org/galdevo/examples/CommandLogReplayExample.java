/*
 * Replays a command log from FOLDER as host 0 over an embedded ZooKeeper. A reinitiator for a
 * RECOVER start gets a replay plan and a snapshot whose covered transaction ids use SNAPSHOT_SEQ
 * in each partition and in the multi-partition initiator. It also gets an Initiator that stands in
 * for the host's transaction path. Each transaction the reinitiator re-creates is recorded and
 * answered SUCCESS on one answer thread, through the connection the reinitiator bound. The caller
 * blocks on a latch until the completion callback fires, then receives the Initiator with what it
 * recorded.
 */
package org.galdevo.examples;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galdevo.ClientResponseImpl;
import org.galdevo.CommandLogReinitiatorImpl;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.RestoreAgent;
import org.galdevo.StartAction;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltProZK;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.dtxn.TransactionCreator;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TxnEgo;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.network.Connection;
import org.voltcore.utils.InstanceId;
import org.voltcore.zk.EmbeddedZooKeeper;

/**
 * C3: plays the host's recovery part on one node. Usage: FOLDER PARTITIONS SNAPSHOT_SEQ
 * The restored snapshot covers, in every partition and the multi-partition initiator, the
 * transactions whose sequence number is at most SNAPSHOT_SEQ. Prints each re-initiated
 * transaction and the completion callback.
 */
public class CommandLogReplayExample {

    /** The host's transaction initiator: answers every transaction SUCCESS, in order. */
    public static class Initiator implements TransactionCreator {
        /**
         * Connections by id, filled by bindAdapter and read when a transaction's answer is sent.
         */
        private final Map<Long, Connection> m_adapters = new HashMap<>();
        /**
         * One thread sends every answer, so answers leave in the order transactions were created;
         * as a daemon it never keeps the process alive.
         */
        private final ExecutorService m_answers = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "replay answers");
            t.setDaemon(true);
            return t;
        });
        /** txnId, procedure name and partition of each created transaction, in order. */
        public final List<String> created = Collections.synchronizedList(new ArrayList<>());
        /**
         * partition:uniqueId of each sentinel, in arrival order.
         */
        public final List<String> sentinels = Collections.synchronizedList(new ArrayList<>());
        public boolean print = false;

        @Override
        public synchronized void bindAdapter(Connection adapter) {
            m_adapters.put(adapter.connectionId(), adapter);
        }

        @Override
        public synchronized boolean createTransaction(long connectionId, long txnId, long uniqueId,
                StoredProcedureInvocation invocation, boolean isReadOnly, boolean isSinglePartition,
                boolean isEveryPartition, int partition, int messageSize, long now) {
            // MP_INIT_PID as the partition marks a multi-partition transaction.
            String line = TxnEgo.txnIdToString(txnId) + " " + invocation.getProcName()
                    + (partition == MpInitiator.MP_INIT_PID ? " multi-partition" : " partition " + partition)
                    + " params " + describe(invocation.getParams().toArray());
            created.add(line);
            if (print) {
                System.out.println("re-initiated " + line);
            }
            // Looked up under the lock, so the answer task uses the adapter bound when the
            // transaction was created.
            final Connection adapter = m_adapters.get(connectionId);
            m_answers.execute(() -> {
                ClientResponseImpl response = new ClientResponseImpl(ClientResponse.SUCCESS, new VoltTable[0], null);
                // Framed as a 4-byte length followed by the serialized response, then flipped so
                // the enqueued buffer reads from its start.
                ByteBuffer buf = ByteBuffer.allocate(4 + response.getSerializedSize());
                buf.putInt(response.getSerializedSize());
                response.flattenToBuffer(buf);
                buf.flip();
                adapter.writeStream().enqueue(buf);
            });
            return true;
        }

        @Override
        public void sendSentinel(long uniqueId, int partitionId) {
            sentinels.add(partitionId + ":" + uniqueId);
        }

        @Override
        public void sendEOLMessage(int partitionId) {
        }

        private static String describe(Object[] params) {
            StringBuilder sb = new StringBuilder("[");
            for (Object p : params) {
                // A separator is added only once something follows the opening bracket, and byte
                // arrays show only their length: (3, "x") gives [3, x], a 64 KB filler gives
                // [byte[65536]].
                sb.append(sb.length() > 1 ? ", " : "").append(p instanceof byte[] ? "byte[" + ((byte[]) p).length + "]" : p);
            }
            return sb.append("]").toString();
        }
    }

    /** Replays the log in folder as the single host 0, which is also the multi-partition node. */
    public static Initiator replay(String folder, int partitions, long snapshotSeq, boolean print) throws Exception {
        try (EmbeddedZooKeeper zk = new EmbeddedZooKeeper()) {
            VoltProZK.createPersistentZKNodes(zk.getZK());
            RealGaldeVo node = new RealGaldeVo();
            HostMessenger messenger = new HostMessenger(zk.getZK(), 0, new InstanceId(0, System.currentTimeMillis()));
            node.setHostMessenger(messenger);
            GaldeVo.setInstance(node);

            CommandLogReinitiatorImpl reinitiator = new CommandLogReinitiatorImpl(0, StartAction.RECOVER, messenger,
                    folder, Collections.singleton(0));
            // With SNAPSHOT_SEQ 5 and 2 partitions, partitions 0 and 1 and the MP initiator each
            // map to the id with sequence 5 in their own partition; the snapshot's own id uses
            // partition 0.
            Map<Integer, Long> covered = new HashMap<>();
            for (int p = 0; p < partitions; p++) {
                covered.put(p, TxnEgo.makeTxnId(snapshotSeq, p));
            }
            covered.put(MpInitiator.MP_INIT_PID, TxnEgo.makeTxnId(snapshotSeq, MpInitiator.MP_INIT_PID));
            long snapshotTxnId = TxnEgo.makeTxnId(snapshotSeq, 0);
            // the snapshot was taken by the cluster instance that wrote the log
            long instanceTimestamp = reinitiator.getInstanceId() == null ? 0 : reinitiator.getInstanceId().getTimestamp();

            // The plan is generated before the initiator, snapshot info and callback are set, and
            // replay starts only after all three.
            reinitiator.generateReplayPlan(instanceTimestamp, snapshotTxnId, partitions, true, null);
            Initiator initiator = new Initiator();
            initiator.print = print;
            reinitiator.setInitiator(initiator);
            reinitiator.setSnapshotTxnId(new RestoreAgent.SnapshotInfo(snapshotTxnId, covered));
            CountDownLatch done = new CountDownLatch(1);
            reinitiator.setCallback(() -> {
                if (print) {
                    System.out.println("replay complete: " + initiator.created.size() + " transactions re-initiated");
                }
                done.countDown();
            });
            reinitiator.replay();
            // Blocks until the callback counts down, keeping ZooKeeper open for the whole replay.
            done.await();
            return initiator;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: FOLDER PARTITIONS SNAPSHOT_SEQ");
            System.exit(1);
        }
        replay(args[0], Integer.parseInt(args[1]), Long.parseLong(args[2]), true);
    }
}
