// Stands in for the host server's DR catalog description sent to consumers: the commands and their CRC.
package org.galdevo.catalog;

public class DRCatalogCommands {
    public final long crc;
    public final String commands;

    public DRCatalogCommands(long crc, String commands) {
        this.crc = crc;
        this.commands = commands;
    }
}
