/*
 * Starts a topics gateway with one ORDERS row and SASL PLAIN credentials set. A Kafka consumer
 * presenting the wrong password must fail authentication on its first poll. The example consumer
 * given the configured credentials must then read the row at offset 1.
 */
package org.galdevo.e3.topics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.SaslAuthenticationException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.galdevo.examples.TopicsExample;
import org.junit.jupiter.api.Test;

/** SASL PLAIN on: a wrong password is refused, the right one reads the topic. */
public class TopicsSaslTest {
    @Test
    void wrongPasswordIsRefusedRightOneAccepted() throws Exception {
        int port;
        // Binds port 0 to find a free port, then frees it for the gateway.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path dir = Files.createTempDirectory("topicssasl");
        Path rows = dir.resolve("rows.csv");
        Files.writeString(rows, "ORDERS,0,1,apple\n");
        // The last argument is a username and password joined by a colon, the pair the gateway
        // accepts. consume below takes the same form.
        TopicsExample.serve(dir.resolve("root").toString(), port, 1, rows.toFile(), "alice:secret");

        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:" + port);
        props.put("group.id", "g");
        props.put("security.protocol", "SASL_PLAINTEXT");
        props.put("sasl.mechanism", "PLAIN");
        // The user is the same and only the password differs, so the refusal comes from the
        // password check.
        props.put("sasl.jaas.config",
                "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"alice\" password=\"wrong\";");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("ORDERS"));
            // The authentication failure surfaces from poll, since subscribe only records the
            // topic and does not connect.
            assertThrows(SaslAuthenticationException.class, () -> consumer.poll(Duration.ofSeconds(10)));
        }
        assertEquals(List.of("ORDERS-0 offset 1: 1,apple"),
                TopicsExample.consume("127.0.0.1:" + port, "g", "ORDERS", 1, "alice:secret"));
    }
}
