// Stands in for the host server's EXPORT statistics source.
package org.galdevo.export;

import org.galdevo.ExportStatsBase;

public class ExportStats extends ExportStatsBase {
}
