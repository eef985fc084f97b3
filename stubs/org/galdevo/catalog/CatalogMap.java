// Stands in for the host server's named catalog children, in the order they were added. Names are
// found whatever their case, as the catalog keeps them upper-cased.
package org.galdevo.catalog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CatalogMap<T> implements Iterable<T> {
    private final Map<String, T> m_items = new LinkedHashMap<>();

    public CatalogMap() {
    }

    public CatalogMap(String name, T item) {
        m_items.put(key(name), item);
    }

    private static String key(String name) {
        return name.toUpperCase(Locale.ROOT);
    }

    /** Adds (or replaces) the child of that name; returns it. */
    public T add(String name, T item) {
        m_items.put(key(name), item);
        return item;
    }

    public T get(String name) {
        return m_items.get(key(name));
    }

    public int size() {
        return m_items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return m_items.values().iterator();
    }
}
