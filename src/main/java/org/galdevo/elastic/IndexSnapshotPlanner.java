/*
 * Builds an index snapshot request by turning the ownership multimap into one PartitionRanges
 * entry per key, each holding that key's ownerships as converted by ElasticOperationUtils, and
 * pairing that list with the given index tables in a new IndexSnapshotRequestConfig.
 */
package org.galdevo.elastic;

import com.google_voltpatches.common.collect.Lists;
import com.google_voltpatches.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.galdevo.SnapshotTableInfo;
import org.galdevo.sysprocs.saverestore.IndexSnapshotRequestConfig;

public class IndexSnapshotPlanner {

    public static IndexSnapshotRequestConfig plan(List<SnapshotTableInfo> indexes,
                                                  Multimap<Integer, ElasticRangeOwnership> rangeOwnerships) {
        List<IndexSnapshotRequestConfig.PartitionRanges> partitionRanges = Lists.newArrayList();
        // asMap groups every ownership under its key, so each key is visited once; an empty
        // multimap yields an empty partition list.
        for (Map.Entry<Integer, Collection<ElasticRangeOwnership>> range : rangeOwnerships.asMap().entrySet()) {
            Map<Integer, Integer> ranges = ElasticOperationUtils.convertOwnershipToRanges(range.getValue());
            partitionRanges.add(new IndexSnapshotRequestConfig.PartitionRanges(range.getKey(), ranges));
        }
        return new IndexSnapshotRequestConfig(indexes, partitionRanges);
    }

}
