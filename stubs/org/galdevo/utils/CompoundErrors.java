// Stands in for the host server's collector of several error messages.
package org.galdevo.utils;

import java.util.ArrayList;
import java.util.List;

public class CompoundErrors {
    private final List<String> m_errors = new ArrayList<>();

    public void addErrorMessage(String message) {
        m_errors.add(message);
    }

    public boolean hasErrors() {
        return !m_errors.isEmpty();
    }

    public String getErrorMessage() {
        return String.join("\n", m_errors);
    }
}
