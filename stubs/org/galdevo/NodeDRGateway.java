// Stands in for the host server's node-level DR gateway (none in these runs: DR is off).
package org.galdevo;

public interface NodeDRGateway {
}
