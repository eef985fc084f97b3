// Stands in for the host server's partition leader notifications.
package org.galdevo;

public interface ClientInterfaceRepairCallback {
    void repairCompleted(int partitionId, long initiatorHSId);

    default void leaderMigrated(int partitionId, long initiatorHSId) {
    }

    default void leaderMigrationStarted(int partitionId, long initiatorHSId) {
    }

    default void leaderMigrationFailed(int partitionId, long initiatorHSId) {
    }
}
