// Stands in for the host server's EXPORT statistics source: the export manager's rows.
package org.galdevo.export;

import java.util.List;

import org.galdevo.ExportStatsBase;
import org.galdevo.GaldeVo;

public class ExportStats extends ExportStatsBase {
    /** The current rows of the node's export manager. */
    public List<ExportStatsRow> getRows(boolean interval) {
        return GaldeVo.getExportManager().getStats(interval);
    }
}
