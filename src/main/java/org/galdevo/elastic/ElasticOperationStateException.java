package org.galdevo.elastic;

/** The elastic operation state could not be read or written. */
public class ElasticOperationStateException extends Exception {
    private static final long serialVersionUID = 1L;

    public ElasticOperationStateException(String message) {
        super(message);
    }

    public ElasticOperationStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
