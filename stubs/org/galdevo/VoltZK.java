// Stands in for the host server's ZooKeeper layout: the node paths the command log uses.
package org.galdevo;

public class VoltZK {
    public static final String request_truncation_snapshot = "/db/request_truncation_snapshot";
    /** Sequential children of request_truncation_snapshot, one per requested snapshot. */
    public static final String request_truncation_snapshot_node = request_truncation_snapshot + "/request_";
}
