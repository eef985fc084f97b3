// Stands in for the host server's transaction state ordered by transaction id.
package org.galdevo.dtxn;

public abstract class OrderableTransaction {
    public final long txnId;
    public final long uniqueId;
    public final long initiatorHSId;

    public OrderableTransaction(long txnId, long uniqueId, long initiatorHSId) {
        this.txnId = txnId;
        this.uniqueId = uniqueId;
        this.initiatorHSId = initiatorHSId;
    }

    public abstract boolean isDurable();
}
