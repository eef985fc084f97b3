// Stands in for the host server's deployment <security> element.
package org.galdevo.compiler.deploymentfile;

public class SecurityType {
    protected Boolean enabled;

    public boolean isEnabled() { return enabled != null && enabled; }

    public void setEnabled(Boolean value) { enabled = value; }
}
