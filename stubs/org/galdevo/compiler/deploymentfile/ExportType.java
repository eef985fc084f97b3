// Stands in for the host server's deployment <export> element.
package org.galdevo.compiler.deploymentfile;

public class ExportType {
    protected Integer defaultpoolsize;

    public Integer getDefaultpoolsize() { return defaultpoolsize; }

    public void setDefaultpoolsize(Integer value) { defaultpoolsize = value; }
}
