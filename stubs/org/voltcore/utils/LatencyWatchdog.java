// Stands in for the host server's thread latency watchdog; nothing watches here.
package org.voltcore.utils;

public class LatencyWatchdog {
    public static void pet() {
    }
}
