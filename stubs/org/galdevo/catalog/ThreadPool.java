// Stands in for the host server's catalog thread pool.
package org.galdevo.catalog;

public class ThreadPool {
    private final String m_name;
    private final int m_size;

    public ThreadPool(String name, int size) {
        m_name = name;
        m_size = size;
    }

    public String getTypeName() { return m_name; }

    public int getSize() { return m_size; }
}
