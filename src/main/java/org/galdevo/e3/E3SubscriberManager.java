/*
 * Contract for managing export topic subscribers: polling is switched on and off, with disabling
 * returning a latch, state is refreshed from a catalog and a map of topic partitions to export
 * data sources, and per-user topic access is reported as Kafka error codes.
 */
package org.galdevo.e3;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.kafka.common.protocol.Errors;
import org.galdevo.AuthSystem;
import org.galdevo.CatalogContext;
import org.galdevo.VoltTable;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.export.StreamControlOperation;

public interface E3SubscriberManager {

    void enablePolling();

    CountDownLatch disablePolling();

    void update(CatalogContext catalog, Map<TopicPartition, E3ExportDataSource> sources);

    void updateCatalog(final CatalogContext catalog);

    Errors checkAllowedTopic(AuthSystem.AuthUser user, String topic, boolean isWrite);

    Collection<String>  getAllowedTopics(AuthSystem.AuthUser user);

    void shutdown();

    void processTopicControl(String topic, StreamControlOperation operation, Set<Integer> partitionsInUse, VoltTable result);

}
