// Stands in for the host server's catalog compiler result: the difference between two catalogs.
package org.galdevo.compiler;

import org.galdevo.client.ProcedureInvocationType;

/**
 * Fields start at Java defaults, except the two empty arrays and the ORIGINAL invocation type.
 */
public class CatalogChangeResult {
    public String errorMsg = null;
    public String encodedDiffCommands;
    public int expectedCatalogVersion;
    public int nextCatalogVersion;
    public byte[] catalogHash;
    public byte[] deploymentHash;
    public boolean worksWithElastic;
    public String[] tablesThatMustBeEmpty = new String[0];
    public String[] reasonsForEmptyTables = new String[0];
    public boolean requiresSnapshotIsolation;
    public boolean requireCatalogDiffCmdsApplyToEE;
    public boolean hasSchemaChange;
    public boolean requiresNewExportGeneration;
    public boolean hasSecurityUserChange;
    public ProcedureInvocationType invocationType = ProcedureInvocationType.ORIGINAL;
}
