/*
 * Runs one DR producer node and drives it through the consumer wire protocol over loopback, either
 * with in-process consumer connections or by waiting for a consumer cluster in another process.
 * run parses the arguments into a Node, which builds ZooKeeper, the host, a one-table catalog, a
 * listening DRProducer and a gateway for each partition plus the MP initiator. Node.commit and
 * commitMp turn argument rows into engine DR buffers with per-partition sequence numbers and push
 * them through the gateways. Consumer.call sends a control request and reads frames until a
 * response arrives, queueing buffers that come first so drain can later print and ack them. serve
 * and streaming poll producer statistics to decide when to commit and when every buffer has been
 * acked.
 */
package org.galdevo.examples;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.CommandLogImpl;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ElasticHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.PartitionDRGateway;
import org.galdevo.PartitionDRGateway.DRTxnPartitionHashFlag;
import org.galdevo.ProducerDRGateway;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.StatsSelector;
import org.galdevo.TheHashinator;
import org.galdevo.VoltTable;
import org.galdevo.VoltZK;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.dr2.DRBufferParser;
import org.galdevo.dr2.DRConsumerProtocol;
import org.galdevo.dr2.DRConsumerProtocol.CtrlRequest;
import org.galdevo.dr2.DRConsumerProtocol.CtrlResponse;
import org.galdevo.dr2.DRProducer;
import org.galdevo.dr2.DRProducerProtocol;
import org.galdevo.dr2.InvocationBuffer;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.EngineDRBuffer;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.settings.ClusterSettings;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.InstanceId;
import org.voltcore.zk.EmbeddedZooKeeper;

/**
 * D1/D2: plays the host's part of a DR producer on one node (cluster 1, table "votes") and a
 * consumer cluster (2) that connects over loopback. Usage:
 * DIR PORT PARTITIONS new|recover[:P=SEQ,...]|serve [P:ROW,ROW/ROW...]...
 * Each P:... argument is one engine buffer of partition P (or mp), its transactions separated by
 * '/'; all:... are multi-partition transactions, each partition logging its share of the rows. recover restarts on the DR logs in DIR, cut after sequence SEQ of each partition given.
 * Prints what the consumer was served and the producer's statistics rows. serve starts anew
 * without a consumer of its own: the buffers are committed once a consumer cluster in another
 * process has a conversation, and the run ends when it acked them all (or after two minutes).
 * With serve, the buffers before a "--" argument are committed at once, before any consumer exists
 * (D6: a new consumer gets them in its sync snapshot), and the producer's tables are printed.
 */
public class DRProducerExample {
    /**
     * The producer id goes into the initial ack DR ids of subscribe requests; the consumer id goes
     * into connect and start-cursor requests.
     */
    public static final byte PRODUCER_CLUSTER = 1;
    public static final byte CONSUMER_CLUSTER = 2;
    /**
     * Sent in connects and in the start cursor's ClusterInfo; run also connects at version 6 to
     * print the producer's answer to a different version.
     */
    public static final int PROTOCOL_VERSION = 8;

    /** The consumer cluster's side of the wire: builds requests and reads the producer's frames. */
    public static class Consumer extends DRConsumerProtocol.DRConsumer implements AutoCloseable {
        /**
         * Blocking channel; receive reads through its socket's input stream so that the read
         * timeout set in the constructor bounds each wait.
         */
        private final SocketChannel m_channel;
        /**
         * Stays -1 until a successful connect response sets it, and is handed to every deserialize
         * call.
         */
        private int m_protocolVersion = -1;
        /**
         * Producer messages that arrived while call or nextResponse waited for a control response;
         * drain handles them in arrival order before reading more.
         */
        private final List<DRProducerProtocol.ProducerMessage> m_pending = new ArrayList<>();
        /**
         * One text line per handled buffer, in the order handled; run prints its size.
         */
        public final List<String> served = new ArrayList<>();

        public Consumer(int port) throws IOException, InterruptedException {
            // the producer starts listening on its own thread
            SocketChannel channel = null;
            // Attempts 0 through 50 are 100 ms apart, so the connection gets about five seconds
            // before the last IOException is rethrown.
            for (int attempt = 0; channel == null; attempt++) {
                try {
                    channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", port));
                } catch (IOException e) {
                    if (attempt == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            m_channel = channel;
            // A read waiting longer than 3 s makes receive return null, which drain treats as a
            // quiet producer and call as a missing response.
            m_channel.socket().setSoTimeout(3000);
        }

        void send(CtrlRequest request) throws IOException {
            ByteBuffer buf = ByteBuffer.allocate(request.getSerializedSize());
            request.serialize(buf);
            buf.flip();
            // A channel write may take only part of the buffer, so this loops until all of it is
            // written.
            while (buf.hasRemaining()) {
                m_channel.write(buf);
            }
        }

        /** The next frame's body, or null when none comes within the timeout. */
        ByteBuffer receive() throws IOException {
            // Each frame is a 4-byte big-endian length followed by that many body bytes; both
            // reads loop because a stream read may return fewer bytes than asked.
            ByteBuffer length = ByteBuffer.allocate(4);
            try {
                while (length.hasRemaining()) {
                    int n = m_channel.socket().getInputStream().read(length.array(), length.position(), length.remaining());
                    // A negative count is end of stream, reported as null like a timeout.
                    if (n < 0) {
                        return null;
                    }
                    length.position(length.position() + n);
                }
                ByteBuffer body = ByteBuffer.allocate(length.getInt(0));
                while (body.hasRemaining()) {
                    int n = m_channel.socket().getInputStream().read(body.array(), body.position(), body.remaining());
                    if (n < 0) {
                        return null;
                    }
                    body.position(body.position() + n);
                }
                // Sets the limit to the bytes read and the position to 0 so the deserializer reads
                // the body from its start.
                body.flip();
                return body;
            } catch (SocketTimeoutException e) {
                return null;
            }
        }

        /** Sends the request and returns its response; buffers that arrive first are handled. */
        public CtrlResponse call(CtrlRequest request) throws Exception {
            // Frames that are not control responses are queued in m_pending rather than handled
            // here, so no ack goes out while this request awaits its answer.
            send(request);
            while (true) {
                ByteBuffer frame = receive();
                if (frame == null) {
                    throw new IOException("No response to " + request.getType());
                }
                DRProducerProtocol.ProducerMessage msg = DRProducerProtocol.deserialize(frame, "producer", m_protocolVersion);
                if (msg instanceof DRProducerProtocol.CtrlResponseMessage) {
                    CtrlResponse response = ((DRProducerProtocol.CtrlResponseMessage) msg).call();
                    if (response instanceof DRConsumerProtocol.ConnectResponse
                            && response.getStatus() == DRConsumerProtocol.ResponseStatus.SUCCESS) {
                        // Only a successful connect updates the version, so a rejected connect
                        // leaves later frames decoded with the previous value.
                        m_protocolVersion = ((DRConsumerProtocol.ConnectResponse) response).getProtocolVersion();
                    }
                    return response;
                }
                m_pending.add(msg);
            }
        }

        /** Receives until the producer is quiet, acking each buffer. */
        public void drain() throws Exception {
            // handle acks through call, which may queue more frames; the loop takes those first
            // and returns only when the queue is empty and receive yields null.
            while (true) {
                if (m_pending.isEmpty()) {
                    ByteBuffer frame = receive();
                    if (frame == null) {
                        return;
                    }
                    m_pending.add(DRProducerProtocol.deserialize(frame, "producer", m_protocolVersion));
                }
                handle(m_pending.remove(0));
            }
        }

        /**
         * Prints and acks one buffer: snapshot buffers go to handleSnapshotBuffer, event buffers
         * print their event, and transaction buffers print their DR id range and the rows of their
         * binary log.
         */
        private void handle(DRProducerProtocol.ProducerMessage msg) throws Exception {
            if (!(msg instanceof DRProducerProtocol.BufferDataMessage)) {
                // Messages other than buffer data are ignored and not acked.
                return; // heartbeat
            }
            InvocationBuffer ib = ((DRProducerProtocol.BufferDataMessage) msg).ib;
            String line;
            if (ib.isSnapshotSyncBuffer() || ib.isEndOfSnapshotBuffer()) {
                handleSnapshotBuffer(ib);
                return;
            }
            if (ib.isEventBuffer()) {
                line = "P" + ib.partitionId() + " event " + ib.event();
            } else {
                Object[] params = ib.invocation().getParams().toArray();
                StringBuilder rows = new StringBuilder();
                // The binary DR log is the invocation's sixth parameter; the parser renders each
                // entry through writeLog, and each line is trimmed and indented under the buffer's
                // line.
                ByteBuffer log = ByteBuffer.wrap((byte[]) params[5]);
                DRBufferParser.writeLogBuffer(log, 0, null, new DRBufferParser.LogWriter(null) {
                    @Override
                    public void writeLog(String s) {
                        rows.append("\n    ").append(s.trim());
                    }
                });
                // Start and end DR ids are shown as sequence numbers only.
                line = "P" + ib.partitionId() + " " + ib.invocation().getProcName() + " DR ids "
                        + DRLogSegmentId.getSequenceNumberFromDRId(ib.startDRId()) + ".."
                        + DRLogSegmentId.getSequenceNumberFromDRId(ib.endDRId()) + rows;
            }
            served.add(line);
            System.out.println("served " + line);
            // Acks up to the buffer's end DR id; discard follows the ack, once the buffer is no
            // longer read.
            CtrlResponse ack = call(ackRequest(ib.partitionId(), ib.endDRId(), 0));
            System.out.println("  ack " + ack.getStatus() + " endOfStream="
                    + ((DRConsumerProtocol.AckResponse) ack).isEndOfStream());
            ib.discard();
        }

        /** Rows received in @LoadVoltTable* buffers, per table; partitions whose snapshot ended. */
        public final Map<String, List<String>> snapshotRows = new TreeMap<>();
        public final List<Integer> snapshotEnded = new ArrayList<>();

        /**
         * End-of-snapshot buffers are recorded with their ids and tracker text and are not acked;
         * other buffers here are sync-snapshot chunks whose rows are collected and which are
         * acked.
         */
        private void handleSnapshotBuffer(InvocationBuffer ib) throws Exception {
            String line;
            if (ib.isEndOfSnapshotBuffer()) {
                DRLogSegmentId ids = ib.endOfSnapshotIds();
                ByteBuffer trackers = ib.endOfSnapshotTrackers();
                line = "P" + ib.partitionId() + " END_OF_SNAPSHOT at DR id "
                        + DRLogSegmentId.getSentinelOrSeqNumFromDRId(ids.drId) + " spUniqueId " + ids.spUniqueId
                        + " mpUniqueId " + ids.mpUniqueId + " trackers "
                        + new String(trackers.array(), trackers.position(), trackers.remaining(), StandardCharsets.UTF_8);
                snapshotEnded.add(ib.partitionId());
            } else {
                Object[] params = ib.invocation().getParams().toArray();
                // The table name is the second-to-last parameter and the chunk of rows the last.
                String table = (String) params[params.length - 2];
                VoltTable chunk = (VoltTable) params[params.length - 1];
                List<String> rows = new ArrayList<>();
                while (chunk.advanceRow()) {
                    // Each ROW value is decoded as UTF-8, the same encoding Node uses when it
                    // writes rows.
                    rows.add(new String(chunk.getVarbinary("ROW"), StandardCharsets.UTF_8));
                }
                snapshotRows.computeIfAbsent(table, t -> new ArrayList<>()).addAll(rows);
                line = "P" + ib.partitionId() + " " + ib.invocation().getProcName() + " " + table + " rows "
                        + ib.startDRId() + ".." + ib.endDRId() + " " + rows;
            }
            served.add(line);
            System.out.println("served " + line);
            if (ib.isSnapshotSyncBuffer()) {
                CtrlResponse ack = call(ackRequest(ib.partitionId(), ib.endDRId(), 0));
                System.out.println("  ack " + ack.getStatus());
            }
            ib.discard();
        }

        public CtrlResponse requestSnapshot(int partitions) throws Exception {
            return call(snapshotRequest(partitions));
        }

        /** Sends a snapshot request without waiting for its response (see nextResponse). */
        public void sendSnapshotRequest(int partitions) throws IOException {
            // Pair with nextResponse; frames arriving meanwhile stay in m_pending for drain.
            send(snapshotRequest(partitions));
        }

        /** The next response; buffers that arrive first are kept for drain. */
        public CtrlResponse nextResponse() throws Exception {
            while (true) {
                ByteBuffer frame = receive();
                if (frame == null) {
                    throw new IOException("No response");
                }
                // Unlike call, a response here never updates m_protocolVersion.
                DRProducerProtocol.ProducerMessage msg = DRProducerProtocol.deserialize(frame, "producer", m_protocolVersion);
                if (msg instanceof DRProducerProtocol.CtrlResponseMessage) {
                    return ((DRProducerProtocol.CtrlResponseMessage) msg).call();
                }
                m_pending.add(msg);
            }
        }

        public CtrlResponse subscribeSnapshot(int partition) throws Exception {
            // Differs from subscribe only in its last flag; both start from the producer cluster's
            // initial ack DR id.
            return call(subscribeRequest(partition, true, DRLogSegmentId.makeInitialAckDRId(PRODUCER_CLUSTER), true));
        }

        public CtrlResponse connect(int protocolVersion, long creationId) throws Exception {
            return connect(CONSUMER_CLUSTER, protocolVersion, creationId);
        }

        public CtrlResponse connect(int clusterId, int protocolVersion, long creationId) throws Exception {
            // The same creation id fills both id arguments; the address is loopback with port 0.
            return call(connectRequest(clusterId, creationId, creationId, protocolVersion, "127.0.0.1", 0));
        }

        public CtrlResponse startCursor(long creationId, int partitions) throws Exception {
            // Describes this consumer cluster with one ClusterInfo whose global partition count is
            // what run passes, the producer's partition count.
            DRAgent.ClusterInfo info = DRAgent.ClusterInfo.newBuilder().setClusterId(CONSUMER_CLUSTER)
                    .setCreationId(creationId).setRecoveryId(creationId).setProtocolVersion(PROTOCOL_VERSION)
                    .setGlobalPartitionCount(partitions).build();
            return call(startCursorRequest(Arrays.asList(info)));
        }

        public CtrlResponse query() throws Exception {
            return call(queryRequest(false));
        }

        public CtrlResponse subscribe(int partition) throws Exception {
            return call(subscribeRequest(partition, true, DRLogSegmentId.makeInitialAckDRId(PRODUCER_CLUSTER), false));
        }

        @Override
        public void close() throws IOException {
            m_channel.close();
        }
    }

    /** The producer node: ZooKeeper, messenger, catalog, DRProducer and a gateway per partition. */
    public static class Node implements AutoCloseable {
        public final EmbeddedZooKeeper zk;
        public final RealGaldeVo host;
        public final DRProducer producer;
        public final Map<Integer, PartitionDRGateway> gateways = new TreeMap<>();
        public final int port;
        /**
         * Each pushed buffer takes the next handle from 1000 up; the same value goes to onBinaryDR
         * and transactionCommitted so the two calls refer to one buffer.
         */
        private long m_spHandle = 1000;
        /**
         * One counter for all partitions; a unique id is the counter shifted left 14 bits with the
         * partition id in the low bits, so counter 3 on partition 2 gives (3 << 14) | 2 = 49154.
         */
        private long m_nextUniqueId = 1;
        /**
         * The next DR sequence number of each partition and of the MP initiator, advanced once per
         * logged transaction.
         */
        private final Map<Integer, Long> m_nextSequence = new HashMap<>();

        public Node(File dir, int port, int partitions, ProducerDRGateway.Mode mode, Map<Integer, Long> truncation)
                throws Exception {
            dir.mkdirs();
            zk = new EmbeddedZooKeeper();
            Table votes = new Table("votes", false, true, "is");
            Cluster cluster = new Cluster(DrRoleType.MASTER.value(), PRODUCER_CLUSTER, true,
                    new Database(Arrays.asList(votes)));
            // The host gets its messenger, command log, client interface and one site per
            // partition before being installed as the process-wide instance, and all of this
            // precedes the DR producer.
            host = new RealGaldeVo(1, new CatalogContext(cluster, new DeploymentType(new ClusterType(0))));
            host.setHostMessenger(new HostMessenger(zk.getZK(), 0, new InstanceId(0, System.currentTimeMillis())));
            // command logging on and synchronous: what the producer logs is durable at once
            host.setCommandLog(new CommandLogImpl(true, 10, 1000, new File(dir, "cl").getPath(),
                    new File(dir, "cl_snapshot").getPath()));
            host.setClientInterface(new ClientInterface(0, new ExecutionEngine(), new ClusterSettings(new Properties())));
            for (int p = 0; p < partitions; p++) {
                host.getCartographer().addSite(0, p, p);
            }
            // the cluster routes by a hashinator of its partitions
            TheHashinator.updateHashinator(new ElasticHashinator(partitions).getConfigBytes());
            GaldeVo.setInstance(host);
            // Port 0 means any free port: a server socket binds one, and its number is kept after
            // the socket closes.
            if (port == 0) {
                try (ServerSocket s = new ServerSocket(0)) {
                    port = s.getLocalPort();
                }
            }
            this.port = port;
            // The listening address is published in the cluster metadata in ZooKeeper.
            VoltZK.publishClusterMetadata(zk.getZK(), 0, "127.0.0.1", port);

            File drDir = new File(dir, "dr_overflow");
            producer = new DRProducer(drDir, new File(dir, "dr_snapshot"), mode, true, partitions, 1);
            // The producer agrees globally before any gateway is created on it, and listens only
            // after completeInitialization.
            producer.startAndWaitForGlobalAgreement();
            List<Integer> pids = new ArrayList<>();
            for (int p = 0; p < partitions; p++) {
                pids.add(p);
            }
            // The MP initiator gets a gateway too, so gateways holds partitions + 1 entries;
            // commitMp and streaming count on that.
            pids.add(MpInitiator.MP_INIT_PID);
            for (int p : pids) {
                gateways.put(p, PartitionDRGateway.getInstance(p, producer, StartAction.CREATE));
                // A truncation point makes sequencing resume just after it: recover:0=5 gives
                // partition 0 next sequence 6, while partitions not listed start at 0.
                m_nextSequence.put(p, truncation.containsKey(p) ? truncation.get(p) + 1 : 0L);
            }
            if (mode == ProducerDRGateway.Mode.RECOVER) {
                // The truncation map reaches the producer only in recover mode, and before
                // completeInitialization.
                producer.cacheSnapshotRestoreTruncationPoint(truncation);
            }
            producer.completeInitialization();
            producer.startListening(true, port, "127.0.0.1");
        }

        /** The engine commits the transactions on partition p and pushes them as one buffer. */
        public void commit(int p, List<List<String>> transactions) {
            // The votes table's hash is found by scanning the producer's signature map; it stays 0
            // if no entry names votes.
            long tableHash = 0;
            for (Map.Entry<Long, String> e : producer.getSignatureToTableNames().entrySet()) {
                if (e.getValue().equals("votes")) {
                    tableHash = e.getKey();
                }
            }
            EngineDRBuffer buffer = new EngineDRBuffer();
            long spUniqueId = 0;
            long mpUniqueId = 0;
            List<byte[]> allRows = new ArrayList<>();
            for (List<String> rows : transactions) {
                // Every transaction gets a fresh unique id; the buffer keeps only the last one, as
                // its MP id on the MP initiator and its SP id elsewhere.
                long uniqueId = ((m_nextUniqueId++) << 14) | p;
                if (p == MpInitiator.MP_INIT_PID) {
                    mpUniqueId = uniqueId;
                } else {
                    spUniqueId = uniqueId;
                }
                List<byte[]> rowBytes = new ArrayList<>();
                for (String row : rows) {
                    rowBytes.add(row.getBytes(StandardCharsets.UTF_8));
                }
                // Sequences are consecutive per partition across calls: two transactions with next
                // sequence 0 take 0 and 1 and leave 2.
                long seq = m_nextSequence.get(p);
                m_nextSequence.put(p, seq + 1);
                buffer.addTransaction(uniqueId, seq,
                        p == MpInitiator.MP_INIT_PID ? DRTxnPartitionHashFlag.MULTI : DRTxnPartitionHashFlag.SINGLE,
                        p, tableHash, rowBytes);
                allRows.addAll(rowBytes);
            }
            // the engine's tables take the buffer's rows at once: a snapshot holds the whole buffer or none of it
            host.getClientInterface().getExecutionEngine().commitDR(p, "votes", buffer.lastSequenceNumber(),
                    spUniqueId, mpUniqueId, allRows);
            long spHandle = m_spHandle++;
            PartitionDRGateway gw = gateways.get(p);
            // The buffer covers its first through last sequence numbers and is then marked
            // committed under the same SP handle.
            gw.onBinaryDR(spHandle, p, buffer.firstSequenceNumber(), buffer.lastSequenceNumber(), spUniqueId,
                    mpUniqueId, ExecutionEngine.EventType.NOT_A_EVENT, buffer.toContainer());
            gw.transactionCommitted(spHandle);
        }

        /**
         * The engine commits multi-partition transactions: each partition logs its part of each
         * (row i of a transaction belongs to partition i % partitions) under the transaction's one
         * MP unique id, and pushes its parts as one buffer; the MP initiator logs its part too (no
         * rows: votes is partitioned).
         */
        public void commitMp(List<List<String>> transactions) {
            long tableHash = 0;
            for (Map.Entry<Long, String> e : producer.getSignatureToTableNames().entrySet()) {
                if (e.getValue().equals("votes")) {
                    tableHash = e.getKey();
                }
            }
            List<Long> uniqueIds = new ArrayList<>();
            for (int i = 0; i < transactions.size(); i++) {
                // One unique id per transaction, shared by every partition's part, with the MP
                // initiator's id in the low bits.
                uniqueIds.add(((m_nextUniqueId++) << 14) | MpInitiator.MP_INIT_PID);
            }
            // Excludes the MP initiator's gateway from the partition count used to spread rows.
            int partitions = gateways.size() - 1;
            // Keys come in ascending order from the TreeMap and include the MP initiator, so every
            // partition and the initiator log one buffer each.
            for (int p : gateways.keySet()) {
                EngineDRBuffer buffer = new EngineDRBuffer();
                List<byte[]> allRows = new ArrayList<>();
                for (int t = 0; t < transactions.size(); t++) {
                    List<byte[]> rowBytes = new ArrayList<>();
                    List<String> rows = transactions.get(t);
                    // Row r goes to partition r % partitions: with two partitions and rows a,b,c,
                    // partition 0 takes a and c and partition 1 takes b; the MP initiator takes
                    // none.
                    for (int r = p; p != MpInitiator.MP_INIT_PID && r < rows.size(); r += partitions) {
                        rowBytes.add(rows.get(r).getBytes(StandardCharsets.UTF_8));
                    }
                    // Every partition consumes a sequence number for each transaction even when
                    // its part has no rows.
                    long seq = m_nextSequence.get(p);
                    m_nextSequence.put(p, seq + 1);
                    buffer.addTransaction(uniqueIds.get(t), seq, DRTxnPartitionHashFlag.MULTI, p, tableHash, rowBytes);
                    allRows.addAll(rowBytes);
                }
                // The buffer's MP unique id is its last transaction's, and its SP unique id is 0.
                long mpUniqueId = uniqueIds.get(uniqueIds.size() - 1);
                host.getClientInterface().getExecutionEngine().commitDR(p, "votes", buffer.lastSequenceNumber(),
                        0, mpUniqueId, allRows);
                long spHandle = m_spHandle++;
                PartitionDRGateway gw = gateways.get(p);
                gw.onBinaryDR(spHandle, p, buffer.firstSequenceNumber(), buffer.lastSequenceNumber(), 0,
                        mpUniqueId, ExecutionEngine.EventType.NOT_A_EVENT, buffer.toContainer());
                gw.transactionCommitted(spHandle);
            }
        }

        public VoltTable stats(StatsSelector selector) {
            return host.getStatsAgent().getStatsAggregate(selector, false, System.currentTimeMillis());
        }

        @Override
        public void close() throws Exception {
            // The producer shuts down before the ZooKeeper it was built on closes.
            producer.shutdown();
            zk.close();
        }
    }

    /**
     * Commits the buffers once a consumer cluster streams this cluster's transactions (its sync
     * snapshot, if it asked for one, is over), waits until it acked them all, prints the stats.
     */
    static void serve(Node node, String[] args) throws Exception {
        // One two-minute deadline covers both the wait for a subscriber and the wait for acks.
        long deadline = System.currentTimeMillis() + 120_000;
        // D6: the buffers before "--" are committed before any consumer exists, the rest later
        int split = Arrays.asList(args).indexOf("--");
        if (split > 0) {
            commitAll(node, Arrays.copyOfRange(args, 0, split));
            printTables(node, "Producer tables before any consumer");
            // Keeps the four leading arguments and moves those after "--" into place from index 4,
            // where commitAll starts: DIR PORT N serve a -- b c becomes DIR PORT N serve b c.
            String[] live = Arrays.copyOf(args, 4 + args.length - split - 1);
            System.arraycopy(args, split + 1, live, 4, args.length - split - 1);
            args = live;
        }
        // Without "--" the cluster-3 probe is skipped; with it, the probe runs at most once,
        // during a sync snapshot.
        boolean asked = split < 0;
        while (!streaming(node, false) && System.currentTimeMillis() < deadline) {
            if (!asked && isSendingSnapshot(node)) {
                // another cluster asks for a snapshot while this one's is being sent
                try (Consumer other = new Consumer(node.port)) {
                    other.connect(3, PROTOCOL_VERSION, 4343);
                    print("snapshot request from cluster 3 while one is in progress", other.requestSnapshot(2));
                } catch (IOException e) {
                    System.out.println("snapshot request from cluster 3: " + e.getMessage());
                }
                asked = true;
            }
            // Polls every 10 ms while watching for the snapshot state, every 100 ms after.
            Thread.sleep(asked ? 100 : 10);
        }
        // Checked again because the loop also ends at the deadline.
        if (!streaming(node, false)) {
            System.out.println("No consumer cluster subscribed");
            return;
        }
        System.out.println("A consumer cluster subscribed; committing the buffers");
        commitAll(node, args);
        while (!streaming(node, true) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        System.out.println(streaming(node, true) ? "All buffers acked" : "Not all buffers were acked");
        if (split > 0) {
            printTables(node, "Producer tables");
        }
        printStats(node);
    }

    /** The engine's DR tables, each row as its text. */
    static void printTables(Node node, String what) {
        System.out.println(what + ":");
        // Rows of each table are gathered across all partitions and sorted in natural order, so
        // the printout does not depend on which partition holds a row.
        node.host.getClientInterface().getExecutionEngine().getDRTables().forEach((table, partitions) -> {
            List<String> rows = new ArrayList<>();
            partitions.values().forEach(r -> r.forEach(row -> rows.add(new String(row, StandardCharsets.UTF_8))));
            rows.sort(null);
            System.out.println("  " + table + ": " + rows);
        });
    }

    /** True while the sync snapshot, taken, is being sent to a consumer cluster. */
    static boolean isSendingSnapshot(Node node) {
        // True as soon as any node row reports the sending state; a null table gives false.
        VoltTable t = node.stats(StatsSelector.DRPRODUCERNODE);
        while (t != null && t.advanceRow()) {
            if ("SENDING_SYNC_SNAPSHOT".equals(t.getString("SYNCSNAPSHOTSTATE"))) {
                return true;
            }
        }
        return false;
    }

    /** Commits each P:... argument's buffer (all: its MP transactions on every partition). */
    static void commitAll(Node node, String[] args) {
        // Arguments from index 4 are split at the first ':' into target and body, the body into
        // transactions at '/' and rows at ','; "0:a,b/c" commits one buffer on partition 0 with
        // transactions [a,b] and [c].
        for (int i = 4; i < args.length; i++) {
            String[] pv = args[i].split(":", 2);
            List<List<String>> txns = new ArrayList<>();
            for (String txn : pv[1].split("/")) {
                txns.add(Arrays.asList(txn.split(",")));
            }
            if (pv[0].equals("all")) {
                node.commitMp(txns);
            } else {
                // "mp" logs one buffer on the MP initiator alone, while "all" spreads each
                // transaction's rows over the partitions.
                node.commit(pv[0].equals("mp") ? MpInitiator.MP_INIT_PID : Integer.parseInt(pv[0]), txns);
            }
        }
    }

    /** Whether a consumer subscribed to every transaction stream (and, if asked, acked what they hold). */
    public static boolean streaming(Node node, boolean acked) {
        VoltTable t = node.stats(StatsSelector.DRPRODUCERPARTITION);
        int streams = 0;
        while (t != null && t.advanceRow()) {
            // Any row that is not an UP transaction stream answers false at once.
            if (!"TRANSACTIONS".equals(t.getString("STREAMTYPE")) || !"UP".equals(t.getString("CONNECTION_STATUS"))) {
                return false;
            }
            // With acked set, any stream whose last acked DR id differs from its last queued one
            // answers false.
            if (acked && t.getLong("LASTACKDRID") != t.getLong("LASTQUEUEDDRID")) {
                return false;
            }
            streams++;
        }
        // True only when the rows counted match the gateways, partitions plus the MP initiator; an
        // empty or null table gives 0 and so false.
        return streams == node.gateways.size();
    }

    static void printStats(Node node) {
        for (StatsSelector selector : new StatsSelector[] { StatsSelector.DRPRODUCERPARTITION,
                StatsSelector.DRPRODUCERNODE, StatsSelector.DRPRODUCERCLUSTER }) {
            VoltTable t = node.stats(selector);
            System.out.println(selector + ":");
            while (t.advanceRow()) {
                StringBuilder sb = new StringBuilder("  ");
                // The first three columns are left out of each printed row.
                for (int c = 3; c < t.getColumnCount(); c++) {
                    sb.append(t.getColumnName(c)).append('=').append(t.get(c)).append(' ');
                }
                System.out.println(sb);
            }
        }
    }

    static void print(String what, CtrlResponse response) {
        System.out.println(what + ": " + response.getStatus()
                + (response.getFailureCause() != null ? " (" + response.getFailureCause() + ")" : ""));
    }

    public static void main(String[] args) throws Exception {
        // Any exception prints its stack trace and exits with status 1; otherwise the process
        // exits 0, ending it even if non-daemon threads remain.
        try {
            run(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    static void run(String[] args) throws Exception {
        // Fewer than four arguments print the usage and exit with status 1.
        if (args.length < 4) {
            System.err.println("Usage: DIR PORT PARTITIONS new|recover[:P=SEQ,...]|serve [P:ROW,ROW/ROW...]... (P: a partition, mp or all)");
            System.exit(1);
        }
        File dir = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        int partitions = Integer.parseInt(args[2]);
        // Any mode starting with "recover" selects RECOVER; "new", "serve" and anything else
        // select NEW.
        ProducerDRGateway.Mode mode = args[3].startsWith("recover") ? ProducerDRGateway.Mode.RECOVER
                : ProducerDRGateway.Mode.NEW;
        Map<Integer, Long> truncation = new HashMap<>();
        if (args[3].startsWith("recover:")) {
            // "recover:0=5,1=7" maps partition 0 to 5 and partition 1 to 7; plain "recover" leaves
            // the map empty.
            for (String point : args[3].substring("recover:".length()).split(",")) {
                String[] kv = point.split("=");
                truncation.put(Integer.parseInt(kv[0]), Long.parseLong(kv[1]));
            }
        }
        // The node closes when run returns, after serve or after the default path.
        try (Node node = new Node(dir, port, partitions, mode, truncation)) {
            System.out.println("Producer cluster " + PRODUCER_CLUSTER + " serving on 127.0.0.1:" + node.port);
            if (args[3].equals("serve")) {
                serve(node, args);
                return;
            }

            long creationId = 4242;
            // Sends a subscribe before any connect, a connect at protocol 6, a connect as cluster
            // 3 and a subscribe from cluster 3, printing each response's status and cause.
            try (Consumer early = new Consumer(node.port)) {
                print("subscribe before connect", early.subscribe(0));
                print("connect at protocol 6", early.connect(6, creationId));
                print("connect as cluster 3", early.connect(3, PROTOCOL_VERSION, creationId));
                print("subscribe from cluster 3, which has no conversation", early.subscribe(0));
            }
            // A fresh connection makes the full exchange as cluster 2: connect, start cursor,
            // commits, query, one subscribe per reported partition, then drain.
            try (Consumer consumer = new Consumer(node.port)) {
                DRConsumerProtocol.ConnectResponse connect = (DRConsumerProtocol.ConnectResponse) consumer.connect(PROTOCOL_VERSION, creationId);
                print("connect", connect);
                System.out.println("  catalog CRC " + connect.getCatalogCommandsCRC() + ": "
                        + connect.getSerializedCatalogCommands().trim().replace('\n', ';'));
                print("start cursor", consumer.startCursor(creationId, partitions));
                // the engine commits transactions once the conversation exists
                commitAll(node, args);
                DRConsumerProtocol.QueryResponse query = (DRConsumerProtocol.QueryResponse) consumer.query();
                print("query", query);
                // Each partition the query reports is printed with its next DR id, then
                // subscribed.
                for (DRAgent.PartitionInfo pi : query.getPartitionInfo()) {
                    System.out.println("  P" + pi.getPartitionId() + " next DR id "
                            + DRLogSegmentId.getSentinelOrSeqNumFromDRId(pi.getNextUniqueId()));
                }
                for (DRAgent.PartitionInfo pi : query.getPartitionInfo()) {
                    print("subscribe P" + pi.getPartitionId(), consumer.subscribe(pi.getPartitionId()));
                }
                consumer.drain();
                System.out.println(consumer.served.size() + " buffers served");
            }
            // The statistics are printed after the consumer connection has closed.
            printStats(node);
        }
    }
}
