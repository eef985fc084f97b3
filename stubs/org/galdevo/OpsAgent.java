// Stands in for the host server's operator actions: @Statistics with a selector name answers, on
// the connection's write stream, a length-prefixed response holding the stats agent's aggregate
// for that selector (the TABLE selector: TABLE_NAME and TUPLE_COUNT columns, empty when no table
// registered its statistics).
package org.galdevo;

import java.nio.ByteBuffer;

import org.galdevo.client.ClientResponse;
import org.voltcore.network.Connection;

public class OpsAgent {
    private final StatsAgent m_statsAgent;

    public OpsAgent(StatsAgent statsAgent) {
        m_statsAgent = statsAgent;
    }

    public void performOpsAction(Connection c, long clientHandle, OpsSelector selector, ParameterSet params) {
        ClientResponseImpl response;
        try {
            StatsSelector stats = StatsSelector.valueOf(String.valueOf(params.toArray()[0]));
            VoltTable table = m_statsAgent.getStatsAggregate(stats, ((Number) params.toArray()[1]).intValue() != 0,
                    System.currentTimeMillis());
            if (table == null && stats == StatsSelector.TABLE) {
                table = new VoltTable(new VoltTable.ColumnInfo("TABLE_NAME", VoltType.STRING),
                        new VoltTable.ColumnInfo("TUPLE_COUNT", VoltType.BIGINT));
            }
            response = table == null
                    ? new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, (byte) 0, null, new VoltTable[0],
                            "No statistics for " + stats, clientHandle)
                    : new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, null, new VoltTable[] { table }, null,
                            clientHandle);
        } catch (IllegalArgumentException e) {
            response = new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, (byte) 0, null, new VoltTable[0],
                    "Invalid statistics selector " + params.toArray()[0], clientHandle);
        }
        ByteBuffer buf = ByteBuffer.allocate(4 + response.getSerializedSize());
        buf.putInt(response.getSerializedSize());
        response.flattenToBuffer(buf);
        buf.flip();
        c.writeStream().enqueue(buf);
    }
}
