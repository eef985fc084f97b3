// Stands in for the host server's TTL manager: the timeout of its NT procedure calls.
package org.galdevo;

public class TTLManager {
    public static final int NT_PROC_TIMEOUT = 10 * 60 * 1000;
}
