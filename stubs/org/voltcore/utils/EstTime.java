// Stands in for the host server's cheap clock: here the system clock itself.
package org.voltcore.utils;

public class EstTime {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
