// Stands in for the host server's DR catalog serializer: one command per DR'd table (name and
// signature, in catalog order) with the protocol version, and the CRC32 of that text.
package org.galdevo.catalog;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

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
}
