// Stands in for the host server's SNMP trap sender (the node may have none).
package org.galdevo.snmp;

public interface SnmpTrapSender {
    void streamBlocked(String message);
}
