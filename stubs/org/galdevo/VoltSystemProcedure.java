// Stands in for the host server's system procedure base: the status a site reports when done.
package org.galdevo;

public class VoltSystemProcedure {
    public static final long STATUS_OK = 0L;
}
