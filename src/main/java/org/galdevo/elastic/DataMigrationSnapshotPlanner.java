package org.galdevo.elastic;

import com.google_voltpatches.common.collect.ArrayListMultimap;
import com.google_voltpatches.common.collect.Lists;
import com.google_voltpatches.common.collect.Multimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.iv2.Cartographer;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.galdevo.sysprocs.saverestore.StreamSnapshotRequestConfig;

/**
 * Stateless helper; its only method is static.
 */
public class DataMigrationSnapshotPlanner {
    /**
     * Construct a {@link StreamSnapshotRequestConfig} for data migration by pairing sources and destinations for
     * every new partition.
     * @param partitionDataHosts    Pairing between new partition and hosts it's receiving from. This is pairing between new hosts and old hosts.
     * @return A {@link StreamSnapshotRequestConfig} correspond to the pairing.
     */
    public static StreamSnapshotRequestConfig planForPartitions(Map<Integer, Integer> partitionDataHosts,
            Map<Long, Long> allSinkHSIds, Map<Integer, Long> lowestSinkHSIds, boolean shouldTruncate,
            Database catalog, Cartographer cartographer, int newPartitionCount)
    {
        // use getHostToPartition2HSIdMap to obtain pairing between host and SiteIDs
        Multimap<Integer, Map.Entry<Integer, Long>> hostToHSIds = cartographer.getHostToPartition2HSIdMap();

        List<StreamSnapshotRequestConfig.Stream> streams = Lists.newArrayList();

        for (Map.Entry<Integer, Integer> entry : partitionDataHosts.entrySet()) {
            // The key is used as the new host and the value as the source host when looking up
            // sites and the lowest sink.
            int newHost = entry.getKey();
            int sourceHost = entry.getValue();

            // A Multimap returns an empty collection for an unknown host, so such a host adds no
            // streams.
            Collection<Map.Entry<Integer, Long>> sourceHostHSIds = hostToHSIds.get(sourceHost);
            Collection<Map.Entry<Integer, Long>> newHostHSIds = hostToHSIds.get(newHost);

            // Iterate over both collection to generate 1-1 mapping between new site and old site
            Iterator<Map.Entry<Integer, Long>> sourceHSIdsIter = sourceHostHSIds.iterator();
            Iterator<Map.Entry<Integer, Long>> newHSIdsIter = newHostHSIds.iterator();
            // Sites are paired by position, and extra sites on the larger host stay unpaired; 3
            // source sites and 2 new sites give 2 streams.
            while(sourceHSIdsIter.hasNext() && newHSIdsIter.hasNext()) {
                Map.Entry<Integer, Long> predecessorHSIdPair = sourceHSIdsIter.next();
                long predecessorHSId = predecessorHSIdPair.getValue();

                Map.Entry<Integer, Long> destHSIdPair = newHSIdsIter.next();
                long destHSId = destHSIdPair.getValue();

                Multimap<Long, Long> srcToDest = ArrayListMultimap.create();
                // Each stream maps one source site to the sink of its paired destination site,
                // with the new host's lowest sink attached.
                srcToDest.put(predecessorHSId, allSinkHSIds.get(destHSId));
                streams.add(new StreamSnapshotRequestConfig.Stream(srcToDest, lowestSinkHSIds.get(newHost)));
            }
        }

        return new StreamSnapshotRequestConfig(
                SnapshotUtil.getTablesToSave(catalog, Table::getIsreplicated, false),
                newPartitionCount, streams, shouldTruncate);
    }

}
