// Stands in for the host server's snapshot completion notice.
package org.galdevo;

public interface SnapshotCompletionInterest {
    class SnapshotCompletionEvent {
        public final String nonce;
        public final boolean didSucceed;

        public SnapshotCompletionEvent(String nonce, boolean didSucceed) {
            this.nonce = nonce;
            this.didSucceed = didSucceed;
        }
    }
}
