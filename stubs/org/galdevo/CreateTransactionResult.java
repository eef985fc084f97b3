// Stands in for the host server's answer to a transaction creation: started, or the partition is
// gone (the caller reroutes).
package org.galdevo;

public enum CreateTransactionResult {
    SUCCESS, PARTITION_REMOVED
}
