/*
 * Lifecycle, failure and configuration hooks plus two queries and a listener registration; only
 * start declares checked failures, so callers must handle KeeperException and InterruptedException
 * there.
 */
package org.galdevo.elastic;

import java.util.Collection;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.json_voltpatches.JSONObject;
import org.galdevo.CatalogContext;

/** What the host calls on the node's elastic coordinator. */
public interface ElasticService {
    void start() throws KeeperException, InterruptedException;

    void shutdown();

    void hostsFailed(Collection<Integer> failedHostIds);

    void updateConfig(CatalogContext context);

    JSONObject getResumeMetadata();

    boolean canRemovePartitions();

    void addBalancePartitionsListener(BalancePartitionsListener listener);
}
