// Stands in for the host server's reader of a snapshot table file (.vpt): an int header length,
// a JSON header (tableName, isReplicated, txnId, completed), then chunks, each an int partition
// id, an int length and a flattened VoltTable. Only chunks of the relevant partitions (all when
// null) are returned.
package org.galdevo.sysprocs.saverestore;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json_voltpatches.JSONObject;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.DBBPool.BBContainer;

public class TableSaveFile {
    private final DataInputStream m_in;
    private final String m_tableName;
    private final boolean m_isReplicated;
    private final long m_txnId;
    private final boolean m_completed;
    private final Set<Integer> m_relevantPartitions;
    private BBContainer m_next;

    /**
     * The readAheadChunks argument is ignored in this stub. Chunks are read one at a time on
     * demand, and only the single chunk held in m_next is read ahead.
     */
    public TableSaveFile(FileInputStream fis, int readAheadChunks, Integer[] relevantPartitionIds) throws IOException {
        m_in = new DataInputStream(fis);
        byte[] header = new byte[m_in.readInt()];
        m_in.readFully(header);
        JSONObject json = new JSONObject(new String(header, StandardCharsets.UTF_8));
        m_tableName = json.getString("tableName");
        m_isReplicated = json.getBoolean("isReplicated");
        m_txnId = json.getLong("txnId");
        m_completed = json.getBoolean("completed");
        m_relevantPartitions = relevantPartitionIds == null ? null : new HashSet<>(Arrays.asList(relevantPartitionIds));
        m_next = readChunk();
    }

    private BBContainer readChunk() throws IOException {
        while (true) {
            int partitionId;
            try {
                partitionId = m_in.readInt();
            } catch (EOFException e) {
                return null;
            }
            byte[] table = new byte[m_in.readInt()];
            m_in.readFully(table);
            if (m_relevantPartitions == null || m_relevantPartitions.contains(partitionId)) {
                BBContainer cont = DBBPool.allocateDirect(table.length);
                cont.b().put(table).flip();
                return cont;
            }
        }
    }

    public String getTableName() {
        return m_tableName;
    }

    public boolean isReplicated() {
        return m_isReplicated;
    }

    public long getTxnId() {
        return m_txnId;
    }

    public boolean getCompleted() {
        return m_completed;
    }

    public boolean hasMoreChunks() {
        return m_next != null;
    }

    public BBContainer getNextChunk() throws IOException {
        BBContainer chunk = m_next;
        if (chunk != null) {
            m_next = readChunk();
        }
        return chunk;
    }

    public void close() throws IOException {
        if (m_next != null) {
            m_next.discard();
            m_next = null;
        }
        m_in.close();
    }
}
