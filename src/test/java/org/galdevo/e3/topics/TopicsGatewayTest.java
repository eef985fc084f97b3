/*
 * Starts one topics gateway for the whole class on a free loopback port, with three ORDERS rows
 * over two partitions. The tests reach it in two ways: through the example Kafka consumer and
 * producer, and through Conn, a raw socket that writes Kafka request frames by hand and parses the
 * replies. The raw tests cover list-offsets, the frame size limit, and a consumer group's join,
 * sync, heartbeat and expiry rules. One test builds its own gateway around a component whose start
 * fails. The join, sync and heartbeat helpers all use the group "rules", so the group test owns
 * that group's state on the shared gateway.
 */
package org.galdevo.e3.topics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.message.HeartbeatRequestData;
import org.apache.kafka.common.message.HeartbeatResponseData;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.message.JoinGroupResponseData;
import org.apache.kafka.common.message.ListOffsetRequestData;
import org.apache.kafka.common.message.ListOffsetResponseData;
import org.apache.kafka.common.message.RequestHeaderData;
import org.apache.kafka.common.message.SyncGroupRequestData;
import org.apache.kafka.common.message.SyncGroupResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ByteBufferAccessor;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.Message;
import org.galdevo.CatalogContext;
import org.galdevo.catalog.Cluster;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.galdevo.examples.TopicsExample;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google_voltpatches.common.net.HostAndPort;

/** T1 through the gateway with kafka-clients 2.3.1 on loopback, and the group and offset rules it rests on. */
public class TopicsGatewayTest {
    static int s_port;

    @BeforeAll
    static void serve() throws Exception {
        // A ServerSocket on port 0 gets a free port, which is freed again when the try block
        // closes so the gateway can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            s_port = s.getLocalPort();
        }
        Path dir = Files.createTempDirectory("topics");
        Path rows = dir.resolve("rows.csv");
        Files.writeString(rows, "ORDERS,0,1,apple\nORDERS,0,2,pear\nORDERS,1,3,plum\n");
        // The last argument is null here, where the SASL test passes credentials instead.
        TopicsExample.serve(dir.resolve("root").toString(), s_port, 2, rows.toFile(), null);
    }

    @Test
    void consumerGetsTheRowsCommitsAndResumes() {
        String bootstrap = "127.0.0.1:" + s_port;
        // Both consumes use group t1. The first yields exactly two rows, and the merged, sorted
        // list holds each of the three rows once, so the second consume resumed where the first
        // left off.
        List<String> first = TopicsExample.consume(bootstrap, "t1", "ORDERS", 2, null);
        List<String> second = TopicsExample.consume(bootstrap, "t1", "ORDERS", 10, null);
        List<String> all = new java.util.ArrayList<>(first);
        all.addAll(second);
        all.sort(null);
        // Offsets count from 1 within each partition in file order, so ORDERS-0 holds offsets 1
        // and 2 and ORDERS-1 holds offset 1.
        assertEquals(List.of("ORDERS-0 offset 1: 1,apple", "ORDERS-0 offset 2: 2,pear", "ORDERS-1 offset 1: 3,plum"), all);
        assertEquals(2, first.size(), first.toString());
        // Producing is refused, and produce returns the exception instead of throwing it.
        assertInstanceOf(UnsupportedVersionException.class, TopicsExample.produce(bootstrap, "ORDERS", "x"));
    }

    @Test
    void listOffsetsEarliestIsTheFirstSequenceNumber() throws Exception {
        try (Conn c = new Conn()) {
            // In the Kafka protocol, replica id -1 marks an ordinary client and timestamp -2 asks
            // for the earliest offset.
            ListOffsetRequestData request = new ListOffsetRequestData().setReplicaId(-1);
            ListOffsetRequestData.ListOffsetTopic topic = new ListOffsetRequestData.ListOffsetTopic().setName("ORDERS");
            topic.partitions().add(new ListOffsetRequestData.ListOffsetPartition().setPartitionIndex(0).setTimestamp(-2L));
            request.topics().add(topic);
            ListOffsetResponseData response = new ListOffsetResponseData(c.call(ApiKeys.LIST_OFFSETS, 1, request), (short) 1);
            ListOffsetResponseData.ListOffsetPartitionResponse p = response.topics().get(0).partitions().get(0);
            assertEquals(Errors.NONE.code(), p.errorCode());
            // Partition 0's earliest offset is 1, the sequence number of its first row.
            assertEquals(1L, p.offset());
        }
    }

    @Test
    void aFramePastTheRequestSizeLimitClosesTheConnection() throws Exception {
        try (Conn c = new Conn()) {
            // The read timeout makes the test fail after five seconds, instead of hanging, if the
            // gateway keeps the socket open.
            c.m_socket.setSoTimeout(5000);
            // Announces a frame one byte over 104857600 bytes (100 MiB) and sends no body. The
            // gateway must close the connection on the length alone, so the read returns -1.
            c.m_out.writeInt(104_857_600 + 1);
            c.m_out.flush();
            assertEquals(-1, c.m_in.read());
        }
    }

    @Test
    void aComponentThatFailsToStartFailsTheStartAndLetsShutdownGoOn() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // This component's start future fails at once. It registers no handlers and its shutdown
        // does nothing.
        Component failing = new Component() {
            public void registerMessageHandlers(MessageRegistry registry) {
            }
            public CompletableFuture<?> start(TopicsConfiguration configuration) {
                return CompletableFuture.failedFuture(new IllegalStateException("cannot start"));
            }
            public void shutdown() {
            }
        };
        // The port is picked the same way as in serve, so this gateway does not clash with the
        // shared one.
        TopicsGateway gateway = new TopicsGateway(HostAndPort.fromParts("127.0.0.1", port), null, List.of(failing));
        gateway.initialize();
        DeploymentType deployment = new DeploymentType(new ClusterType(0));
        TopicsType topics = new TopicsType();
        topics.setEnabled(true);
        topics.setProperties(List.of(new TopicsType.Property("port", Integer.toString(port))));
        deployment.setTopics(topics);
        Future<?> started = gateway.start(new CatalogContext(new Cluster(DrRoleType.NONE.value()), deployment));
        // The component's failure reaches the future returned by start, which fails with
        // ExecutionException within five seconds.
        assertThrows(ExecutionException.class, () -> started.get(5, TimeUnit.SECONDS));
        // Shutdown must still return without throwing after the failed start.
        gateway.shutdown();
    }

    /** Join, sync, a second member's join rebalancing the group, then the first member expiring. */
    @Test
    void groupRebalancesOnJoinAndDropsAnExpiredMember() throws Exception {
        try (Conn a = new Conn(); Conn b = new Conn()) {
            // An empty member id marks a first join, and the id in the reply is used for every
            // later call from a.
            JoinGroupResponseData joinA = new JoinGroupResponseData(a.call(ApiKeys.JOIN_GROUP, 1, join("")), (short) 1);
            String memberA = joinA.memberId();
            // Alone in the group, a leads and is the only member listed.
            assertEquals(memberA, joinA.leader());
            assertEquals(1, joinA.members().size());
            // a syncs as leader and gives "A" to itself. other equals memberA, so no "B" entry is
            // added.
            SyncGroupResponseData syncA = new SyncGroupResponseData(a.call(ApiKeys.SYNC_GROUP, 0,
                    sync(joinA.generationId(), memberA, memberA)), (short) 0);
            assertEquals("A", new String(syncA.assignment()));

            // b joins: a is told of the rebalance and joins again; both get the next generation
            b.send(ApiKeys.JOIN_GROUP, 1, join(""));
            // a's heartbeat on the old generation is answered with REBALANCE_IN_PROGRESS, which
            // tells it to rejoin.
            HeartbeatResponseData hb = new HeartbeatResponseData(a.call(ApiKeys.HEARTBEAT, 0,
                    heartbeat(joinA.generationId(), memberA)), (short) 0);
            assertEquals(Errors.REBALANCE_IN_PROGRESS.code(), hb.errorCode());
            // a rejoins under its existing id. Its reply and b's pending reply must both carry the
            // old generation plus one.
            JoinGroupResponseData rejoinA = new JoinGroupResponseData(a.call(ApiKeys.JOIN_GROUP, 1, join(memberA)), (short) 1);
            JoinGroupResponseData joinB = new JoinGroupResponseData(b.receive(), (short) 1);
            assertEquals(joinA.generationId() + 1, rejoinA.generationId());
            assertEquals(rejoinA.generationId(), joinB.generationId());
            String memberB = joinB.memberId();
            // the lowest member id leads; only the leader gets the members, and its sync hands out the parts
            boolean aLeads = memberA.compareTo(memberB) < 0;
            assertEquals(aLeads ? memberA : memberB, joinB.leader());
            // Only the leader's join reply has to list both members.
            assertEquals(2, (aLeads ? rejoinA : joinB).members().size());
            Conn follower = aLeads ? b : a;
            String leader = aLeads ? memberA : memberB;
            String other = aLeads ? memberB : memberA;
            // The follower's sync goes first and carries no assignments. Its reply is read only
            // after the leader's sync, which hands out A and B, has returned.
            follower.send(ApiKeys.SYNC_GROUP, 0, sync(joinB.generationId(), other, null));
            (aLeads ? a : b).call(ApiKeys.SYNC_GROUP, 0, sync(joinB.generationId(), leader, other));
            // The follower gets "B", the part the leader's sync assigned to other.
            assertEquals("B", new String(new SyncGroupResponseData(follower.receive(), (short) 0).assignment()));

            // a goes silent: after its session timeout b is told to rejoin, and is then alone
            short error;
            // b heartbeats every 500 ms while a sends nothing. The loop stops at the first error
            // or after 20 s, well past a's 6000 ms session timeout.
            long deadline = System.currentTimeMillis() + 20_000;
            do {
                Thread.sleep(500);
                error = new HeartbeatResponseData(b.call(ApiKeys.HEARTBEAT, 0, heartbeat(joinB.generationId(), memberB)),
                        (short) 0).errorCode();
            } while (error == Errors.NONE.code() && System.currentTimeMillis() < deadline);
            assertEquals(Errors.REBALANCE_IN_PROGRESS.code(), error);
            // b rejoins and is now both leader and sole member, so a has been dropped.
            JoinGroupResponseData alone = new JoinGroupResponseData(b.call(ApiKeys.JOIN_GROUP, 1, join(memberB)), (short) 1);
            assertEquals(memberB, alone.leader());
            assertEquals(1, alone.members().size());
        }
    }

    /**
     * Every member joins group "rules" with 6000 ms session and rebalance timeouts and a single
     * protocol named range with empty metadata.
     */
    static JoinGroupRequestData join(String memberId) {
        JoinGroupRequestData join = new JoinGroupRequestData().setGroupId("rules").setSessionTimeoutMs(6000)
                .setRebalanceTimeoutMs(6000).setMemberId(memberId).setProtocolType("consumer");
        join.protocols().add(new JoinGroupRequestData.JoinGroupRequestProtocol().setName("range").setMetadata(new byte[0]));
        return join;
    }

    /** The leader gives "A" to itself and "B" to the other member (if any). */
    static SyncGroupRequestData sync(int generation, String memberId, String other) {
        SyncGroupRequestData sync = new SyncGroupRequestData().setGroupId("rules").setGenerationId(generation)
                .setMemberId(memberId);
        // With other null, as a follower sends it, the sync carries no assignments.
        if (other != null) {
            sync.assignments().add(new SyncGroupRequestData.SyncGroupRequestAssignment().setMemberId(memberId)
                    .setAssignment("A".getBytes()));
            // other equal to memberId means the leader is alone, so only its own "A" entry is
            // sent.
            if (!other.equals(memberId)) {
                sync.assignments().add(new SyncGroupRequestData.SyncGroupRequestAssignment().setMemberId(other)
                        .setAssignment("B".getBytes()));
            }
        }
        return sync;
    }

    static HeartbeatRequestData heartbeat(int generation, String memberId) {
        return new HeartbeatRequestData().setGroupId("rules").setGenerationId(generation).setMemberId(memberId);
    }

    /** A Kafka connection to the gateway: length-prefixed requests with header v0, replies after a correlation id. */
    static class Conn implements AutoCloseable {
        /**
         * The field initializers open the socket and its streams when the object is built, which
         * is why the empty constructor declares throws Exception.
         */
        final Socket m_socket = new Socket("127.0.0.1", s_port);
        final DataOutputStream m_out = new DataOutputStream(m_socket.getOutputStream());
        final DataInputStream m_in = new DataInputStream(m_socket.getInputStream());
        /**
         * Correlation ids start at 1 and rise by one per send. receive only checks that a reply's
         * first int is positive.
         */
        int m_correlation;

        Conn() throws Exception {
        }

        void send(ApiKeys key, int version, Message body) throws Exception {
            RequestHeaderData header = new RequestHeaderData().setRequestApiKey(key.id)
                    .setRequestApiVersion((short) version).setCorrelationId(++m_correlation).setClientId("test");
            // The buffer is sized for header v0 plus the body at the requested version, so array()
            // holds exactly the frame that follows the length.
            ByteBuffer buf = ByteBuffer.allocate(header.size((short) 0) + body.size((short) version));
            header.write(new ByteBufferAccessor(buf), (short) 0);
            body.write(new ByteBufferAccessor(buf), (short) version);
            // A Kafka frame is a 4-byte big-endian length followed by that many bytes, and
            // DataOutputStream writes ints big-endian.
            m_out.writeInt(buf.capacity());
            m_out.write(buf.array());
            m_out.flush();
        }

        ByteBufferAccessor receive() throws Exception {
            // Reads one length-prefixed reply and consumes its leading int, the correlation id, so
            // the returned accessor starts at the response body.
            byte[] reply = new byte[m_in.readInt()];
            m_in.readFully(reply);
            ByteBuffer buf = ByteBuffer.wrap(reply);
            assertTrue(buf.getInt() > 0);
            return new ByteBufferAccessor(buf);
        }

        ByteBufferAccessor call(ApiKeys key, int version, Message body) throws Exception {
            send(key, version, body);
            return receive();
        }

        @Override
        public void close() throws Exception {
            m_socket.close();
        }
    }
}
