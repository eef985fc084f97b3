// Stands in for the host server's metadata serializer: table name, partition, both generation
// ids, encoding, column names and key columns.
package org.galdevo.exportclient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.galdevo.serdes.EncodeFormat;
import org.galdevo.utils.BinaryDequeSerializer;

public class PersistedMetadataSerializer implements BinaryDequeSerializer<PersistedMetadata> {
    @Override
    public byte[] toBytes(PersistedMetadata m) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ExportRowSchema s = m.getSchema();
        out.writeUTF(s.tableName);
        out.writeInt(s.partitionId);
        out.writeLong(s.initialGenerationId);
        out.writeLong(s.generation);
        out.writeUTF(m.getEncodingFormat().name());
        writeList(out, s.names);
        writeList(out, m.getKeyColumns());
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeList(DataOutputStream out, List<String> list) throws IOException {
        out.writeInt(list.size());
        for (String s : list) {
            out.writeUTF(s);
        }
    }

    private static String readUTF(ByteBuffer b) {
        byte[] s = new byte[b.getShort() & 0xffff];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private static List<String> readList(ByteBuffer b) {
        int n = b.getInt();
        List<String> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(readUTF(b));
        }
        return list;
    }

    @Override
    public PersistedMetadata fromBytes(ByteBuffer b) {
        String table = readUTF(b);
        int partition = b.getInt();
        long initGen = b.getLong();
        long gen = b.getLong();
        EncodeFormat format = EncodeFormat.valueOf(readUTF(b));
        List<String> names = readList(b);
        return new PersistedMetadata(new ExportRowSchema(table, partition, initGen, gen, names), format, readList(b));
    }
}
