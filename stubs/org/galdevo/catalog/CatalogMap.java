// Stands in for the host server's named catalog children, in the order they were added.
package org.galdevo.catalog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CatalogMap<T> implements Iterable<T> {
    private final Map<String, T> m_items = new LinkedHashMap<>();

    public CatalogMap() {
    }

    public CatalogMap(String name, T item) {
        m_items.put(name, item);
    }

    public void add(String name, T item) {
        m_items.put(name, item);
    }

    public T get(String name) {
        return m_items.get(name);
    }

    @Override
    public Iterator<T> iterator() {
        return m_items.values().iterator();
    }
}
