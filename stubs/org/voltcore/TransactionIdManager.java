// Stands in for the host server's pre-IV2 transaction id layout: the initiator id sits in the low
// 14 bits of the id.
package org.voltcore;

public class TransactionIdManager {
    public static long getInitiatorIdFromTransactionId(long txnId) {
        return txnId & ((1L << 14) - 1);
    }
}
