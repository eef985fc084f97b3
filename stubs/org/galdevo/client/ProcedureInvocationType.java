// Stands in for the host server's kinds of procedure call.
package org.galdevo.client;

public enum ProcedureInvocationType {
    ORIGINAL, REPLICATED
}
