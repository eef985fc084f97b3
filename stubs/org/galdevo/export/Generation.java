// Stands in for the host server's export generation (the older export mode's container).
package org.galdevo.export;

public interface Generation {
}
