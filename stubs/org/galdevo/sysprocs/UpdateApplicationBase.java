// Stands in for the host server's catalog update procedure base. The catalog compiler is not part
// of the stand-in, so a diff is always refused with an error message.
package org.galdevo.sysprocs;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.galdevo.compiler.CatalogChangeResult;

public class UpdateApplicationBase {
    private static final AtomicLong GENERATION = new AtomicLong(System.currentTimeMillis());

    public static CatalogChangeResult prepareApplicationCatalogDiff(String invocationName, byte[] operationBytes,
            String operationString, String[] adhocDDLStmts, List<byte[]> replayHashOverride, byte[] replayHash,
            boolean isPromotion, Object user, int nextCatalogVersion) {
        CatalogChangeResult ccr = new CatalogChangeResult();
        ccr.errorMsg = "No catalog compiler in this build: cannot compute a catalog difference for "
                + invocationName + " (version " + nextCatalogVersion + ")";
        return ccr;
    }

    public static long getNextGenerationId() {
        return GENERATION.incrementAndGet();
    }
}
