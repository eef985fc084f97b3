// Stands in for the host server's internal connection: procedures run on behalf of the server
// itself; ClientInterface's handler implements it.
package org.galdevo;

import org.galdevo.catalog.Procedure;
import org.galdevo.client.ProcedureCallback;

public interface InternalConnectionHandler {
    boolean callProcedure(Object user, boolean isAdmin, int timeout, ProcedureCallback cb, String proc,
            Object... args);

    /** connection and backPressure are the host's own handles; none here. */
    boolean callProcedure(Object connection, AuthSystem.AuthUser user, boolean isAdmin,
            StoredProcedureInvocation spi, Procedure procedure, ProcedureCallback cb, boolean ntPriority,
            Object backPressure);
}
