// Stands in for the host server's deployment <ssl> element.
package org.galdevo.compiler.deploymentfile;

public class SslType {
    protected boolean enabled;
    protected boolean external;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean value) { enabled = value; }

    public boolean isExternal() { return external; }

    public void setExternal(boolean value) { external = value; }
}
