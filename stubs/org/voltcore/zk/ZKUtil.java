// Stands in for the host server's ZooKeeper helpers.
package org.voltcore.zk;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;

public class ZKUtil {
    public static String joinZKPath(String path, String name) {
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    /** Deletes path and everything under it; a missing node is no error. */
    public static void deleteRecursively(ZooKeeper zk, String path) throws KeeperException, InterruptedException {
        try {
            for (String child : zk.getChildren(path, false)) {
                deleteRecursively(zk, joinZKPath(path, child));
            }
            zk.delete(path, -1);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        }
    }
}
