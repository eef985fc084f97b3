// Stands in for the host server's utilities: this host is the edition that loads the add-on modules;
// host:port strings.
package org.galdevo.utils;

public class MiscUtils {
    public static boolean isPro() {
        return true;
    }

    public static String getHostnameColonPortString(String hostname, int port) {
        return hostname + ":" + port;
    }
}
