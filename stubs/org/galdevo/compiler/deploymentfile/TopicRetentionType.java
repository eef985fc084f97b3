// Stands in for the host server's deployment topic <retention> element.
package org.galdevo.compiler.deploymentfile;

public class TopicRetentionType {
    protected TopicRetentionPolicyEnum policy;
    protected String limit;

    public TopicRetentionPolicyEnum getPolicy() { return policy; }

    public void setPolicy(TopicRetentionPolicyEnum value) { policy = value; }

    public String getLimit() { return limit; }

    public void setLimit(String value) { limit = value; }
}
