// Stands in for the host server's DDL compiler: the names of the hidden columns of the conflict
// meta tables the execution engine hands to the DR conflict resolution.
package org.galdevo.compiler;

public class DDLCompiler {
    public static final String DR_CLUSTER_ID_COLUMN_NAME = "DR_CLUSTER_ID";
    public static final String DR_TIMESTAMP_COLUMN_NAME = "DR_TIMESTAMP";
    public static final String DR_CONFLICTS_ON_PK_COLUMN_NAME = "DR_CONFLICTS_ON_PK";
}
