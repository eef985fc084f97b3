// T1: streams served as topics over the Kafka protocol.
//   serve DATAROOT PORT PARTITIONS ROWS_FILE SECONDS [USER:PASSWORD]
//     plays the host: a catalog whose streams (from ROWS_FILE, as in ExportExample) are topics,
//     topics enabled on 127.0.0.1:PORT (0: a free port), one host leading every partition, with
//     SASL PLAIN and that one user when USER:PASSWORD is given; it makes the export manager (which
//     makes the topics gateway), initializes it, starts its listeners and polling (and the
//     partitions' tasks, such as the group offset pruner), pushes each
//     stream partition's rows in one buffer as the engine would, then serves for SECONDS.
//   consume HOST:PORT GROUP TOPIC MAX [USER:PASSWORD]
//     a kafka-clients consumer of the group: subscribes, prints the rows it gets (up to MAX, until
//     5 s pass with none), commits the offset after the last printed one (commitSync) and leaves.
//   produce HOST:PORT TOPIC VALUE
//     a kafka-clients producer sending one record; prints how the gateway answers.
package org.galdevo.examples;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.galdevo.AuthSystem;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ElasticHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.TableType;
import org.galdevo.TheHashinator;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.galdevo.e3.E3ExportManager;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.utils.VoltFile;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.InstanceId;
import org.voltcore.zk.EmbeddedZooKeeper;

import com.google_voltpatches.common.net.HostAndPort;

public class TopicsExample {
    public static void main(String[] args) throws Exception {
        switch (args[0]) {
        case "serve":
            E3ExportManager em = serve(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                    new File(args[4]), args.length > 6 ? args[6] : null);
            Thread.sleep(Long.parseLong(args[5]) * 1000);
            em.shutdown();
            break;
        case "consume":
            consume(args[1], args[2], args[3], Integer.parseInt(args[4]), args.length > 5 ? args[5] : null);
            break;
        case "produce":
            produce(args[1], args[2], args[3]);
            break;
        default:
            System.out.println("usage: serve|consume|produce ...");
        }
        System.exit(0);
    }

    /** The node serving its streams as topics; returns its export manager once the rows are pushed. */
    public static E3ExportManager serve(String dataRoot, int port, int partitions, File rowsFile, String user)
            throws Exception {
        if (port == 0) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        // the rows per stream and partition, and the streams' column counts
        Map<String, Map<Integer, List<String[]>>> rows = new LinkedHashMap<>();
        Map<String, Integer> columns = new TreeMap<>();
        for (String line : Files.readAllLines(rowsFile.toPath())) {
            if (line.isBlank()) {
                continue;
            }
            String[] f = line.split(",");
            rows.computeIfAbsent(f[0], s -> new TreeMap<>()).computeIfAbsent(Integer.parseInt(f[1]), p -> new ArrayList<>())
                    .add(java.util.Arrays.copyOfRange(f, 2, f.length));
            columns.merge(f[0], f.length - 2, Math::max);
        }

        // the catalog: the streams, each a topic; topics enabled; security when a user is given
        DeploymentType deployment = new DeploymentType(new ClusterType(0));
        deployment.getExport().setDefaultpoolsize(2);
        TopicsType topics = new TopicsType();
        topics.setEnabled(true);
        topics.setProperties(List.of(new TopicsType.Property("port", Integer.toString(port))));
        deployment.setTopics(topics);
        CatalogContext ctx = new CatalogContext(new Cluster(DrRoleType.NONE.value()), deployment);
        ctx.m_genId = 1;
        if (user != null) {
            String[] up = user.split(":", 2);
            deployment.getSecurity().setEnabled(true);
            ctx.authSystem.setSecurity(true, AuthSystem.AuthProvider.HASH);
            ctx.authSystem.addUser(up[0], up[1], List.of("users"), List.of());
        }
        List<Table> tables = new ArrayList<>();
        for (Map.Entry<String, Integer> s : columns.entrySet()) {
            Table t = new Table(s.getKey(), false);
            t.setTabletype(TableType.STREAM.get());
            t.setIstopic(true);
            for (int c = 1; c <= s.getValue(); c++) {
                t.getColumnNames().add("C" + c);
            }
            tables.add(t);
        }
        ctx.database = new Database(tables);

        // the node: one host leading every partition, the hashinator over them
        EmbeddedZooKeeper zk = new EmbeddedZooKeeper();
        HostMessenger hm = new HostMessenger(zk.getZK(), 0, new InstanceId(0, System.currentTimeMillis()));
        RealGaldeVo node = new RealGaldeVo(1, ctx);
        node.getConfig().m_galdevoRoot = new VoltFile(dataRoot);
        node.getConfig().m_topicsHostPort = HostAndPort.fromParts("127.0.0.1", port);
        node.setHostMessenger(hm);
        GaldeVo.setInstance(node);
        Map<Integer, Integer> partitionsToSites = new HashMap<>();
        node.getCartographer().setLocalHostId(0);
        for (int p = 0; p < partitions; p++) {
            node.getCartographer().addSite(0, p, CoreUtils.getHSIdFromHostAndSite(0, p));
            partitionsToSites.put(p, p);
        }
        TheHashinator.updateHashinator(new ElasticHashinator(partitions).getConfigBytes());
        ClientInterface ci = new ClientInterface(0, null, new ClusterSettings(new Properties()));
        node.setClientInterface(ci);

        E3ExportManager em = new E3ExportManager(0, node.getConfig(), ctx, hm);
        GaldeVo.setExportManager(em);
        em.initialize(ctx, partitionsToSites, false);
        em.startListeners(ci);
        em.startPolling(ctx);
        node.getTaskManager().enableTasksOnPartitions();

        // the engine's part: one buffer of rows per stream partition
        for (Map.Entry<String, Map<Integer, List<String[]>>> s : rows.entrySet()) {
            for (Map.Entry<Integer, List<String[]>> p : s.getValue().entrySet()) {
                long last = p.getValue().size();
                long uniqueId = UniqueIdGenerator.makeIdFromComponents(System.currentTimeMillis(), 0, p.getKey());
                ByteBuffer b = ExportExample.rowsBuffer(p.getKey(), 1, uniqueId, p.getValue());
                em.pushBuffer(p.getKey(), s.getKey(), 1, last, last, uniqueId, DBBPool.wrapBB(b));
                System.out.println("pushed " + s.getKey() + ":" + p.getKey() + " rows 1.." + last);
            }
        }
        System.out.println("topics on 127.0.0.1:" + port);
        return em;
    }

    private static Properties clientProperties(String bootstrap, String user) {
        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrap);
        if (user != null) {
            String[] up = user.split(":", 2);
            props.put("security.protocol", "SASL_PLAINTEXT");
            props.put("sasl.mechanism", "PLAIN");
            props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                    + up[0] + "\" password=\"" + up[1] + "\";");
        }
        return props;
    }

    /** Prints up to max records of the topic; commits after the last printed one. Returns them. */
    public static List<String> consume(String bootstrap, String group, String topic, int max, String user) {
        Properties props = clientProperties(bootstrap, user);
        props.put("group.id", group);
        props.put("enable.auto.commit", "false");
        props.put("auto.offset.reset", "earliest");
        props.put("max.poll.records", "1");
        List<String> got = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(topic));
            Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
            long idleUntil = System.currentTimeMillis() + 5_000;
            while (got.size() < max && System.currentTimeMillis() < idleUntil) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    String line = r.topic() + "-" + r.partition() + " offset " + r.offset() + ": " + r.value();
                    System.out.println(line);
                    got.add(line);
                    offsets.put(new TopicPartition(r.topic(), r.partition()), new OffsetAndMetadata(r.offset() + 1));
                    idleUntil = System.currentTimeMillis() + 5_000;
                }
            }
            consumer.commitSync(offsets);
            System.out.println("committed " + offsets);
        } catch (Exception e) {
            System.out.println("consumer failed: " + e);
        }
        return got;
    }

    /** Sends one record and prints the answer; returns why it was refused, or null. */
    public static Throwable produce(String bootstrap, String topic, String value) {
        Properties props = clientProperties(bootstrap, null);
        props.put("retries", "0");
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>(topic, value)).get();
            System.out.println("produced");
            return null;
        } catch (Exception e) {
            System.out.println("produce refused: " + e.getCause());
            return e.getCause();
        }
    }
}
