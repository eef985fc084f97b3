// Stands in for the host server's supplier whose get may block and throw.
package org.galdevo.utils;

@FunctionalInterface
public interface BlockingSupplier<T, E extends Exception> {
    T get() throws E, InterruptedException;
}
