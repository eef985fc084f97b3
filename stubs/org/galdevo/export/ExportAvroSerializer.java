// Stands in for the host server's Avro serializer of export rows: each row as an Avro record in
// binary encoding, every field a union of null and its type (long, double, string, bytes), behind
// the framing byte 0 and the id of the record's schema, the schemas kept per name (as the host's
// schema registry would) and dropped with their topic.
package org.galdevo.export;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.galdevo.compiler.deploymentfile.AvroType;
import org.galdevo.exportclient.ExportRow;

public class ExportAvroSerializer {
    private volatile String m_namespace;
    private final Map<String, Integer> m_schemaIds = new ConcurrentHashMap<>();
    private final AtomicInteger m_nextId = new AtomicInteger(1);

    public ExportAvroSerializer(AvroType avro) {
        updateConfig(avro);
    }

    public void updateConfig(AvroType avro) {
        String namespace = avro == null ? null : avro.getNamespace();
        if (m_namespace != null && !m_namespace.equals(namespace)) {
            m_schemaIds.clear();
        }
        m_namespace = namespace;
    }

    public static String getKeySchemaName(String table) {
        return table + "_key";
    }

    public static String getValueSchemaName(String table) {
        return table + "_value";
    }

    public void dropTopic(String topic) {
        m_schemaIds.remove(getKeySchemaName(topic));
        m_schemaIds.remove(getValueSchemaName(topic));
    }

    /** The row's record: schema id of (namespace, name, column names), then each field. */
    public byte[] serialize(ExportRow row, String schemaName) {
        List<String> names = row.names;
        int id = m_schemaIds.computeIfAbsent(m_namespace + "." + schemaName + names, n -> m_nextId.getAndIncrement());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.writeBytes(ByteBuffer.allocate(4).putInt(id).array());
        for (Object v : row.values) {
            if (v == null) {
                writeLong(out, 0);
                continue;
            }
            writeLong(out, 1);
            if (v instanceof Double || v instanceof Float) {
                out.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(((Number) v).doubleValue()).array());
            } else if (v instanceof Number) {
                writeLong(out, ((Number) v).longValue());
            } else {
                byte[] bytes = v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
                writeLong(out, bytes.length);
                out.writeBytes(bytes);
            }
        }
        return out.toByteArray();
    }

    /** Avro's zig-zag variable-length long. */
    private static void writeLong(ByteArrayOutputStream out, long n) {
        long z = (n << 1) ^ (n >> 63);
        while ((z & ~0x7FL) != 0) {
            out.write((int) ((z & 0x7F) | 0x80));
            z >>>= 7;
        }
        out.write((int) z);
    }
}
