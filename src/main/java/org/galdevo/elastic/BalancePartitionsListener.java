package org.galdevo.elastic;

import org.galdevo.VoltTable;
import org.galdevo.sysprocs.BalancePartitionsRequest;

/** Told by @BalancePartitions about each range it moves and the tuples moved with it. */
public interface BalancePartitionsListener {
    void hashinatorUpdated(BalancePartitionsRequest.PartitionPair pair);

    boolean isInterested(int tableId, boolean isSource);

    void onTuplesAdded(VoltTable tuples);

    void onTuplesRemoved(VoltTable tuples);

    void release();

    void undo();
}
