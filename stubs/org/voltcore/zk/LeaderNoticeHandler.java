// Stands in for the host server's leader election callback.
package org.voltcore.zk;

public interface LeaderNoticeHandler {
    void becomeLeader();
}
