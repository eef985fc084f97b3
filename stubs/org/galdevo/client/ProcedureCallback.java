// Stands in for the host server's procedure callback.
package org.galdevo.client;

public interface ProcedureCallback {
    void clientCallback(ClientResponse clientResponse) throws Exception;
}
