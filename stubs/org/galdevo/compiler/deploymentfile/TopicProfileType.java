// Stands in for the host server's deployment topic <profile> element.
package org.galdevo.compiler.deploymentfile;

public class TopicProfileType {
    protected String name;
    protected TopicRetentionType retention;

    public String getName() { return name; }

    public void setName(String value) { name = value; }

    public TopicRetentionType getRetention() { return retention; }

    public void setRetention(TopicRetentionType value) { retention = value; }
}
