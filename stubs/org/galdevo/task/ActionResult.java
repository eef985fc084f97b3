// Stands in for the host server's result of a scheduled action: the procedure it called (if any),
// its parameters and response.
package org.galdevo.task;

import org.galdevo.client.ClientResponse;

public class ActionResult {
    private final String m_procedure;
    private final Object[] m_parameters;
    private final ClientResponse m_response;

    ActionResult(String procedure, Object[] parameters, ClientResponse response) {
        m_procedure = procedure;
        m_parameters = parameters;
        m_response = response;
    }

    public String getProcedure() {
        return m_procedure;
    }

    public Object[] getProcedureParameters() {
        return m_parameters;
    }

    /** Null for a plain callback. */
    public ClientResponse getResponse() {
        return m_response;
    }
}
