// Stands in for the host server's stored procedure base: only the abort a procedure throws.
package org.galdevo;

public class VoltProcedure {
    public static class VoltAbortException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public VoltAbortException(String message) {
            super(message);
        }
    }
}
