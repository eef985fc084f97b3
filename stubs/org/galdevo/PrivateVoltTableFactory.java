// Stands in for the host server's table factory: a table read from its flattened form.
package org.galdevo;

import java.nio.ByteBuffer;

public class PrivateVoltTableFactory {
    public static VoltTable createVoltTableFromBuffer(ByteBuffer buf, boolean readOnly) {
        return VoltTable.fromBuffer(buf.duplicate());
    }
}
