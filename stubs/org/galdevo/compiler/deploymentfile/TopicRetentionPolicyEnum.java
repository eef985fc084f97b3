// Stands in for the host server's deployment topic retention policies.
package org.galdevo.compiler.deploymentfile;

public enum TopicRetentionPolicyEnum {
    TIME, SIZE
}
