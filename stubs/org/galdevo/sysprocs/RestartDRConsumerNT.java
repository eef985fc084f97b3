// Stands in for the host server's @RestartDRConsumerNT: its result has a row per consumer that
// failed to restart (HOST_ID, ERROR).
package org.galdevo.sysprocs;

import org.galdevo.VoltTable;

public class RestartDRConsumerNT {
    public static CharSequence getRestartErrorDetails(VoltTable result) {
        StringBuilder sb = new StringBuilder();
        result.resetRowPosition();
        while (result.advanceRow()) {
            sb.append("Host ").append(result.getLong("HOST_ID")).append(": ").append(result.getString("ERROR")).append('\n');
        }
        return sb;
    }
}
