// Stands in for the host server's migrate-row deleter: with no engine here, it keeps the last
// transaction id up to which the stream's migrated rows may be deleted.
package org.galdevo.export;

public class MigrateRowsDeleter {
    private final String m_tableName;
    private final int m_partitionId;
    private volatile long m_deletableTxnId = -1;

    public MigrateRowsDeleter(String tableName, int partitionId) {
        m_tableName = tableName;
        m_partitionId = partitionId;
    }

    public void delete(long deletableTxnId) {
        m_deletableTxnId = Math.max(m_deletableTxnId, deletableTxnId);
    }

    @Override
    public String toString() {
        return "MigrateRowsDeleter " + m_tableName + ":" + m_partitionId + " up to " + m_deletableTxnId;
    }
}
