// Stands in for the host server's deployment <topics> element.
package org.galdevo.compiler.deploymentfile;

public class TopicsType {
    protected String threadpool;

    public String getThreadpool() { return threadpool; }

    public void setThreadpool(String value) { threadpool = value; }
}
