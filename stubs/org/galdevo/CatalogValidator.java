// Stands in for the host server's catalog validator contract: a part that checks a deployment
// update before it is applied.
package org.galdevo;

import org.galdevo.compiler.CatalogChangeResult;
import org.galdevo.compiler.deploymentfile.DeploymentType;

public interface CatalogValidator {
    /** False, with ccr.errorMsg set, refuses the update. */
    boolean validateDeploymentUpdates(DeploymentType newDep, DeploymentType curDep, CatalogChangeResult ccr);
}
