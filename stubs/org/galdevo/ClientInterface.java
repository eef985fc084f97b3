// Stands in for the host server's client interface: the connection ids reserved for replay, and
// @ExecuteTask run on the node's sites (one STATUS row per site: 0 done, -1 unknown task).
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.client.ClientResponse;
import org.galdevo.jni.ExecutionEngine;

public class ClientInterface {
    public static final long CL_REPLAY_BASE_CID = Long.MIN_VALUE + 100;

    /** The DR protocol version the sites were last told to use; -1 before any. */
    private volatile int m_drProtocolVersion = -1;

    /** params: int task type (ExecutionEngine.TaskType ordinal), then the task's own parameters. */
    public ClientResponse callExecuteTask(int timeoutMillis, byte[] params) throws IOException, InterruptedException {
        ByteBuffer buf = ByteBuffer.wrap(params);
        int taskId = buf.getInt();
        long status = 0;
        if (taskId == ExecutionEngine.TaskType.SET_DR_PROTOCOL_VERSION.ordinal()) {
            m_drProtocolVersion = buf.getInt();
        } else {
            status = -1;
        }
        VoltTable result = new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT));
        int sites = Math.max(1, GaldeVo.instance().getCartographer().getPartitionCount());
        for (int i = 0; i < sites; i++) {
            result.addRow(status);
        }
        return new ClientResponseImpl(ClientResponse.SUCCESS, new VoltTable[] { result }, null);
    }
}
