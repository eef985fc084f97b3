// Stands in for the host server's topic encodings.
package org.galdevo.serdes;

public enum EncodeFormat {
    CSV, JSON, AVRO, OPAQUE
}
