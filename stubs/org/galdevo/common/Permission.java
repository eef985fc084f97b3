// Stands in for the host server's user permissions.
package org.galdevo.common;

public enum Permission {
    ADMIN
}
