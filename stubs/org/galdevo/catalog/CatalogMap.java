// Stands in for the host server's named catalog children. Names are found whatever their case, as
// the catalog keeps them upper-cased.
package org.galdevo.catalog;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CatalogMap<T> implements Iterable<T> {
    private final Map<String, T> m_items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public CatalogMap() {
    }

    public CatalogMap(String name, T item) {
        m_items.put(name, item);
    }

    public T get(String name) {
        return m_items.get(name);
    }

    /** Adds (or replaces) the child of that name; returns it. */
    public T add(String name, T item) {
        m_items.put(name, item);
        return item;
    }

    public int size() {
        return m_items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return m_items.values().iterator();
    }
}
