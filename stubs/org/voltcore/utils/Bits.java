// Stands in for the host server's memory helpers: the page size of this platform.
package org.voltcore.utils;

public class Bits {
    public static int pageSize() {
        return 4096;
    }
}
