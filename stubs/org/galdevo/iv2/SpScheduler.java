// Stands in for the host server's partition scheduler: who is told when unique ids became durable.
package org.galdevo.iv2;

public class SpScheduler {
    public interface DurableUniqueIdListener {
        void lastUniqueIdsMadeDurable(long spUniqueId, long mpUniqueId);
    }
}
