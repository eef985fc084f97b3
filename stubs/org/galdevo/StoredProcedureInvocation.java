// Stands in for the host server's procedure call: name, parameters, client handle and type.
package org.galdevo;

import org.galdevo.client.ProcedureInvocationType;

public class StoredProcedureInvocation {
    public long clientHandle = -1;
    public ProcedureInvocationType type = ProcedureInvocationType.ORIGINAL;
    private String m_procName;
    private ParameterSet m_params = ParameterSet.emptyParameterSet();

    public String getProcName() { return m_procName; }
    public void setProcName(String name) { m_procName = name; }
    public ParameterSet getParams() { return m_params; }
    public void setParams(Object... params) { m_params = ParameterSet.fromArrayNoCopy(params); }
    public long getClientHandle() { return clientHandle; }
    public void setClientHandle(long handle) { clientHandle = handle; }
}
