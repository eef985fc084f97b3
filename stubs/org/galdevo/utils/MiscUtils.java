// Stands in for the host server's utilities: this host is the edition that loads the add-on modules.
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.galdevo.StoredProcedureInvocation;

public class MiscUtils {
    public static boolean isPro() {
        return true;
    }

    /** The invocation written to its byte form and read back, as the command log would store it. */
    public static StoredProcedureInvocation roundTripForCL(StoredProcedureInvocation invocation) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(invocation.getSerializedSize());
        invocation.flattenToBuffer(buf);
        buf.flip();
        StoredProcedureInvocation copy = new StoredProcedureInvocation();
        copy.initFromBuffer(buf);
        return copy;
    }
}
