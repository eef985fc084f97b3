// Stands in for the host server's DR catalog serializer: one command per DR'd table (name and
// signature, in catalog order) with the protocol version, and the CRC32 of that text.
package org.galdevo.catalog;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Writes each DR'd table in catalog order as a line of name, signature and partitioning under a
 * protocol line, with the CRC32 of that UTF-8 text; parses such text back into a catalog; and
 * records one error line per shared DR'd table whose signature or partitioning differs.
 */
public class DRCatalogDiffEngine {
    public static DRCatalogCommands serializeCatalogCommandsForDr(Catalog catalog, int protocolVersion) {
        StringBuilder sb = new StringBuilder("protocol ").append(protocolVersion).append('\n');
        Database db = catalog.getClusters().get("cluster").getDatabases().get("database");
        for (Table table : db.getTables()) {
            if (table.getIsdred()) {
                sb.append("table ").append(table.getTypeName()).append(' ').append(table.getSignature())
                        .append(table.getIsreplicated() ? " replicated" : " partitioned").append('\n');
            }
        }
        String commands = sb.toString();
        CRC32 crc = new CRC32();
        crc.update(commands.getBytes(StandardCharsets.UTF_8));
        return new DRCatalogCommands(crc.getValue(), commands);
    }

    /** The catalog the commands describe (its DR'd tables; the protocol line is skipped). */
    public static Catalog deserializeCatalogCommandsForDr(String commands) {
        java.util.List<Table> tables = new java.util.ArrayList<>();
        for (String line : commands.split("\n")) {
            if (line.isEmpty() || line.startsWith("protocol ")) {
                continue;
            }
            String[] f = line.split(" ");
            if (f.length != 4 || !f[0].equals("table")) {
                throw new IllegalArgumentException("Unknown DR catalog command: " + line);
            }
            tables.add(new Table(f[1], f[3].equals("replicated"), true, f[2]));
        }
        return new Catalog(new Cluster("", 0, false, new Database(tables)));
    }

    private final StringBuilder m_errors = new StringBuilder();

    /** Compares the DR'd tables both catalogs have: same signature and partitioning. */
    public DRCatalogDiffEngine(Catalog local, Catalog remote, byte remoteClusterId) {
        CatalogMap<Table> remoteTables = remote.getClusters().get("cluster").getDatabases().get("database").getTables();
        for (Table t : local.getClusters().get("cluster").getDatabases().get("database").getTables()) {
            Table r = remoteTables.get(t.getTypeName());
            if (t.getIsdred() && r != null && r.getIsdred()
                    && (!t.getSignature().equals(r.getSignature()) || t.getIsreplicated() != r.getIsreplicated())) {
                m_errors.append("Table ").append(t.getTypeName()).append(" differs from cluster ")
                        .append(remoteClusterId).append("'s: ").append(t.getSignature()).append(" vs ")
                        .append(r.getSignature()).append('\n');
            }
        }
    }

    public boolean supported() {
        return m_errors.length() == 0;
    }

    public String errors() {
        return m_errors.toString();
    }
}
