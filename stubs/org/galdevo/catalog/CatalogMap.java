// Stands in for the host server's named catalog children.
package org.galdevo.catalog;

import java.util.HashMap;
import java.util.Map;

public class CatalogMap<T> {
    private final Map<String, T> m_items = new HashMap<>();

    public CatalogMap(String name, T item) {
        m_items.put(name, item);
    }

    public T get(String name) {
        return m_items.get(name);
    }
}
